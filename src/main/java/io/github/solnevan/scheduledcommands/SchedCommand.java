/*
 * Implements the plugin's admin command: it checks permission, then sends each subcommand (list,
 * time, run, reload) to the shared SchedulerManager and relays the results as colored chat
 * messages. The suggest method repeats the same permission check and offers subcommand names, plus
 * loaded task ids after "run". The permission node is read from the config on every call, so a
 * reload changes who may use the command straight away. Subcommand matching ignores case, and
 * anything unrecognised falls back to the help text.
 */
package io.github.solnevan.scheduledcommands;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SchedCommand implements BasicCommand {

    /**
     * EEEE prints the full weekday name in the JVM's default formatting locale, so the scheduler's
     * day-of-week matching can be checked against the clock at a glance.
     */
    private static final DateTimeFormatter TIME_DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss (EEEE)");
    private final ScheduledCommands plugin;
    private final SchedulerManager scheduler;

    public SchedCommand(ScheduledCommands plugin, SchedulerManager scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
    }

    @Override
    public void execute(@NotNull CommandSourceStack stack, @NotNull String[] args) {
        CommandSender sender = stack.getSender();

        // The "settings.permission" key is read on each call instead of once at construction, so
        // the value picked up by a reload applies without re-registering the command.
        String permission = plugin.getConfig().getString("settings.permission", "scheduledcommands.admin");
        // Only players are checked, so the console and any other non-player sender always pass;
        // operators pass even without the node.
        if (sender instanceof Player && !sender.isOp() && !sender.hasPermission(permission)) {
            sender.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return;
        }

        // No arguments and an explicit "help" both show the help text, and unknown subcommands
        // reach the same output through the default branch.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return;
        }

        // Locale.ROOT keeps lowercasing independent of the server locale, so a subcommand such as
        // "LIST" still matches "list" under locales with special casing rules.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list":
                for (Component line : scheduler.getStatusLines()) {
                    sender.sendMessage(line);
                }
                break;

            case "time":
                // The zone is the one resolved at the last loadAndStart, which is the same zone
                // used to fire clock tasks.
                ZonedDateTime now = ZonedDateTime.now(scheduler.getZoneId());
                sender.sendMessage(Component.text("Current scheduler time [" + scheduler.getZoneId().getId() + "]: ", NamedTextColor.GRAY)
                        .append(Component.text(TIME_DISPLAY.format(now), NamedTextColor.AQUA)));
                break;

            case "run":
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /sched run <task_id>", NamedTextColor.YELLOW));
                    return;
                }
                String taskId = args[1];
                // runTaskNow matches ids case-insensitively and returns false when no loaded task
                // matches; disabled tasks are never loaded, so they report "not found" too.
                if (scheduler.runTaskNow(taskId)) {
                    sender.sendMessage(Component.text("Executed task '" + taskId + "'!", NamedTextColor.GREEN));
                } else {
                    sender.sendMessage(Component.text("Task '" + taskId + "' not found (or disabled).", NamedTextColor.RED));
                }
                break;

            case "reload":
                // The config must be reloaded first so that loadAndStart reads the new values;
                // passing false skips run-on-startup dispatch, and every interval countdown
                // restarts from the moment of the reload.
                plugin.reloadConfig();
                scheduler.loadAndStart(false);
                sender.sendMessage(Component.text("ScheduledCommands configuration reloaded!", NamedTextColor.GREEN));
                break;

            default:
                sendHelp(sender);
                break;
        }
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text("--- ScheduledCommands Help ---", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/sched list", NamedTextColor.YELLOW)
                .append(Component.text(" - Show all active tasks and countdowns", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/sched time", NamedTextColor.YELLOW)
                .append(Component.text(" - Show real-world clock & timezone", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/sched run <task>", NamedTextColor.YELLOW)
                .append(Component.text(" - Run a task immediately", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/sched reload", NamedTextColor.YELLOW)
                .append(Component.text(" - Reload config.yml and restart timers", NamedTextColor.GRAY)));
    }

    @Override
    public Collection<String> suggest(@NotNull CommandSourceStack stack, @NotNull String[] args) {
        CommandSender sender = stack.getSender();
        String permission = plugin.getConfig().getString("settings.permission", "scheduledcommands.admin");
        if (sender instanceof Player && !sender.isOp() && !sender.hasPermission(permission)) {
            return List.of();
        }

        // With zero arguments the prefix is empty, which every option matches, so all subcommands
        // are offered.
        if (args.length <= 1) {
            String prefix = args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "";
            return filterPrefix(List.of("list", "time", "run", "reload", "help"), prefix);
        }

        // Task ids are suggested only for the second word after "run"; every other position gets
        // an empty list.
        if (args.length == 2 && args[0].equalsIgnoreCase("run")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return filterPrefix(scheduler.getTaskIds(), prefix);
        }

        return List.of();
    }

    /**
     * Compares a lowercased option against a prefix that the caller has already lowercased, but
     * returns the option in its original case; for example, prefix "re" keeps only "reload" from
     * the subcommand list.
     */
    private List<String> filterPrefix(List<String> options, String prefix) {
        List<String> result = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(opt);
            }
        }
        return result;
    }
}
