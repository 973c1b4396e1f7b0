package ai.resourcepack.pets3d.libs.common.scheduler;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs work on the scheduler that may run it: Folia's region, entity, global and async schedulers when they are
 * there, and Bukkit's scheduler otherwise.
 */
public final class Tasks {

    private Tasks() {
    }

    /** Cancels a scheduled task. */
    public interface Handle {

        /**
         * Returned when a scheduler hands back no task; cancelling it does nothing.
         */
        Handle NONE = () -> {
        };

        void cancel();
    }

    // Decided once, when this class loads: Folia by the presence of its classes.
    private static final Folia FOLIA = Folia.find();

    /** @return whether Folia's schedulers are the ones used */
    public static boolean folia() {
        return FOLIA != null;
    }

    /**
     * @param entity the entity whose region is asked about
     * @return whether this thread may touch it
     */
    public static boolean owns(Entity entity) {
        // Outside Folia, the main thread owns every entity and every location.
        return FOLIA != null ? FOLIA.owns(entity) : Bukkit.isPrimaryThread();
    }

    /**
     * @return whether this thread is the one global tasks run on: the global tick thread on Folia, the main
     *         thread otherwise
     */
    public static boolean global() {
        return FOLIA != null ? FOLIA.isGlobal() : Bukkit.isPrimaryThread();
    }

    /** Runs something where global state may be touched. */
    public static Handle global(Plugin plugin, Runnable task) {
        return globalLater(plugin, task, 0L);
    }

    public static Handle globalLater(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA != null) return FOLIA.globalLater(plugin, task, delayTicks);
        // Bukkit runs a zero or negative delay on the next tick. On Folia, delays below 1 are
        // raised to 1.
        BukkitTask t = delayTicks <= 0
                ? Bukkit.getScheduler().runTask(plugin, task)
                : Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        return t::cancel;
    }

    public static Handle globalTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA != null) return FOLIA.globalTimer(plugin, task, delayTicks, periodTicks);
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    /** Runs something on an entity's own scheduler on Folia, and on the main thread otherwise. */
    public static Handle on(Plugin plugin, Entity entity, Runnable task) {
        return onLater(plugin, entity, task, 0L);
    }

    /** Runs here if this is already the thread that owns the entity, and on its scheduler otherwise. */
    public static void now(Plugin plugin, Entity entity, Runnable task) {
        // Runs inline when the thread owns the entity, so the task may finish before now returns.
        // Otherwise it runs at least a tick later.
        if (owns(entity)) task.run();
        else on(plugin, entity, task);
    }

    public static Handle onLater(Plugin plugin, Entity entity, Runnable task, long delayTicks) {
        return onLater(plugin, entity, task, null, delayTicks);
    }

    /**
     * @param retired run instead if the entity is removed before the task runs; only used on Folia
     */
    public static Handle onLater(Plugin plugin, Entity entity, Runnable task, Runnable retired, long delayTicks) {
        if (FOLIA != null) return FOLIA.entityLater(plugin, entity, task, retired, delayTicks);
        // Outside Folia, retired is never run, even if the entity is gone by then.
        return globalLater(plugin, task, delayTicks);
    }

    public static Handle onTimer(Plugin plugin, Entity entity, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA != null) return FOLIA.entityTimer(plugin, entity, task, delayTicks, periodTicks);
        return globalTimer(plugin, task, delayTicks, periodTicks);
    }

    /** Whether this thread may touch that part of the world. */
    public static boolean owns(Location where) {
        return FOLIA != null ? FOLIA.owns(where) : Bukkit.isPrimaryThread();
    }

    public static boolean owns(World world, int chunkX, int chunkZ) {
        return FOLIA != null ? FOLIA.owns(world, chunkX, chunkZ) : Bukkit.isPrimaryThread();
    }

    /** Runs on the region that owns that location. */
    public static Handle at(Plugin plugin, Location where, Runnable task) {
        return atLater(plugin, where, task, 0L);
    }

    /** Runs here if this is already the thread that owns the location, and there otherwise. */
    public static void nowAt(Plugin plugin, Location where, Runnable task) {
        if (owns(where)) task.run();
        else at(plugin, where, task);
    }

    public static Handle atLater(Plugin plugin, Location where, Runnable task, long delayTicks) {
        if (FOLIA != null) return FOLIA.regionLater(plugin, where, task, delayTicks);
        return globalLater(plugin, task, delayTicks);
    }

    public static Handle atTimer(Plugin plugin, Location where, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA != null) return FOLIA.regionTimer(plugin, where, task, delayTicks, periodTicks);
        return globalTimer(plugin, task, delayTicks, periodTicks);
    }

    /** The teleport waiting behind the one in flight. */
    private static final class Moving {
        /** The most recent target asked for since, if any. */
        Location next;
        CompletableFuture<Boolean> nextDone;
    }

    /** Entities with a teleport in flight, keyed weakly. */
    private static final Map<Entity, Moving> MOVING = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Teleports an entity: asynchronously on Folia, directly otherwise.
     *
     * @return whether the teleport happened
     */
    public static CompletableFuture<Boolean> teleport(Entity entity, Location to) {
        if (FOLIA != null) {
            // One teleport per entity is in flight; later targets replace one another and share one future.
            synchronized (MOVING) {
                Moving m = MOVING.get(entity);
                if (m != null) {
                    // Only the latest target is kept. All callers made while a teleport is in
                    // flight get the one nextDone future, which completes with the result for that
                    // latest target.
                    m.next = to.clone();
                    if (m.nextDone == null) m.nextDone = new CompletableFuture<>();
                    return m.nextDone;
                }
                // An empty Moving marks the entity as busy until teleportSettled removes it.
                MOVING.put(entity, new Moving());
            }
            CompletableFuture<Boolean> done = new CompletableFuture<>();
            beginTeleport(entity, to.clone(), done, 0);
            return done;
        }
        // Outside Folia this runs synchronously on the calling thread.
        return CompletableFuture.completedFuture(entity.teleport(to));
    }

    /**
     * Retries happen once per tick, so a teleport that stays busy gives up after about 40 ticks.
     */
    private static final int BUSY_TRIES = 40;

    /**
     * @param tries how often the teleport was refused as busy so far; after {@link #BUSY_TRIES} it completes
     *              with {@code false}
     */
    private static void beginTeleport(Entity entity, Location to, CompletableFuture<Boolean> done, int tries) {
        CompletableFuture<Boolean> f;
        try {
            f = FOLIA.teleport(entity, to);
        } catch (IllegalStateException busy) {
            if (tries < BUSY_TRIES) nextTick(entity, () -> beginTeleport(entity, to, done, tries + 1));
            else {
                done.complete(false);
                // Settling after giving up still starts a waiting teleport, so a refused one
                // cannot stall the queue.
                teleportSettled(entity);
            }
            return;
        } catch (RuntimeException | Error e) {
            // Any other failure ends this teleport and lets the next one go.
            done.completeExceptionally(e);
            teleportSettled(entity);
            return;
        }
        f.whenComplete((ok, err) -> {
            if (err != null) done.completeExceptionally(err);
            else done.complete(ok);
            // Settling runs after done completes, so the next queued teleport always starts after
            // this one's callers are told.
            teleportSettled(entity);
        });
    }

    /** Starts the waiting teleport a tick later, or forgets the entity if none is waiting. */
    private static void teleportSettled(Entity entity) {
        Location next;
        CompletableFuture<Boolean> done;
        synchronized (MOVING) {
            Moving m = MOVING.get(entity);
            // When nothing is queued the entity is dropped from MOVING, so the next teleport call
            // starts directly.
            if (m == null || m.next == null) {
                MOVING.remove(entity);
                return;
            }
            next = m.next;
            done = m.nextDone;
            m.next = null;
            m.nextDone = null;
        }
        // The pending target is taken under the lock and started outside it. MOVING keeps its
        // entry, so calls arriving meanwhile still queue.
        nextTick(entity, () -> beginTeleport(entity, next, done, 0));
    }

    private static void nextTick(Entity entity, Runnable task) {
        // Internal retries run under the plugin whose class loader loaded Tasks, not the caller's
        // plugin.
        Plugin plugin = JavaPlugin.getProvidingPlugin(Tasks.class);
        // If the entity is removed before the tick, its entry is dropped. Any pending futures are
        // then never completed.
        FOLIA.entityLater(plugin, entity, task, () -> MOVING.remove(entity), 1L);
    }

    /** Runs something off the main thread. */
    public static Handle async(Plugin plugin, Runnable task) {
        if (FOLIA != null) return FOLIA.asyncNow(plugin, task);
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task)::cancel;
    }

    public static Handle asyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA != null) return FOLIA.asyncTimer(plugin, task, delayTicks, periodTicks);
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks)::cancel;
    }

    // Folia's schedulers, reached by reflection so that this loads on servers without them.
    private static final class Folia {

        private final Object globalScheduler;
        private final Object asyncScheduler;

        private final Method globalRunDelayed;
        private final Method globalRunAtFixedRate;

        private final Method getEntityScheduler;
        private final Method entityRunDelayed;
        private final Method entityRunAtFixedRate;

        private final Method asyncRunNow;
        private final Method asyncRunAtFixedRate;

        private final Method cancel;

        private final Method ownsEntity;
        private final Method ownsLocation;
        private final Method ownsChunk;
        private final Method isGlobal;

        private final Object regionScheduler;
        private final Method regionRunDelayed;
        private final Method regionRunAtFixedRate;

        private final Method teleportAsync;

        private Folia() throws ReflectiveOperationException {
            globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);

            Class<?> global = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            Class<?> entity = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
            Class<?> async = Class.forName("io.papermc.paper.threadedregions.scheduler.AsyncScheduler");
            Class<?> task = Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");

            globalRunDelayed = global.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
            globalRunAtFixedRate = global.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);

            getEntityScheduler = Entity.class.getMethod("getScheduler");
            entityRunDelayed = entity.getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class, long.class);
            entityRunAtFixedRate = entity.getMethod("runAtFixedRate", Plugin.class, Consumer.class, Runnable.class, long.class, long.class);

            asyncRunNow = async.getMethod("runNow", Plugin.class, Consumer.class);
            asyncRunAtFixedRate = async.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);

            cancel = task.getMethod("cancel");

            ownsEntity = Bukkit.class.getMethod("isOwnedByCurrentRegion", Entity.class);
            ownsLocation = Bukkit.class.getMethod("isOwnedByCurrentRegion", Location.class);
            ownsChunk = Bukkit.class.getMethod("isOwnedByCurrentRegion", World.class, int.class, int.class);
            isGlobal = Bukkit.class.getMethod("isGlobalTickThread");

            regionScheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
            Class<?> region = Class.forName("io.papermc.paper.threadedregions.scheduler.RegionScheduler");
            regionRunDelayed = region.getMethod("runDelayed", Plugin.class, Location.class, Consumer.class, long.class);
            regionRunAtFixedRate = region.getMethod("runAtFixedRate", Plugin.class, Location.class, Consumer.class, long.class, long.class);

            teleportAsync = Entity.class.getMethod("teleportAsync", Location.class);
        }

        /**
         * {@code null} when this is not a Folia server; fails at once on a Folia server that lacks any of the
         * methods used here.
         */
        static Folia find() {
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            } catch (ClassNotFoundException e) {
                return null;
            }
            try {
                return new Folia();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("A Folia server without the schedulers it should have", e);
            }
        }

        boolean owns(Entity entity) {
            return (boolean) call(ownsEntity, null, entity);
        }

        boolean owns(Location where) {
            return (boolean) call(ownsLocation, null, where);
        }

        boolean owns(World world, int chunkX, int chunkZ) {
            return (boolean) call(ownsChunk, null, world, chunkX, chunkZ);
        }

        boolean isGlobal() {
            return (boolean) call(isGlobal, null);
        }

        Handle regionLater(Plugin plugin, Location where, Runnable task, long delay) {
            // Folia's delayed schedulers reject a delay below 1 tick, so 0, meaning "now", becomes
            // 1.
            return handle(call(regionRunDelayed, regionScheduler, plugin, where, consumer(task), Math.max(1, delay)));
        }

        Handle regionTimer(Plugin plugin, Location where, Runnable task, long delay, long period) {
            return handle(call(regionRunAtFixedRate, regionScheduler, plugin, where, consumer(task), Math.max(1, delay), Math.max(1, period)));
        }

        @SuppressWarnings("unchecked")
        CompletableFuture<Boolean> teleport(Entity entity, Location to) {
            return (CompletableFuture<Boolean>) call(teleportAsync, entity, to);
        }

        Handle globalLater(Plugin plugin, Runnable task, long delay) {
            return handle(call(globalRunDelayed, globalScheduler, plugin, consumer(task), Math.max(1, delay)));
        }

        Handle globalTimer(Plugin plugin, Runnable task, long delay, long period) {
            return handle(call(globalRunAtFixedRate, globalScheduler, plugin, consumer(task), Math.max(1, delay), Math.max(1, period)));
        }

        Handle entityLater(Plugin plugin, Entity entity, Runnable task, Runnable retired, long delay) {
            Object scheduler = call(getEntityScheduler, entity);
            return handle(call(entityRunDelayed, scheduler, plugin, consumer(task), retired, Math.max(1, delay)));
        }

        Handle entityTimer(Plugin plugin, Entity entity, Runnable task, long delay, long period) {
            Object scheduler = call(getEntityScheduler, entity);
            return handle(call(entityRunAtFixedRate, scheduler, plugin, consumer(task), null, Math.max(1, delay), Math.max(1, period)));
        }

        Handle asyncNow(Plugin plugin, Runnable task) {
            return handle(call(asyncRunNow, asyncScheduler, plugin, consumer(task)));
        }

        /** {@code delay} and {@code period} are ticks, handed to the async scheduler as milliseconds. */
        Handle asyncTimer(Plugin plugin, Runnable task, long delay, long period) {
            return handle(call(asyncRunAtFixedRate, asyncScheduler, plugin, consumer(task),
                    Math.max(1, delay * 50L), Math.max(1, period * 50L), TimeUnit.MILLISECONDS));
        }

        private static Consumer<Object> consumer(Runnable task) {
            // The ScheduledTask argument is ignored, so a timer task cannot cancel itself through
            // it; use the returned Handle.
            return scheduled -> task.run();
        }

        private Handle handle(Object task) {
            return task == null ? Handle.NONE : () -> call(cancel, task);
        }

        private static Object call(Method method, Object target, Object... args) {
            try {
                return method.invoke(target, args);
            } catch (ReflectiveOperationException e) {
                // Rethrows the invoked method's own exception unchanged where it can.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error er) throw er;
                throw new IllegalStateException(cause);
            }
        }
    }
}
