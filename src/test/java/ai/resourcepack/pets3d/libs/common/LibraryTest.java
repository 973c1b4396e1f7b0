/*
 * Tests the bundled common library through the plug-in that the server loads. It covers the Tasks
 * scheduler against world game time, the update check against a local UpdateServer whose base
 * address is given through the updatecheck.api property, the version rules, QuickActionPack's
 * data-pack writing and removal, and StandIn players. Each test starts its own server in a
 * temporary folder.
 */
package ai.resourcepack.pets3d.libs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.pets3d.libs.common.quick.QuickActionPack;
import ai.resourcepack.pets3d.libs.common.quick.StandIn;
import ai.resourcepack.pets3d.libs.common.scheduler.Tasks;
import ai.resourcepack.pets3d.libs.common.update.UpdateCheck;
import ai.resourcepack.pets3d.libs.common.update.Versions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.UpdateServer;

/** The bundled library, called by the plug-in that the stand-in server loads. */
class LibraryTest {

    @TempDir
    File folder;

    final List<String> lines = new ArrayList<>();
    StandInServer server;
    Plugin plugin;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder, lines::add);
        server.load();
        // The test takes the first loaded plug-in, which the console line below shows is Pets3D.
        plugin = server.getPlugins()[0];
    }

    @Test
    void tasksRunOnTheTickAskedAndStopWhenCancelled() {
        List<Long> ran = new ArrayList<>();
        Tasks.globalLater(plugin, () -> ran.add(server.world.getGameTime()), 5);
        Tasks.Handle timer = Tasks.globalTimer(plugin, () -> ran.add(-server.world.getGameTime()), 1, 2);
        server.tick(4);
        timer.cancel();
        server.tick(4);
        // The timer (delay 1, period 2) logs -1 and -3 during the first 4 ticks and is then
        // cancelled; the later task (delay 5) logs 5 in the second batch. The negation tells the
        // two kinds of run apart.
        assertEquals(List.of(-1L, -3L, 5L), ran);
    }

    @Test
    void updateCheckTellsTheConsoleAndPermittedPlayers() throws Exception {
        // The map sends resource 7 to the version "1.1.0" and resource 8 to "1.0".
        try (UpdateServer spigot = new UpdateServer(0, Map.of("7", "1.1.0", "8", "1.0"))) {
            System.setProperty("updatecheck.api", spigot.base());
            UpdateCheck.spigot(plugin, 7).player((p, u) -> p.sendMessage("Get " + u.latest())).start();
            // Resource 8 reports "1.0", which is not newer than the running 1.0.0 because missing
            // parts count as zero, so prefetch yields an empty result.
            assertTrue(UpdateCheck.spigot(plugin, 8).prefetch().get(10, TimeUnit.SECONDS).isEmpty());
            server.tick(200);
            // The check finishes on another thread, so the loop polls up to 100 times, sleeping 50
            // ms and ticking each time, until the console line appears.
            for (int i = 0; i < 100 && lines.stream().noneMatch(l -> l.startsWith("[console] Pets3D 1.1.0")); i++) {
                Thread.sleep(50);
                server.tick();
            }
            // The line is the one StartupBanner.updateLine builds: name, latest version, running
            // version, then the resource URL.
            assertTrue(lines.contains("[console] Pets3D 1.1.0 is out (this is 1.0.0): https://www.spigotmc.org/resources/7/"), lines.toString());
            server.join("Admin", "pets3d.update");
            server.join("Guest");
            server.tick(60);
            // Only Admin, who holds pets3d.update, gets the player callback; Guest gets nothing.
            assertEquals(List.of("[Admin] Get 1.1.0"), lines.stream().filter(l -> l.contains("Get ")).toList());
        } finally {
            // The property is cleared in finally, so a failed assert cannot leak the local address
            // into later tests.
            System.clearProperty("updatecheck.api");
        }
    }

    @Test
    void versionsFollowTheirRules() {
        assertFalse(Versions.isNewer("1.2", "1.2.0"));
        assertTrue(Versions.isNewer("1.2.1", "1.2"));
        // A release beats its own SNAPSHOT, a leading "v" is ignored, a word such as "latest" is
        // never newer, and nulls, spaces and newlines make a version ill-formed.
        assertTrue(Versions.isNewer("1.0.0", "1.0.0-SNAPSHOT"));
        assertFalse(Versions.isNewer("1.0.0-SNAPSHOT", "1.0.0"));
        assertTrue(Versions.isNewer("v2.0", "1.9"));
        assertFalse(Versions.isNewer("latest", "1.0"));
        assertFalse(Versions.wellFormed(null));
        assertFalse(Versions.wellFormed("1.0 beta"));
        assertFalse(Versions.wellFormed("1.0\n"));
        assertTrue(Versions.wellFormed("1.0.0-SNAPSHOT"));
    }

    @Test
    void quickActionPackWritesOnlyWhatChanged() throws Exception {
        // The same path that DataPackFolder.of(world, "pets") gives.
        Path pack = server.world.getWorldFolder().toPath().resolve("datapacks/pets");
        Map<String, String> dialogs = new LinkedHashMap<>();
        dialogs.put("pets:menu/main", "{\"type\":\"notice\"}");
        dialogs.put("pets:help", "{}");
        // True means something on disk changed; a dialog id "pets:menu/main" is written to
        // data/pets/dialog/menu/main.json.
        assertTrue(QuickActionPack.write(server.world, "pets", "Pet actions", dialogs));
        assertEquals("{\"type\":\"notice\"}", Files.readString(pack.resolve("data/pets/dialog/menu/main.json")));
        // The tag lists the ids in the map's insertion order, each with required false, and ends
        // in a newline.
        assertEquals("{\"replace\":false,\"values\":[{\"id\":\"pets:menu/main\",\"required\":false},"
                + "{\"id\":\"pets:help\",\"required\":false}]}\n",
                Files.readString(pack.resolve("data/minecraft/tags/dialog/quick_actions.json")));
        assertEquals("{\"pack\":{\"description\":\"Pet actions\",\"pack_format\":80}}\n", Files.readString(pack.resolve("pack.mcmeta")));
        // Writing the same map again must touch nothing and return false.
        assertFalse(QuickActionPack.write(server.world, "pets", "Pet actions", dialogs));

        dialogs.remove("pets:menu/main");
        assertTrue(QuickActionPack.write(server.world, "pets", "Pet actions", dialogs));
        // Removing the last dialog under menu deletes that folder as well.
        assertFalse(Files.exists(pack.resolve("data/pets/dialog/menu")));
        assertTrue(QuickActionPack.write(server.world, "pets", "Pet actions", Map.of()));
        // An empty map removes the whole pack folder.
        assertFalse(Files.exists(pack));

        dialogs.put("pets:../../escape", "{}");
        assertThrows(IllegalArgumentException.class, () -> QuickActionPack.write(server.world, "pets", "x", dialogs));
        // An id that climbs out with ".." is rejected before anything is written, so the pack
        // stays absent.
        assertFalse(Files.exists(pack));
    }

    @Test
    void standInIsAnOfflinePlayerWithoutPermissions() {
        UUID id = UUID.randomUUID();
        Player standIn = StandIn.of(id, "Nobody");
        assertEquals(id, standIn.getUniqueId());
        assertEquals("Nobody", standIn.getName());
        assertFalse(standIn.isOnline());
        assertFalse(standIn.hasPermission("pets3d.update"));
        assertEquals(Bukkit.getOfflinePlayer(id), StandIn.forPlaceholders(standIn));
        StandInPlayer online = server.join("Alex");
        // An offline player from StandIn.of maps to the server's OfflinePlayer for its id, while
        // an online player is returned as is.
        assertSame(online, StandIn.forPlaceholders(online));
    }
}
