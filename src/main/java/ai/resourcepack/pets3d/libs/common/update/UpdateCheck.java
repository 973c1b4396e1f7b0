package ai.resourcepack.pets3d.libs.common.update;

import ai.resourcepack.pets3d.libs.common.banner.StartupBanner;
import ai.resourcepack.pets3d.libs.common.scheduler.Tasks;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/** Checks spigotmc.org for a newer version of a plugin and tells the console, and optionally players. */
public final class UpdateCheck implements Listener {

    /**
     * 200 ticks, about ten seconds at the normal 20 ticks a second, so the first fetch does not
     * compete with server startup.
     */
    private static final long CHECK_DELAY_TICKS = 200;
    /**
     * Three seconds after a join, so the message is not lost among the join lines.
     */
    private static final long JOIN_DELAY_TICKS = 60;
    /**
     * Used both as the connect timeout and as the whole-request timeout, so a dead endpoint holds
     * the worker at most about twenty seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final Plugin plugin;
    private final URI api;
    private final String url;

    private String name;
    private BooleanSupplier enabled = () -> true;
    private String permission;
    private Consumer<Update> console;
    private BiConsumer<Player, Update> player;

    /**
     * Written on the worker thread and read on the main thread and in join tasks; volatile makes
     * each new finding visible without a lock.
     */
    private volatile Update available;
    /** A version already shown, so the next check does not print it again. */
    private volatile String shown;
    private Tasks.Handle task;

    private UpdateCheck(Plugin plugin, int resource) {
        this.plugin = plugin;
        // The updatecheck.api setting replaces the endpoint's base, to point the check at another server.
        this.api = URI.create(System.getProperty("updatecheck.api", "https://api.spigotmc.org")
                + "/legacy/update.php?resource=" + resource);
        this.url = "https://www.spigotmc.org/resources/" + resource + "/";
        // For a plugin named "Pets3D" the default node is "pets3d.update".
        this.permission = plugin.getName().toLowerCase(Locale.ROOT) + ".update";
        this.name = plugin.getName();
        // Reads the name field when the message is built, so a later call to name() still changes
        // the console line.
        this.console = update -> plugin.getServer().getConsoleSender()
                .sendMessage(StartupBanner.updateLine(name, update));
    }

    /**
     * Fetches started ahead of time by {@code early}, keyed by plugin name. The next {@code prefetch} for that
     * plugin picks the answer up instead of fetching again.
     *
     * <p>When the {@code update-check} setting is off at the time {@code early} runs, nothing is fetched at all.
     */
    private static final Map<String, CompletableFuture<Optional<Update>>> EARLY = new ConcurrentHashMap<>();

    /**
     * Reads config.yml straight from disk because the plugin's own config may not be loaded yet; a
     * missing file counts as enabled.
     */
    public static void early(Plugin plugin, int resource) {
        File cfg = new File(plugin.getDataFolder(), "config.yml");
        boolean on = !cfg.isFile()
                || YamlConfiguration.loadConfiguration(cfg).getBoolean("update-check", true);
        // Replaces any earlier early fetch for the same plugin name; only the latest future is
        // kept.
        if (on) EARLY.put(plugin.getName(), new UpdateCheck(plugin, resource).prefetch());
    }

    public static UpdateCheck spigot(Plugin plugin, int resourceId) {
        return new UpdateCheck(plugin, resourceId);
    }

    /** What to call the plugin in the messages. */
    public UpdateCheck name(String name) { this.name = name; return this; }

    /** Skip the check entirely while this is false. */
    public UpdateCheck enabledWhen(BooleanSupplier enabled) { this.enabled = enabled; return this; }

    /** Who gets told in game. {@code <plugin>.update} by default, whatever the plugin is called. */
    public UpdateCheck permission(String node) { this.permission = node; return this; }

    /** What the console hears. One styled line by default. */
    public UpdateCheck console(Consumer<Update> console) { this.console = console; return this; }

    /** What a player with the permission is given, when they join. Left unset, players are not told at all. */
    public UpdateCheck player(BiConsumer<Player, Update> message) { this.player = message; return this; }

    /** Begin checking after a short delay; permitted players who join later are told about what was found. */
    public UpdateCheck start() {
        // Makes start() repeatable: without this a second call would register the listener twice
        // and leave the first task running.
        stop();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The delay runs on the global scheduler, then the network call moves off it, because
        // fetch blocks for up to the timeout.
        task = Tasks.globalLater(plugin, () -> Tasks.async(plugin, this::check), CHECK_DELAY_TICKS);
        return this;
    }

    /** Unsubscribe. Safe to call repeatedly. */
    public void stop() {
        // Unregistering a listener that was never registered is harmless, which is what lets
        // stop() run before the first start().
        HandlerList.unregisterAll(this);
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * The check as a bare future: no console line, no listener. A plugin that already has an update system calls
     * this and folds the answer into its own. The fetch runs on its own daemon thread.
     */
    public CompletableFuture<Optional<Update>> prefetch() {
        // Removed rather than read, so an early answer is consumed once and a later prefetch
        // fetches fresh.
        var early = EARLY.remove(plugin.getName());
        // An early future ignores enabledWhen; it was gated only by the config file when early
        // ran.
        if (early != null) return early;
        CompletableFuture<Optional<Update>> out = new CompletableFuture<>();
        if (!enabled.getAsBoolean()) {
            out.complete(Optional.empty());
            return out;
        }
        Thread thread = new Thread(() -> {
            String running = plugin.getDescription().getVersion();
            String latest = fetch(running);
            out.complete(latest != null && Versions.isNewer(latest, running)
                    ? Optional.of(new Update(running, latest, url)) : Optional.empty());
        }, plugin.getName() + " update check");
        // Daemon, so a fetch still waiting on the network never keeps the JVM from shutting down.
        thread.setDaemon(true);
        thread.start();
        return out;
    }

    /** Record that this update is already on screen, so the next check does not write it out again. */
    public void shown(Update update) {
        this.shown = update.latest();
    }

    public Optional<Update> available() {
        return Optional.ofNullable(available);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player joined = e.getPlayer();
        // Skipped cheaply when nothing is known; the join task checks available again because a
        // later check may have cleared it.
        if (player == null || available == null || !joined.hasPermission(permission)) return;
        // Told a little after joining rather than at once.
        Tasks.onLater(plugin, joined, () -> {
            Update update = available;
            // The player may have left, or checking may have been switched off, during the
            // three-second wait.
            if (update != null && joined.isOnline() && enabled.getAsBoolean()) player.accept(joined, update);
        }, JOIN_DELAY_TICKS);
    }

    // Worker thread.
    private void check() {
        if (!enabled.getAsBoolean()) return;
        String running = plugin.getDescription().getVersion();
        String latest = fetch(running);
        // A failed fetch leaves any earlier finding in place rather than clearing it.
        if (latest == null) return; // No network, no endpoint, an unreadable answer - say nothing.
        if (!Versions.isNewer(latest, running)) {
            // Forget an earlier finding once it is no longer newer than what runs.
            available = null;
            return;
        }

        Update update = new Update(running, latest, url);
        available = update;
        // Console and player messages go out from the global scheduler, not from this worker
        // thread.
        Tasks.global(plugin, () -> {
            // Asked again: the setting may have changed while the fetch ran.
            if (!enabled.getAsBoolean()) return;
            // A version marked shown is skipped once, then cleared, so a later check prints it
            // again.
            if (update.latest().equals(shown)) shown = null; else console.accept(update);
            if (player != null) {
                for (Player online : plugin.getServer().getOnlinePlayers()) {
                    // Each player is messaged through their own scheduler and checked again there,
                    // since they may leave before it runs.
                    Tasks.now(plugin, online, () -> {
                        if (online.isOnline() && online.hasPermission(permission)) player.accept(online, update);
                    });
                }
            }
        });
    }

    // Null means "say nothing", for every reason there is to say nothing.
    private String fetch(String running) {
        try {
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest request = HttpRequest.newBuilder(api)
                    .header("User-Agent", plugin.getName() + "/" + running)
                    .timeout(TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Trimmed so a trailing newline from the endpoint does not fail the well-formed test.
            String body = response.body() == null ? "" : response.body().trim();
            // Only a 200 with a short, plain version string counts; anything else gives null,
            // meaning say nothing.
            return response.statusCode() == 200 && Versions.wellFormed(body) ? body : null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the owning thread can still see it was interrupted.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            // The network. DNS. TLS. The firewall. This is not a problem.
            return null;
        }
    }

    /** What the check found, for whoever wants to say more than {@link StartupBanner} does. */
    public static final class Update {
        private final String running;
        private final String latest;
        private final String url;

        Update(String running, String latest, String url) {
            this.running = running;
            this.latest = latest;
            this.url = url;
        }

        public String running() { return running; }
        public String latest()  { return latest; }
        public String url()     { return url; }
    }
}
