// Stand-in for the Bukkit API: the handlers of the running server.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {

    private HandlerList() {
    }

    /** Every handler of this listener stops hearing events; one never registered is no matter. */
    public static void unregisterAll(Listener listener) {
        Bukkit.getServer().getPluginManager().unregisterEvents(listener);
    }
}
