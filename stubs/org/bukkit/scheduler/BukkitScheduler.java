// Stand-in for Bukkit's scheduler: one main thread (a tick is 50 ms) and a pool for async work.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private record Task(Plugin plugin, Future<?> future) implements BukkitTask {
        @Override public void cancel() { future.cancel(false); }
        @Override public boolean isCancelled() { return future.isCancelled(); }
    }

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "Async worker"));
    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    private static Runnable guarded(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                Logger.getLogger("Server").log(Level.WARNING, "Task of " + plugin.getName() + " generated an exception", e);
            }
        };
    }

    private BukkitTask track(Plugin plugin, Future<?> future) {
        tasks.removeIf(t -> t.future().isDone());
        Task task = new Task(plugin, future);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // Bukkit throws IllegalPluginAccessException for a disabled plug-in, but this stub has no
        // such check. Its delays are also wall-clock 50 ms steps rather than server ticks.
        return track(plugin, main.schedule(guarded(plugin, task), delay * 50, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 makes scheduleAtFixedRate throw IllegalArgumentException here, while
        // Bukkit repeats such a timer every tick.
        return track(plugin, main.scheduleAtFixedRate(guarded(plugin, task), delay * 50, period * 50, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return track(plugin, async.submit(guarded(plugin, task)));
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) if (task.plugin() == plugin) task.cancel();
    }

    /** Runs the task on the main thread (at once when already on it) and waits for its result. */
    public <T> T callSync(Callable<T> task) throws ExecutionException {
        try {
            if (Thread.currentThread().getName().equals("Server thread")) return task.call();
            return main.submit(task).get();
        } catch (ExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }

    /** Runs the task on an async worker and waits for it. */
    public void callAsync(Runnable task) throws ExecutionException, InterruptedException {
        async.submit(task).get();
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
