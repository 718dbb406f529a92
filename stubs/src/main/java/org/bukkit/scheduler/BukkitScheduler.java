// Stand-in for the Paper server API (not served here): the server's one main thread, where timers and
// commands run; a tick is 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(work -> {
        Thread thread = new Thread(work, "Server thread");
        thread.setDaemon(true);
        return thread;
    });

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Future<?> future = mainThread.scheduleAtFixedRate(task, delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /** Runs the work on the main thread and waits for it; what it throws comes back as the cause. */
    public void runAndWait(Runnable work) throws ExecutionException, InterruptedException {
        mainThread.submit(work).get();
    }
}
