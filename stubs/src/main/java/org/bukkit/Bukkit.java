// Stand-in for the Paper server API (not served here): the server's static face, with its scheduler, its
// console and the commands registered through the COMMANDS lifecycle event.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();
    private static final Map<String, BasicCommand> COMMANDS = new ConcurrentHashMap<>();
    /** Prints each message as plain text on standard output. */
    private static final CommandSender CONSOLE = new CommandSender() {
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }

        public boolean isOp() {
            return true;
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private Bukkit() {}

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    public static CommandSender getConsoleSender() {
        return CONSOLE;
    }

    /** The registrar of the COMMANDS event: the label and each alias, in any case, name the command. */
    public static void register(String label, String description, Collection<String> aliases, BasicCommand command) {
        COMMANDS.put(label.toLowerCase(Locale.ROOT), command);
        for (String alias : aliases) {
            COMMANDS.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    public static BasicCommand getCommand(String label) {
        return COMMANDS.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs a registered command with the rest of the line as its arguments; any other line is only written to the console. */
    public static void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        BasicCommand command = getCommand(words[0]);
        if (command == null) {
            System.out.println("Dispatched: " + commandLine);
        } else {
            command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
        }
    }
}
