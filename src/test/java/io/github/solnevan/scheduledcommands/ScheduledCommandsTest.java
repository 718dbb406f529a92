/*
 * Runs the plug-in end to end: each test writes config.yml under a temporary plugins folder,
 * enables the plug-in through StandInServer, then drives console lines or player commands and
 * checks what came back. Console replies land on System.out, and so does a "Dispatched: ..." line
 * for each command no plug-in registered; capture swaps System.out for a byte buffer. A handler on
 * the plug-in's named logger gathers its log messages. capture runs before enabling, and disable
 * stops the plug-in before System.out is restored. Timed behaviour is checked by polling with
 * await.
 */
package io.github.solnevan.scheduledcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each job through the plug-in as the stand-in server enables it, with its console and log read back. */
class ScheduledCommandsTest {

    /**
     * JavaPlugin.init asks Logger.getLogger for the plug-in's name, which returns this same
     * instance, so the handler added here sees the plug-in's messages. Holding it in a static
     * field keeps java.util.logging from dropping the logger and its handler.
     */
    private static final Logger LOG = Logger.getLogger("ScheduledCommands");
    /**
     * The mixed-case id Greet lets tests look it up as greet or g, and the disabled interval task
     * off must stay out of list and run.
     */
    private static final String GREET_AND_OFF = """
            scheduled-tasks:
              Greet:
                time: "08:30"
                commands: [say hi]
            interval-tasks:
              off:
                enabled: false
                interval: 1s
                commands: [say off]
            """;

    /**
     * A fresh folder for each test, so the data folder is plugins/ScheduledCommands and no config
     * carries over between tests.
     */
    @TempDir
    Path plugins;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Copy-on-write because records are published on the server thread while the test thread reads
     * the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler logHandler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        public void flush() {}

        public void close() {}
    };
    private PrintStream realOut;
    private JavaPlugin plugin;

    @BeforeEach
    void capture() {
        realOut = System.out;
        // Auto-flush so each println reaches the buffer before the waiting test thread reads it.
        System.setOut(new PrintStream(console, true));
        LOG.addHandler(logHandler);
    }

    @AfterEach
    void disable() throws Exception {
        // Null when a test already disabled the plug-in itself or enabling failed. Disabling
        // before System.out is restored keeps any last output in the buffer.
        if (plugin != null) StandInServer.disable(plugin);
        System.setOut(realOut);
        LOG.removeHandler(logHandler);
    }

    /**
     * Creates the data folder itself, so the config is present before the plug-in starts;
     * JavaPlugin.saveDefaultConfig, which copies only when no file is there, leaves it alone.
     */
    private void writeConfig(String yaml) throws Exception {
        Path folder = Files.createDirectories(plugins.resolve("ScheduledCommands"));
        Files.writeString(folder.resolve("config.yml"), yaml);
    }

    /**
     * A null yaml leaves the folder empty, so the plug-in starts from whatever config it writes
     * itself. enable returns only after onEnable and the COMMANDS event have run on the main
     * thread.
     */
    private void enable(String yaml) throws Exception {
        if (yaml != null) writeConfig(yaml);
        plugin = StandInServer.enable(getClass().getClassLoader(), plugins.toFile());
    }

    /** Runs a console line and returns what it printed. */
    private String run(String line) throws Exception {
        // Clears earlier output so the result holds only this line's reply; runConsoleCommand
        // returns after the main thread has run it.
        console.reset();
        StandInServer.runConsoleCommand(line);
        return console.toString();
    }

    /**
     * Dispatches on the main thread with the player as sender, so replies go to its chat buffer
     * instead of System.out. Unlike a console line, the text is not trimmed and no slash is
     * stripped.
     */
    private String runAs(TestPlayer player, String line) throws Exception {
        player.chat.setLength(0);
        Bukkit.getScheduler().runAndWait(() -> Bukkit.dispatchCommand(player, line));
        return player.chat.toString();
    }

    /**
     * Counts occurrences in the whole buffer. Splitting on the quoted text with limit -1 keeps
     * trailing empty pieces, so "x A y A" splits into three pieces and gives 2.
     */
    private int count(String text) {
        return console.toString().split(Pattern.quote(text), -1).length - 1;
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, then asserts the condition once more so
     * a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void enableWritesTheDefaultConfigLoadsItsTasksAndRegistersTheCommand() throws Exception {
        enable(null);
        assertTrue(Files.exists(plugins.resolve("ScheduledCommands/config.yml")));
        // The bundled config yields one task of each kind, and with no zone chosen the summary
        // names the system default.
        assertTrue(log.contains("Loaded 1 scheduled task(s) and 1 interval task(s) using timezone: " + ZoneId.systemDefault().getId()));
        for (String label : List.of("scheduledcommands", "sched", "scmd")) assertNotNull(Bukkit.getCommand(label));
    }

    @Test
    void clockTaskDispatchesItsCleanedCommandsWhenItsTimeComes() throws Exception {
        // Two seconds ahead, with the weekday taken from the same moment so a run near midnight
        // still names the right day.
        LocalDateTime at = LocalDateTime.now().plusSeconds(2);
        // The first command should come out trimmed and without its slash, and the blank one
        // should be dropped, so exactly two dispatches are expected.
        enable("scheduled-tasks:\n  soon:\n    time: \"" + at.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                + "\"\n    days: [" + at.getDayOfWeek() + "]\n    commands: [\" /say clock \", \" \", say two]\n");
        // Nothing fires while enabling, before the clock time is reached.
        assertEquals(0, count("Dispatched"));
        await(() -> count("Dispatched") == 2);
        assertTrue(console.toString().contains("Dispatched: say clock\n"));
        assertTrue(console.toString().contains("Dispatched: say two\n"));
    }

    @Test
    void intervalTaskRepeatsAndRunsOnStartupButNotOnReload() throws Exception {
        enable("interval-tasks:\n  tick:\n    interval: 1s\n    run-on-startup: true\n    commands: [say tick]\n");
        // The startup run has already fired once when enable returns, since onEnable ran to
        // completion on the main thread.
        assertEquals(1, count("Dispatched: say tick"));
        StandInServer.runConsoleCommand("sched reload");
        // Still one right after reload, so reloading does not repeat the startup run; the 1s timer
        // then reaches three within await's five seconds.
        assertEquals(1, count("Dispatched: say tick"));
        await(() -> count("Dispatched: say tick") >= 3);
    }

    @Test
    void listShowsEachTaskWithNextRunAndCountdown() throws Exception {
        enable(null);
        String out = run("sched list");
        assertTrue(Pattern.compile("• morning-announcement -> next: \\d{4}-\\d\\d-\\d\\d 08:30:00 \\(in \\d.*\\)").matcher(out).find(), out);
        // Just after enabling, 30 minutes less a few seconds prints as 29m 50s to 29m 59s, which
        // the prefix "29m 5" accepts.
        assertTrue(out.contains("• break-reminder (every 30m) -> next in 29m 5"), out);
    }

    @Test
    void timeShowsTheSchedulerZoneAndItsClock() throws Exception {
        enable("settings:\n  timezone: Asia/Tokyo\n");
        Matcher shown = Pattern.compile("Current scheduler time \\[Asia/Tokyo]: (\\S+ \\S+) \\(").matcher(run("scmd time"));
        assertTrue(shown.find());
        LocalDateTime clock = LocalDateTime.parse(shown.group(1), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The shown clock must be within five seconds of the current time in Tokyo, which proves
        // the configured zone is used rather than the system one.
        assertTrue(Duration.between(clock, LocalDateTime.now(ZoneId.of("Asia/Tokyo"))).abs().getSeconds() < 5);
    }

    @Test
    void runDispatchesATaskByIdInAnyCase() throws Exception {
        enable(GREET_AND_OFF);
        // A leading slash and a lower-case id still find Greet; the task's command is dispatched
        // before the confirmation, which quotes the id as typed.
        assertEquals("Dispatched: say hi\nExecuted task 'greet'!\n", run("/sched run greet"));
        assertEquals("Usage: /sched run <task_id>\n", run("sched run"));
        // A disabled task is refused as if it did not exist.
        assertEquals("Task 'off' not found (or disabled).\n", run("sched run off"));
    }

    @Test
    void reloadLoadsTheChangedConfig() throws Exception {
        enable(GREET_AND_OFF);
        // The file changes behind the running plug-in; only reload makes it read the file again.
        writeConfig("interval-tasks:\n  fresh:\n    interval: 1h\n    commands: [say fresh]\n");
        assertEquals("ScheduledCommands configuration reloaded!\n", run("sched reload"));
        String out = run("sched list");
        assertTrue(out.contains("• fresh (every 1h)"), out);
        assertFalse(out.contains("Greet"), out);
    }

    @Test
    void helpAnswersHelpNoArgumentsAndUnknownSubcommands() throws Exception {
        enable(GREET_AND_OFF);
        String help = run("sched help");
        assertTrue(help.startsWith("--- ScheduledCommands Help ---\n/sched list"), help);
        // No subcommand and an unknown one both print exactly the help text.
        assertEquals(help, run("sched"));
        assertEquals(help, run("sched bogus"));
    }

    @Test
    void permissionIsTheConfiguredNodeOrOpForPlayers() throws Exception {
        enable("settings:\n  permission: custom.node\n" + GREET_AND_OFF);
        String refused = "You do not have permission to use this command.\n";
        // A configured node replaces the default one, so holding scheduledcommands.admin alone is
        // refused.
        assertEquals(refused, runAs(new TestPlayer(false, "scheduledcommands.admin"), "sched list"));
        assertTrue(runAs(new TestPlayer(false, "custom.node"), "sched list").contains("Greet"));
        // An operator passes without any node.
        assertTrue(runAs(new TestPlayer(true, null), "sched list").contains("Greet"));
        // Reload applies the new node: the old holder is refused and the new one gets a reply,
        // here a list with no tasks.
        writeConfig("settings:\n  permission: other.node\n");
        run("sched reload");
        assertEquals(refused, runAs(new TestPlayer(false, "custom.node"), "sched list"));
        assertFalse(runAs(new TestPlayer(false, "other.node"), "sched list").equals(refused));
    }

    @Test
    void tabCompletionOffersSubcommandsAndTaskIdsToPermittedSenders() throws Exception {
        enable(GREET_AND_OFF);
        TestPlayer admin = new TestPlayer(true, null);
        // Only subcommands starting with "re" are offered.
        assertEquals(List.of("reload"), List.copyOf(Bukkit.getCommand("sched").suggest(() -> admin, new String[] {"re"})));
        // The subcommand matches in any case, and the id prefix g offers Greet in its configured
        // case.
        assertEquals(List.of("Greet"), List.copyOf(Bukkit.getCommand("sched").suggest(() -> admin, new String[] {"RUN", "g"})));
        // A sender with neither op nor the node gets nothing, even for an empty prefix.
        assertTrue(Bukkit.getCommand("sched").suggest(() -> new TestPlayer(false, null), new String[] {""}).isEmpty());
    }

    @Test
    void disableStopsTheTimer() throws Exception {
        enable("interval-tasks:\n  tick:\n    interval: 1s\n    commands: [say tick]\n");
        StandInServer.disable(plugin);
        // Cleared so the after-each step does not disable a second time.
        plugin = null;
        // With no startup run, two seconds of silence past the 1s interval shows the timer was
        // cancelled.
        Thread.sleep(2000);
        assertEquals(0, count("Dispatched"));
    }

    @Test
    void loadingWarnsOfBadSettingsAndSkipsBadOrDisabledTasks() throws Exception {
        enable("""
                settings:
                  timezone: Mars/Olympus
                scheduled-tasks:
                  bad-time:
                    time: "25:00"
                    commands: [say x]
                  bad-days:
                    time: "08:00"
                    days: [Funday]
                    commands: [say x]
                  no-commands:
                    time: "08:00"
                    commands: ["/", " "]
                interval-tasks:
                  bad-interval:
                    interval: 5 minutes
                    commands: [say x]
                  disabled:
                    enabled: false
                    interval: 1s
                    commands: [say x]
                """);
        // The expected order is the zone warning, then one skip warning per bad task in file
        // order, no line for the disabled task, then a summary naming the fallback zone.
        // Whole-list equality also rules out any other message. no-commands is skipped because "/"
        // and " " both clean to nothing.
        assertEquals(List.of(
                "Invalid timezone 'Mars/Olympus' in config.yml. Falling back to system default.",
                "Skipping scheduled-task 'bad-time': invalid time '25:00'. Expected HH:mm or HH:mm:ss.",
                "Skipping scheduled-task 'bad-days': invalid 'days' list.",
                "Skipping scheduled-task 'no-commands': no commands configured.",
                "Skipping interval-task 'bad-interval': invalid interval '5 minutes'. Examples: 45s, 20m, 1h30m.",
                "Loaded 0 scheduled task(s) and 0 interval task(s) using timezone: " + ZoneId.systemDefault().getId(),
                "ScheduledCommands enabled!"), log);
        assertEquals("No enabled tasks found in config.yml.\n", run("sched list"));
    }

    /**
     * A player with an op flag and at most one permission node. Each message arrives as a
     * plain-text line in chat, a StringBuffer because replies are written on the server thread.
     */
    private static final class TestPlayer implements Player {
        final boolean op;
        final String node;
        final StringBuffer chat = new StringBuffer();

        TestPlayer(boolean op, String node) {
            this.op = op;
            this.node = node;
        }

        public void sendMessage(Component message) {
            chat.append(PlainTextComponentSerializer.plainText().serialize(message)).append('\n');
        }

        public boolean isOp() {
            return op;
        }

        public boolean hasPermission(String permission) {
            // Only the one node matches; a null node matches nothing.
            return permission.equals(node);
        }
    }
}
