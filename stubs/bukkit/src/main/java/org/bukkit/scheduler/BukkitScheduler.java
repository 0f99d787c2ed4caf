// Stand-in for the Bukkit API: only what AdvancedSpawn calls, backed by the in-memory server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks by server ticks. Nothing ticks by itself: {@link #advance} moves the clock (20 ticks
 * a second, in real time) and {@link #runDue} runs what is due now, first letting the async tasks
 * finish. A task scheduled with no delay runs when the current console line is done.
 */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<Task>();
    private final List<Future<?>> async = new ArrayList<Future<?>>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            synchronized (BukkitScheduler.this) {
                cancelled = true;
                tasks.remove(this);
            }
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /**
     * No check that the plugin is enabled here, while Bukkit throws IllegalPluginAccessException
     * for a disabled plugin.
     */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(plugin, task, tick + Math.max(0, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs the task on a background thread. */
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task handle = new Task(plugin, task, tick, 0);
        async.add(pool.submit(() -> guarded(handle)));
        return handle;
    }

    /** Advances the clock tick by tick, running what becomes due. */
    public void advance(long ticks) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long i = 1; i <= ticks; i++) {
            long sleep = start + i * 50 - System.currentTimeMillis();
            if (sleep > 0) {
                Thread.sleep(sleep);
            }
            synchronized (this) {
                tick++;
            }
            runDue();
        }
    }

    /** Waits for the async tasks, then runs every sync task due by now, until none is left. */
    public void runDue() {
        // A Bukkit server never blocks its main thread on async tasks, but this loop does, so
        // async results are always in place before the sync tasks run.
        while (true) {
            List<Future<?>> waiting;
            synchronized (this) {
                waiting = new ArrayList<Future<?>>(async);
                async.clear();
            }
            for (Future<?> future : waiting) {
                try {
                    future.get();
                } catch (Exception ignored) {
                    // reported by guarded()
                }
            }
            Task next = null;
            synchronized (this) {
                for (Task task : tasks) {
                    if (task.due <= tick) {
                        next = task;
                        break;
                    }
                }
                if (next == null && async.isEmpty()) {
                    return;
                }
                if (next != null) {
                    tasks.remove(next);
                    if (next.period > 0) {
                        next.due = tick + next.period;
                        tasks.add(next);
                    }
                }
            }
            if (next != null) {
                guarded(next);
            }
        }
    }

    private void guarded(Task task) {
        if (task.cancelled) {
            return;
        }
        try {
            task.body.run();
        } catch (Throwable t) {
            task.plugin.getLogger().log(Level.SEVERE, "Task failed: " + t, t);
        }
    }

    /** Drops every task (the server stops). */
    public synchronized void shutdown() {
        tasks.clear();
        pool.shutdown();
    }
}
