/*
 * Turns the "scheduled-tasks" and "interval-tasks" config sections into in-memory task lists, then
 * uses a repeating server timer to call tick about once per second, which runs the console
 * commands of due tasks and moves their next-run times forward. loadAndStart is the single entry
 * point: it cancels any previous timer, clears both lists, resolves the time zone, reloads the
 * tasks and starts a new timer. Clock tasks keep a zoned next run computed from wall-clock time
 * and allowed weekdays, while interval tasks keep an Instant that advances in whole steps of their
 * interval. runTaskNow, getTaskIds and getStatusLines read these same lists for the command
 * handler.
 */
package io.github.solnevan.scheduledcommands;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitTask;

public class SchedulerManager {

    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ScheduledCommands plugin;
    
    /**
     * A clock task's time and days never change after loading; only nextRun changes, and only the
     * loader and tick write it.
     */
    private static final class ClockTask {
        final String id;
        final LocalTime time;
        final Set<DayOfWeek> days;
        final List<String> commands;
        ZonedDateTime nextRun;

        ClockTask(String id, LocalTime time, Set<DayOfWeek> days, List<String> commands, ZonedDateTime nextRun) {
            this.id = id;
            this.time = time;
            this.days = days;
            this.commands = commands;
            this.nextRun = nextRun;
        }
    }

    /**
     * nextRun is advanced only by tick; a manual runTaskNow does not move it.
     */
    private static final class IntervalTask {
        final String id;
        final Duration interval;
        final List<String> commands;
        Instant nextRun;

        IntervalTask(String id, Duration interval, List<String> commands, Instant nextRun) {
            this.id = id;
            this.interval = interval;
            this.commands = commands;
            this.nextRun = nextRun;
        }
    }

    private final List<ClockTask> clockTasks = new ArrayList<>();
    private final List<IntervalTask> intervalTasks = new ArrayList<>();

    /**
     * Stays at the system default until loadAndStart resolves the configured zone.
     */
    private ZoneId zoneId = ZoneId.systemDefault();

    /**
     * Null whenever no timer is running, which makes shutdown safe to call repeatedly.
     */
    private BukkitTask tickerTask;

    public SchedulerManager(ScheduledCommands plugin) {
        this.plugin = plugin;
    }

    public void loadAndStart(boolean isStartup) {
        // Cancelling first means a reload never leaves two timers firing the same tasks.
        shutdown();
        clockTasks.clear();
        intervalTasks.clear();

        String rawZone = plugin.getConfig().getString("settings.timezone", "SYSTEM");
        // parseZoneId returns the system zone for blank or "SYSTEM" and returns null only for an
        // id it cannot resolve.
        ZoneId parsedZone = TimeParser.parseZoneId(rawZone);
        if (parsedZone == null) {
            plugin.getLogger().warning("Invalid timezone '" + rawZone + "' in config.yml. Falling back to system default.");
            this.zoneId = ZoneId.systemDefault();
        } else {
            this.zoneId = parsedZone;
        }

        // One captured instant is shared by both loaders, so every task's first next-run is
        // measured from the same moment.
        Instant nowInstant = Instant.now();
        ZonedDateTime nowZoned = nowInstant.atZone(zoneId);

        loadClockTasks(nowZoned);
        loadIntervalTasks(nowInstant, isStartup);

        plugin.getLogger().info("Loaded " + clockTasks.size() + " scheduled task(s) and " + intervalTasks.size() + " interval task(s) using timezone: " + zoneId.getId());

        // Waits 20 ticks, then repeats every 20 ticks, which is about one second at full server
        // speed. Tasks therefore fire up to roughly a second late, or later when the server lags.
        tickerTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    private void loadClockTasks(ZonedDateTime nowZoned) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("scheduled-tasks");
        if (section == null) return;

        // Only the direct children of the section are read, in config order, which is also the
        // order used for listing and dispatch.
        for (String id : section.getKeys(false)) {
            ConfigurationSection taskSec = section.getConfigurationSection(id);
            if (taskSec == null) continue;

            // A task without an "enabled" key counts as enabled. Disabled tasks are never added,
            // so they are invisible to run and list.
            boolean enabled = taskSec.getBoolean("enabled", true);
            if (!enabled) continue;

            String rawTime = taskSec.getString("time");
            LocalTime targetTime = TimeParser.parseTime(rawTime);
            if (targetTime == null) {
                plugin.getLogger().warning("Skipping scheduled-task '" + id + "': invalid time '" + rawTime + "'. Expected HH:mm or HH:mm:ss.");
                continue;
            }

            List<String> rawDays = taskSec.getStringList("days");
            Set<DayOfWeek> days = TimeParser.parseDays(rawDays);
            // parseDays treats a missing or empty list as every day, so an empty set here means
            // every entry failed to parse as a weekday name.
            if (days.isEmpty()) {
                plugin.getLogger().warning("Skipping scheduled-task '" + id + "': invalid 'days' list.");
                continue;
            }

            List<String> commands = cleanCommands(taskSec.getStringList("commands"));
            if (commands.isEmpty()) {
                plugin.getLogger().warning("Skipping scheduled-task '" + id + "': no commands configured.");
                continue;
            }

            ZonedDateTime nextRun = computeNextClockRun(targetTime, days, nowZoned);
            clockTasks.add(new ClockTask(id, targetTime, days, commands, nextRun));
        }
    }

    private void loadIntervalTasks(Instant nowInstant, boolean isStartup) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("interval-tasks");
        if (section == null) return;

        for (String id : section.getKeys(false)) {
            ConfigurationSection taskSec = section.getConfigurationSection(id);
            if (taskSec == null) continue;

            boolean enabled = taskSec.getBoolean("enabled", true);
            if (!enabled) continue;

            String rawInterval = taskSec.getString("interval");
            Duration interval = TimeParser.parseDuration(rawInterval);
            if (interval == null) {
                plugin.getLogger().warning("Skipping interval-task '" + id + "': invalid interval '" + rawInterval + "'. Examples: 45s, 20m, 1h30m.");
                continue;
            }

            List<String> commands = cleanCommands(taskSec.getStringList("commands"));
            if (commands.isEmpty()) {
                plugin.getLogger().warning("Skipping interval-task '" + id + "': no commands configured.");
                continue;
            }

            // run-on-startup is honoured only when isStartup is true, so a reload does not fire
            // these tasks again.
            boolean runOnStartup = taskSec.getBoolean("run-on-startup", false);
            
            // If on startup, run immediately if requested
            if (isStartup && runOnStartup) {
                dispatchCommands(id, commands);
            }

            // The first interval is counted from load time, even when the task has just been
            // dispatched for startup.
            Instant nextRun = nowInstant.plus(interval);
            intervalTasks.add(new IntervalTask(id, interval, commands, nextRun));
        }
    }

    private void tick() {
        Instant nowInstant = Instant.now();
        ZonedDateTime nowZoned = nowInstant.atZone(zoneId);

        // 1. Process Clock Tasks
        for (ClockTask task : clockTasks) {
            // A task is due once now equals or passes nextRun. A slot missed through lag fires
            // once, late, and is not repeated.
            if (!nowZoned.isBefore(task.nextRun)) {
                dispatchCommands(task.id, task.commands);
                // The next run is computed from now, and computeNextClockRun only returns a time
                // strictly after now, so the same slot cannot fire twice.
                task.nextRun = computeNextClockRun(task.time, task.days, nowZoned);
            }
        }

        // 2. Process Interval Tasks
        for (IntervalTask task : intervalTasks) {
            if (!nowInstant.isBefore(task.nextRun)) {
                dispatchCommands(task.id, task.commands);

                // Stepping from the previous nextRun rather than from now keeps the original
                // phase, and skipped slots are merged into this single dispatch. For example, with
                // a 60s interval and a tick 130s past nextRun T, the steps give T+60, T+120 and
                // then T+180, which becomes the new nextRun.
                Instant candidateNext = task.nextRun;
                while (!candidateNext.isAfter(nowInstant)) {
                    candidateNext = candidateNext.plus(task.interval);
                }
                task.nextRun = candidateNext;
            }
        }
    }

    private ZonedDateTime computeNextClockRun(LocalTime targetTime, Set<DayOfWeek> days, ZonedDateTime now) {
        // Starts from today's date at the target time in the scheduler zone.
        ZonedDateTime candidate = now.toLocalDate().atTime(targetTime).atZone(zoneId);

        // A target equal to now also moves to tomorrow, which keeps the result strictly in the
        // future.
        if (!candidate.isAfter(now)) {
            candidate = candidate.plusDays(1);
        }

        // Checks up to seven consecutive days, which covers every weekday. For example, with
        // target 06:00, days {MONDAY} and now Monday 07:00, the search starts on Tuesday and
        // returns the next Monday at 06:00 on the seventh check. With the non-empty sets that
        // loadClockTasks passes in, the loop always returns from inside.
        for (int i = 0; i < 7; i++) {
            if (days.contains(candidate.getDayOfWeek())) {
                return candidate;
            }
            candidate = candidate.plusDays(1);
        }
        return candidate; // Fallback
    }

    /**
     * Trims each entry and strips one leading slash, because dispatchCommand expects the command
     * without it; null and blank results are dropped. For example, " /say hi " becomes "say hi",
     * and "/" alone is dropped.
     */
    private List<String> cleanCommands(List<String> rawCommands) {
        List<String> cleaned = new ArrayList<>();
        for (String cmd : rawCommands) {
            if (cmd == null) continue;
            String trim = cmd.trim();
            if (trim.startsWith("/")) {
                trim = trim.substring(1).trim();
            }
            if (!trim.isEmpty()) {
                cleaned.add(trim);
            }
        }
        return cleaned;
    }

    /**
     * Runs the commands in order as the console. An exception from one command is logged and does
     * not stop the remaining commands.
     */
    private void dispatchCommands(String taskId, List<String> commands) {
        for (String command : commands) {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (Exception e) {
                plugin.getLogger().warning("Error executing command '" + command + "' for task '" + taskId + "': " + e.getMessage());
            }
        }
    }

    /**
     * Clock tasks are searched before interval tasks, so when both sections share an id, the clock
     * task is the one that runs. Schedules are left unchanged.
     */
    public boolean runTaskNow(String taskId) {
        for (ClockTask task : clockTasks) {
            if (task.id.equalsIgnoreCase(taskId)) {
                dispatchCommands(task.id, task.commands);
                return true;
            }
        }
        for (IntervalTask task : intervalTasks) {
            if (task.id.equalsIgnoreCase(taskId)) {
                dispatchCommands(task.id, task.commands);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the ids in load order, clock tasks first; this list is the source of tab completion
     * for "run".
     */
    public List<String> getTaskIds() {
        List<String> ids = new ArrayList<>();
        for (ClockTask task : clockTasks) ids.add(task.id);
        for (IntervalTask task : intervalTasks) ids.add(task.id);
        return ids;
    }

    public List<Component> getStatusLines() {
        List<Component> lines = new ArrayList<>();
        Instant nowInstant = Instant.now();
        ZonedDateTime nowZoned = nowInstant.atZone(zoneId);

        if (clockTasks.isEmpty() && intervalTasks.isEmpty()) {
            lines.add(Component.text("No enabled tasks found in config.yml.", NamedTextColor.YELLOW));
            return lines;
        }

        if (!clockTasks.isEmpty()) {
            lines.add(Component.text("--- Scheduled Tasks (Clock) ---", NamedTextColor.GOLD));
            for (ClockTask task : clockTasks) {
                // A task that is due but not yet ticked gives a negative duration, which
                // formatDuration shows as "0s".
                Duration until = Duration.between(nowZoned, task.nextRun);
                lines.add(Component.text("• " + task.id, NamedTextColor.AQUA)
                        .append(Component.text(" -> next: " + DISPLAY_FORMAT.format(task.nextRun) + " (in " + TimeParser.formatDuration(until) + ")", NamedTextColor.GRAY)));
            }
        }

        if (!intervalTasks.isEmpty()) {
            lines.add(Component.text("--- Interval Tasks (Cyclic) ---", NamedTextColor.GOLD));
            for (IntervalTask task : intervalTasks) {
                Duration until = Duration.between(nowInstant, task.nextRun);
                lines.add(Component.text("• " + task.id, NamedTextColor.GREEN)
                        .append(Component.text(" (every " + TimeParser.formatDuration(task.interval) + ") -> next in " + TimeParser.formatDuration(until), NamedTextColor.GRAY)));
            }
        }
        return lines;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    /**
     * Only the timer is cancelled; the task lists stay in place, so list and run keep working
     * until the next load.
     */
    public void shutdown() {
        if (tickerTask != null) {
            tickerTask.cancel();
            tickerTask = null;
        }
    }
}
