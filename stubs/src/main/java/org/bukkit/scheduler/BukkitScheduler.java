// Stand-in for the Bukkit API: runs plug-in tasks on the server's main thread, in ticks of 50 ms.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private volatile Thread mainThread;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        mainThread = new Thread(runnable, "Server thread");
        mainThread.setDaemon(true);
        return mainThread;
    });
    private final Map<JavaPlugin, List<Future<?>>> tasks = new HashMap<>();

    public synchronized void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        Runnable logged = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Task threw an exception", e);
            }
        };
        // A period of zero or less throws here, which Bukkit accepts.
        tasks.computeIfAbsent(plugin, p -> new ArrayList<>()).add(executor.scheduleAtFixedRate(logged, delay * 50, period * 50, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        for (Future<?> task : tasks.getOrDefault(plugin, List.of())) {
            task.cancel(false);
        }
        tasks.remove(plugin);
    }

    /**
     * Runs the work on the main thread, as the server does with console commands, and waits for it.
     */
    public void runOnMainThread(Runnable work) {
        try {
            executor.submit(work).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
