// Stand-in for the Paper server's scheduler (BukkitScheduler): sync tasks on the tick loop, async tasks on a pool.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> pending = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("Stand-in async worker"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Stand-in async timer"));
    private volatile long currentTick;

    public StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + " #" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** One scheduled task; sync ones carry the tick they are due at. */
    public final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long due, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (pending) {
                pending.remove(this);
            }
        }

        public int getTaskId() {
            return id;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Plugin getOwner() {
            return owner;
        }

        public boolean isSync() {
            return sync;
        }

        void run() {
            if (cancelled || (owner != null && !owner.isEnabled())) {
                cancelled = true;
                return;
            }
            try {
                body.run();
            } catch (Throwable t) {
                server.logError("Task #" + id + " of " + (owner == null ? "?" : owner.getName()) + " generated an exception", t);
            }
        }
    }

    private Task sync(Plugin plugin, Runnable task, long delay, long period) {
        // No check that the plugin is enabled here; Bukkit throws IllegalPluginAccessException
        // when a disabled plug-in schedules a task, while this task is only dropped when it comes
        // due.
        Task t = new Task(plugin, task, true, currentTick + Math.max(1, delay), period);
        synchronized (pending) {
            pending.add(t);
        }
        return t;
    }

    private Task async(Plugin plugin, Runnable task, long delay) {
        Task t = new Task(plugin, task, false, 0, -1);
        asyncRunning.incrementAndGet();
        Runnable run = () -> {
            try {
                t.run();
            } finally {
                asyncRunning.decrementAndGet();
            }
        };
        try {
            // Async delays count as 50 ms of wall time per tick here, independent of tick();
            // Bukkit counts async delays in server ticks.
            if (delay <= 0) pool.execute(run);
            else timer.schedule(() -> pool.execute(run), delay * 50L, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            asyncRunning.decrementAndGet();
            t.cancelled = true;
        }
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 here, so the task repeats every tick; Bukkit treats any
        // period below -1 as -1 and runs the task once.
        return sync(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return async(plugin, task, delay);
    }

    /** Runs n ticks on the calling thread (the main thread): each tick runs the sync tasks that are due. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            List<Task> due = new ArrayList<>();
            synchronized (pending) {
                for (Task t : pending) if (t.due <= currentTick) due.add(t);
            }
            for (Task t : due) {
                t.run();
                synchronized (pending) {
                    if (t.cancelled || t.period < 0) pending.remove(t);
                    else t.due = currentTick + t.period;
                }
            }
        }
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Drops every task of a plug-in (called when it is disabled). */
    public void cancelTasks(Plugin plugin) {
        synchronized (pending) {
            pending.removeIf(t -> {
                if (t.owner == plugin) t.cancelled = true;
                return t.owner == plugin;
            });
        }
    }

    /** Waits until no async task is queued or running; false on timeout. For tests. */
    public boolean awaitAsync(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (asyncRunning.get() > 0) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    void shutdown() {
        synchronized (pending) {
            pending.forEach(t -> t.cancelled = true);
            pending.clear();
        }
        timer.shutdownNow();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(2, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
