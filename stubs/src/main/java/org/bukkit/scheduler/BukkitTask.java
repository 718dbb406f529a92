// Stand-in for the Paper server API (not served here): a task on the server's scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
