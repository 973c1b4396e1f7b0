// Stand-in for the Bukkit API (no registry here serves it): the static door to the running server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** Called by the host when it starts. */
    public static void setServer(Server server) {
        // This overwrites silently, whereas Bukkit throws if a server is already set.
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }
}
