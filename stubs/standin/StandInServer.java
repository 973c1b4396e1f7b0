// Stand-in for a Minecraft server (a host program, not rebuilt): the host's part behind the Bukkit API
// stand-in. One world, players, a scheduler run by ticks, events by priority, commands as plugin.yml names
// them, and plug-ins loaded from their plugin.yml. Every line a player or the console is told is printed.
package standin;

import ai.resourcepack.engine3d.api.Engine3D;
import ai.resourcepack.engine3d.api.event.ModelInteractEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private record Offline(UUID getUniqueId) implements OfflinePlayer {
        @Override public String getName() { return null; }
        @Override public boolean isOnline() { return false; }
        @Override public boolean isOp() { return false; }
    }

    private static final class Task implements BukkitTask {
        final Runnable run;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable run, boolean async, long due, long period) {
            this.run = run;
            this.async = async;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public final StandInWorld world;
    public final Engine3D engine = new Engine3D();
    private final File folder;
    private final Consumer<String> out;
    private final Thread main = Thread.currentThread();
    private final ExecutorService async = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long tick;

    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "console"; }
        @Override public void sendMessage(String message) { print("console", message); }
        @Override public boolean hasPermission(String node) { return true; }
    };

    /** A server whose world and plug-in folders are in {@code folder}, printing each line to {@code out}. */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        this.world = new StandInWorld(this, new File(folder, "world"));
        Bukkit.setServer(this);
    }

    /** Loads and enables every plug-in whose plugin.yml is on the class path. */
    public void load() throws IOException, ReflectiveOperationException {
        Enumeration<URL> files = getClass().getClassLoader().getResources("plugin.yml");
        while (files.hasMoreElements()) {
            PluginDescriptionFile description;
            try (InputStream in = files.nextElement().openStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getConstructor().newInstance();
            plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
            plugins.add(plugin);
            print("console", "Enabling " + description.getName() + " v" + description.getVersion());
            plugin.onEnable();
        }
    }

    /** Disables the plug-ins, last loaded first, while the players are still on. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            print("console", "Disabling " + plugins.get(i).getName());
            plugins.get(i).onDisable();
        }
        // Listeners and tasks stay registered after onDisable here, while Bukkit unregisters a
        // disabled plug-in's listeners and cancels its tasks.
        plugins.clear();
        async.shutdownNow();
    }

    /** One tick: due tasks, then the engine's Movers, then loose entities. */
    public void tick() {
        tick++;
        List<Task> due;
        synchronized (tasks) {
            tasks.removeIf(task -> task.cancelled);
            due = tasks.stream().filter(task -> task.due <= tick).toList();
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.due += task.period;
            else synchronized (tasks) { tasks.remove(task); }
            if (task.async) async.execute(task.run);
            else task.run.run();
        }
        engine.tick();
        world.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    long currentTick() {
        return tick;
    }

    void print(String who, String line) {
        out.accept("[" + who + "] " + ChatColor.stripColor(line));
    }

    /** The player comes online with these permissions. */
    public StandInPlayer join(String name, String... permissions) {
        StandInPlayer player = new StandInPlayer(this, name, new Location(world, 0.5, 64, 0.5), Set.of(permissions));
        players.put(player.getUniqueId(), player);
        print("server", name + " joined");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.remove();
        print("server", player.getName() + " left");
    }

    public StandInPlayer player(String name) {
        return players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /** The player types "/" and this line. A plug-in's false answer sends the command's usage. */
    public void command(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            // Only the exact declared name matches, with no plugin.yml aliases, no ignoring of
            // case and no permission check, all of which Bukkit applies.
            Map<String, Object> declared = plugin.getDescription().getCommands().get(words[0]);
            if (declared == null) continue;
            Command command = new Command(String.valueOf(declared.getOrDefault("usage", "/<command>")));
            if (!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.getUsage().replace("<command>", words[0]));
            }
            return;
        }
        sender.sendMessage("Unknown command.");
    }

    /** The player throws one snowball from the inventory, from eye height where they face. */
    public void throwBall(StandInPlayer player) {
        ItemStack[] slots = player.getInventory().getContents();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].getType() != Material.SNOWBALL) continue;
            ItemStack one = slots[i].clone();
            one.setAmount(1);
            slots[i].setAmount(slots[i].getAmount() - 1);
            if (slots[i].getAmount() == 0) slots[i] = null;
            Location eye = player.getLocation().add(0, 1.62, 0);
            StandInSnowball ball = new StandInSnowball(world, eye, one, player);
            ball.setVelocity(eye.getDirection().multiply(1.5));
            world.add(ball);
            // Fired after the ball is already in the world, with no way to call off the throw; on
            // a server, cancelling this event keeps the projectile out.
            callEvent(new ProjectileLaunchEvent(ball));
            return;
        }
        print("server", player.getName() + " has no snowball to throw");
    }

    /** The player right-clicks the nearest model within 5 blocks, as the engine reports it. */
    public void touch(StandInPlayer player) {
        Location at = player.getLocation();
        engine.models().stream().filter(m -> m.location().getWorld() == at.getWorld() && m.location().distance(at) <= 5)
                .min(Comparator.comparingDouble(m -> m.location().distance(at)))
                .ifPresent(model -> callEvent(new ModelInteractEvent(player, model)));
    }

    /** As a server command would: every model's display entity is removed. */
    public void killDisplays() {
        world.getEntities().stream().filter(e -> e.getType() == EntityType.ITEM_DISPLAY).forEach(e -> e.remove());
    }

    /** Prints the players, the loose entities and the models, with where they are. */
    public void look() {
        for (StandInPlayer p : players.values()) {
            print("look", "player " + p.getName() + " at " + p.getLocation() + ", holding "
                    + Arrays.stream(p.getInventory().getContents()).filter(s -> s != null).toList());
        }
        world.getEntities().stream().filter(e -> e instanceof StandInItem || e instanceof StandInSnowball)
                .forEach(e -> print("look", e.toString()));
        engine.models().forEach(m -> print("look", "model " + m.model() + " at " + m.location() + ", " + m.state()));
    }

    @Override public CommandSender getConsoleSender() { return console; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public Collection<StandInPlayer> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == main; }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer online = players.get(id);
        return online != null ? online : new Offline(id);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also registers the listener class's own
        // non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) handlers.add(new Handler(handler.priority(), listener, method));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public void unregisterEvents(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                // A failing handler ends the event here and the exception reaches the caller;
                // Bukkit logs it and goes on to the remaining handlers.
                throw new IllegalStateException(handler.method() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BukkitTask schedule(Runnable run, boolean async, long delay, long period) {
        Task task = new Task(run, async, tick + Math.max(1, delay), period);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    /**
     * The plugin argument is ignored in all five methods; Bukkit refuses tasks for a plug-in that
     * is not enabled.
     */
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, false, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, false, delay, 0); }
    /**
     * A negative period makes it repeat every tick here; Bukkit runs such a task once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, false, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(task, true, 1, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, true, delay, Math.max(1, period)); }
}
