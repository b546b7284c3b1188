/*
 * Schedules work through one set of calls that runs both on Folia and on the classic Bukkit
 * scheduler. Folia is detected once at class load; when it is found, each method reaches the
 * global region, async or entity scheduler by reflection, wraps the Runnable in a Consumer, and
 * returns a TaskHandle whose cancel reflectively cancels the task it got back. If any reflective
 * step throws, or Folia is not detected, the method falls back to the BukkitScheduler and cancels
 * through BukkitTask. findMethod resolves the Folia methods by exact signature, and failing that
 * by name and parameter count.
 */
package com.calverel.sticker.util;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compatibility Scheduler (Folia and Spigot/Paper).
 * On Paper/Spigot uses the classic {@link org.bukkit.scheduler.BukkitScheduler}; on Folia uses the
 * global region, async and entity schedulers through reflection.
 */
public final class SchedulerUtil {

    /**
     * Handle for cancelling a scheduled task.
     */
    public interface TaskHandle {
        /**
         * Cancels the task through whichever scheduler created it, so callers never deal with the
         * scheduler's own task type.
         */
        void cancel();
    }

    private SchedulerUtil() {
    }

    /**
     * Fixed at class load; true only when the RegionizedServer class can be loaded.
     */
    private static final boolean FOLIA;
    static {
        boolean detected = false;
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            detected = true;
        } catch (Throwable ignored) {
            try {
                Bukkit.class.getMethod("getGlobalRegionScheduler");
                detected = false;
            } catch (Throwable ignored2) {
                detected = false;
            }
        }
        FOLIA = detected;
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    /**
     * Cancels a Folia task object of unknown type through its public cancel method; a null task
     * and any reflective error are ignored, so this never throws.
     */
    private static void cancelReflective(@Nullable Object scheduledTask) {
        if (scheduledTask == null) {
            return;
        }
        try {
            Method m = scheduledTask.getClass().getMethod("cancel");
            m.invoke(scheduledTask);
        } catch (Throwable ignored) {
        }
    }

    @NotNull
    public static TaskHandle runGlobal(@NotNull Plugin plugin, @NotNull Runnable task) {
        if (FOLIA) {
            try {
                // getGlobalRegionScheduler is static, hence invoke(null); the task object handed
                // to the consumer is ignored.
                Object global = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                java.util.function.Consumer<Object> consumer = t -> task.run();
                Method runMethod = findMethod(global.getClass(), "run", Plugin.class, java.util.function.Consumer.class);
                Object handle = runMethod.invoke(global, plugin, consumer);
                return () -> cancelReflective(handle);
            } catch (Throwable ignored) {
            }
        }
        // This fallback is also reached when any Folia reflective step fails; runTask runs the
        // task on the main thread on the next tick.
        BukkitTask bt = plugin.getServer().getScheduler().runTask(plugin, task);
        return bt::cancel;
    }

    @NotNull
    public static TaskHandle runGlobalLater(@NotNull Plugin plugin, @NotNull Runnable task, long delayTicks) {
        // The delay for the Folia call is clamped to at least one tick, e.g. 0 or -5 become 1.
        long safeDelay = Math.max(1L, delayTicks);
        if (FOLIA) {
            try {
                Object global = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                java.util.function.Consumer<Object> consumer = t -> task.run();
                Method m = findMethod(global.getClass(), "runDelayed", Plugin.class, java.util.function.Consumer.class, long.class);
                Object handle = m.invoke(global, plugin, consumer, safeDelay);
                return () -> cancelReflective(handle);
            } catch (Throwable ignored) {
            }
        }
        BukkitTask bt = plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
        return bt::cancel;
    }

    @NotNull
    public static TaskHandle runAsync(@NotNull Plugin plugin, @NotNull Runnable task) {
        if (FOLIA) {
            try {
                Object async = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
                java.util.function.Consumer<Object> consumer = t -> task.run();
                Method m = findMethod(async.getClass(), "runNow", Plugin.class, java.util.function.Consumer.class);
                Object handle = m.invoke(async, plugin, consumer);
                return () -> cancelReflective(handle);
            } catch (Throwable ignored) {
            }
        }
        BukkitTask bt = plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
        return bt::cancel;
    }

    @NotNull
    public static TaskHandle runAsyncLater(@NotNull Plugin plugin, @NotNull Runnable task, long delayTicks) {
        // Folia's async scheduler works in real time, so ticks are turned into milliseconds at 50
        // ms each after clamping to at least one tick, e.g. 20 ticks become 1000 ms and 0 becomes
        // 50 ms.
        long safeMs = Math.max(1L, delayTicks) * 50L;
        if (FOLIA) {
            try {
                Object async = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
                java.util.function.Consumer<Object> consumer = t -> task.run();
                Method m = findMethod(async.getClass(), "runDelayed", Plugin.class, java.util.function.Consumer.class, long.class, TimeUnit.class);
                Object handle = m.invoke(async, plugin, consumer, safeMs, TimeUnit.MILLISECONDS);
                return () -> cancelReflective(handle);
            } catch (Throwable ignored) {
            }
        }
        BukkitTask bt = plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks);
        return bt::cancel;
    }

    @NotNull
    public static TaskHandle runEntity(@NotNull Plugin plugin, @NotNull Entity entity, @NotNull Runnable task) {
        if (FOLIA) {
            try {
                // Folia gives each entity its own scheduler, so the task runs where the entity
                // lives; the Runnable argument, passed as null, is Folia's retired callback.
                Object entitySched = entity.getClass().getMethod("getScheduler").invoke(entity);
                java.util.function.Consumer<Object> consumer = t -> task.run();
                Method m = findMethod(entitySched.getClass(), "run", Plugin.class, java.util.function.Consumer.class, Runnable.class);
                Object handle = m.invoke(entitySched, plugin, consumer, null);
                return () -> cancelReflective(handle);
            } catch (Throwable ignored) {
            }
        }
        // Without Folia the entity plays no part, and the task just runs on the main thread.
        BukkitTask bt = plugin.getServer().getScheduler().runTask(plugin, task);
        return bt::cancel;
    }

    @NotNull
    public static TaskHandle runSender(@NotNull Plugin plugin, @NotNull CommandSender sender, @NotNull Runnable task) {
        // Entity senders, such as players, go through their own entity scheduler; the console and
        // other senders use the global one.
        if (sender instanceof Entity) {
            return runEntity(plugin, (Entity) sender, task);
        }
        return runGlobal(plugin, task);
    }

    @NotNull
    public static TaskHandle runEntityLater(@NotNull Plugin plugin, @NotNull Entity entity, @NotNull Runnable task, long delayTicks) {
        long safeDelay = Math.max(1L, delayTicks);
        if (FOLIA) {
            try {
                Object entitySched = entity.getClass().getMethod("getScheduler").invoke(entity);
                java.util.function.Consumer<Object> consumer = t -> task.run();
                Method m = findMethod(entitySched.getClass(), "runDelayed", Plugin.class, java.util.function.Consumer.class, Runnable.class, long.class);
                Object handle = m.invoke(entitySched, plugin, consumer, null, safeDelay);
                return () -> cancelReflective(handle);
            } catch (Throwable ignored) {
            }
        }
        BukkitTask bt = plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
        return bt::cancel;
    }

    @NotNull
    public static TaskHandle runEntityTimer(@NotNull Plugin plugin, @NotNull Entity entity, long initialDelayTicks, long periodTicks, @NotNull java.util.function.Consumer<TaskHandle> callback) {
        // Both the initial delay and the period are clamped to at least one tick for the Folia
        // call.
        long safeDelay = Math.max(1L, initialDelayTicks);
        long safePeriod = Math.max(1L, periodTicks);
        if (FOLIA) {
            try {
                Object entitySched = entity.getClass().getMethod("getScheduler").invoke(entity);
                // The task is stored in a one-element array so that the wrapper, built before the
                // task exists, can still cancel it later; each run passes this wrapper to the
                // callback, so the callback can stop its own timer.
                Object[] handleRef = new Object[1];
                TaskHandle wrapped = () -> cancelReflective(handleRef[0]);
                java.util.function.Consumer<Object> consumer = t -> callback.accept(wrapped);
                Method m = findMethod(entitySched.getClass(), "runAtFixedRate", Plugin.class, java.util.function.Consumer.class, Runnable.class, long.class, long.class);
                handleRef[0] = m.invoke(entitySched, plugin, consumer, null, safeDelay, safePeriod);
                return wrapped;
            } catch (Throwable ignored) {
            }
        }
        // Same pattern as above: btRef is filled in only after runTaskTimer returns, and wrapped
        // checks for null before it cancels.
        BukkitTask[] btRef = new BukkitTask[1];
        TaskHandle wrapped = () -> {
            if (btRef[0] != null) {
                btRef[0].cancel();
            }
        };
        btRef[0] = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> callback.accept(wrapped), initialDelayTicks, periodTicks);
        return wrapped;
    }

    public static void teleportEntity(@NotNull Entity entity, @NotNull Location location) {
        if (FOLIA) {
            try {
                // On Folia, teleportAsync is called and its result is not awaited, so the move may
                // finish after this method has returned.
                Method m = entity.getClass().getMethod("teleportAsync", Location.class);
                m.invoke(entity, location);
                return;
            } catch (Throwable ignored) {
            }
        }
        entity.teleport(location);
    }

    /**
     * Tries the exact public signature first, because the invoke calls above pass their arguments
     * in that order.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... paramTypes) throws NoSuchMethodException {
        try {
            Method m = clazz.getMethod(name, paramTypes);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            // Fall back to the first public method with the same name and parameter count
            for (Method candidate : clazz.getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterCount() == paramTypes.length) {
                    candidate.setAccessible(true);
                    return candidate;
                }
            }
            // When no method has the same name and parameter count, the first
            // NoSuchMethodException is rethrown, and callers catch it and fall back to the Bukkit
            // scheduler.
            throw e;
        }
    }
}
