/*
 * Integration tests that copy the built plug-in jar into a temporary plugins folder, start a
 * Server on it and drive the plug-in with command lines, checking replies, config.yml on disk and
 * logged messages. Each test starts its own server, and tearDown stops any server still running,
 * so a test can restart to see what survives. Replies come from a throwaway sender whose
 * permissions a predicate decides.
 */
package me.ExtendObject.commandexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built jar in the stand-in server, as a server admin would.
 */
class CommandExecutorIT {

    /**
     * Filled from whichever thread logs, often the server's main thread, while the test thread
     * reads it, hence a thread-safe list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * A strong reference keeps this logger, and with it the handler, alive; LogManager holds
     * loggers only weakly.
     */
    private final Logger logger = Logger.getLogger("CommandExecutor");
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    @TempDir
    private Path folder;
    private Server server;

    @BeforeEach
    void setUp() throws IOException {
        // Creating the data folder first lets a test write config.yml before the first start, and
        // it also creates plugins, the target of the jar copy.
        Files.createDirectories(data());
        Files.copy(Path.of(System.getProperty("pluginJar")), folder.resolve("plugins/commandexecutor.jar"));
        logger.addHandler(handler);
    }

    @AfterEach
    void tearDown() {
        stop();
        logger.removeHandler(handler);
    }

    private void start() {
        server = new Server();
        server.start(folder.resolve("plugins").toFile());
    }

    private void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private Path data() {
        return folder.resolve("plugins/CommandExecutor");
    }

    private String config() throws IOException {
        return Files.readString(data().resolve("config.yml"));
    }

    private Object setting(String path) {
        // Reads the file anew each time, so it shows what was last saved; an absent path gives
        // null.
        return YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile()).get(path);
    }

    /**
     * Sends one line as a collecting sender and joins its messages with newlines; an empty result
     * means nothing was sent.
     */
    private String run(Predicate<String> permissions, String line) {
        List<String> messages = new ArrayList<>();
        // The Server refuses dispatch off its main thread, and runOnMainThread waits for the work,
        // so messages is complete when read below.
        server.getScheduler().runOnMainThread(() -> server.dispatchCommand(new CommandSender() {
            @Override
            public void sendMessage(String message) {
                messages.add(message);
            }

            @Override
            public boolean hasPermission(String name) {
                return permissions.test(name);
            }
        }, line));
        return String.join("\n", messages);
    }

    private String run(String line) {
        return run(permission -> true, line);
    }

    @Test
    void enableCopiesTheReadmeEveryTimeAndTheConfigOnlyWhenAbsent() throws IOException {
        start();
        assertTrue(config().contains("interval: 60"));
        stop();
        // Editing the interval while stopped checks that the next start keeps the edited file, and
        // overwriting the README with old checks that it is copied again.
        Files.writeString(data().resolve("config.yml"), config().replace("interval: 60", "interval: 7"));
        Files.writeString(data().resolve("README 1-0.txt"), "old");
        start();
        assertTrue(Files.readString(data().resolve("README 1-0.txt")).contains("commandexecutor.interval"));
        assertTrue(run("cmde list").contains("Interval = 7.0 s"));
    }

    @Test
    void aConfigValueOfTheWrongTypeDisablesThePlugin() throws IOException {
        Files.writeString(data().resolve("config.yml"), "commands: []\ninterval: abc\nlastrun: 0\n");
        start();
        assertTrue(log.contains("Error loading plugin, please report this @example.com"));
        assertEquals("", run("cmde help"));
    }

    @Test
    void runsTheCommandsEveryIntervalCountedFromTheLastRunAcrossARestart() throws Exception {
        // With lastrun 0 the one-hour interval is long past, so exactly one run is expected at
        // once and none after the restart, the next being an hour away.
        Files.writeString(data().resolve("config.yml"), "commands: [say tick]\ninterval: 3600\nlastrun: 0\n");
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures standard output, where the Server prints Dispatched lines for commands no
        // plug-in handles, such as say.
        System.setOut(new PrintStream(out, true));
        try {
            start();
            for (int i = 0; i < 100 && !out.toString().contains("Dispatched: say tick"); i++) {
                Thread.sleep(50);
            }
            stop();
            start();
            Thread.sleep(500);
        } finally {
            System.setOut(console);
        }
        // With limit -1 trailing empty parts are kept, so parts minus one counts occurrences: text
        // with one Dispatched: say tick splits into two parts, giving 1.
        assertEquals(1, out.toString().split("Dispatched: say tick", -1).length - 1);
        assertFalse(log.contains("Task threw an exception"));
    }

    @Test
    void disableSavesTheLastRun() throws Exception {
        long before = System.currentTimeMillis();
        start();
        Thread.sleep(300);
        stop();
        // Read through Number because YAML loads a millisecond time as Long but a small value as
        // Integer.
        assertTrue(((Number) setting("lastrun")).longValue() >= before);
    }

    @Test
    void helpAnswersItsAliasesAndNoOrAnUnknownSubCommand() {
        start();
        // The help label, the other top-level label, a sub-command alias, no sub-command and an
        // unknown one must all give the help text.
        for (String line : List.of("cmde help", "commandexecutor ?", "cmde h", "cmde", "cmde nothing")) {
            assertTrue(run(line).contains("/cmde add <command>: Adds a CommandExecutor command"), line);
        }
    }

    @Test
    void listNumbersTheCommandsFromOne() {
        start();
        run("cmde add say a");
        run("cmde a say b");
        assertTrue(run("cmde l").endsWith("Command List (Interval = 60.0 s ) :\n\u00A7r1] /say a \n\u00A7r2] /say b "));
    }

    @Test
    void addSavesTheCommandForTheNextStart() {
        start();
        assertTrue(run("cmde addcommand say hi").endsWith("Successfully added the command /say hi "));
        assertEquals(List.of("say hi "), setting("commands"));
        stop();
        start();
        assertTrue(run("cmde list").contains("1] /say hi "));
    }

    @Test
    void removeTakesTheNumberedCommandOutOfTheListAndTheFile() {
        start();
        run("cmde add say a");
        run("cmde add say b");
        assertTrue(run("cmde r 1").endsWith("Successfully removed the command 1(/say a )"));
        assertEquals(List.of("say b "), setting("commands"));
        assertTrue(run("cmde list").endsWith("1] /say b "));
    }

    @Test
    void intervalIsSetAndSaved() {
        start();
        assertTrue(run("cmde int 2.5").endsWith("The interval has been set to 2.5 s"));
        assertEquals(2.5, setting("interval"));
        assertTrue(run("cmde list").contains("Interval = 2.5 s"));
    }

    @Test
    void eachSubCommandNeedsItsPermission() throws IOException {
        start();
        String before = config();
        for (String line : List.of("help", "list", "add say x", "remove 1", "interval 5")) {
            // For example, add say x needs commandexecutor.add, and the sender holds every node
            // but that one.
            String node = "commandexecutor." + line.split(" ")[0];
            assertEquals("\u00A76[CommandExecutor] \u00A7r\u00A7cYou do not have permission to do that!", run(name -> !name.equals(node), "cmde " + line), line);
        }
        assertEquals(before, config());
    }

    @Test
    void badArgumentsGetTheirMessageAndChangeNothing() throws IOException {
        start();
        run("cmde add say a");
        String before = config();
        Map<String, String> replies = Map.of(
                "cmde remove", "Usage: /cmde remove <commandnumber>",
                "cmde remove x", "x is not a valid number!",
                "cmde remove 0", "Command number must be above 0",
                "cmde remove 2", "There is not a command with the number 2",
                "cmde interval", "Usage: /cmde interval <seconds>",
                "cmde interval y", "y is not a valid number!",
                "cmde interval 0", "Interval must be above 0",
                "cmde add", "Usage: /cmde add <command>");
        // Each line is checked alone; Map.of gives no order, which does not matter since none of
        // them may change anything.
        replies.forEach((line, reply) -> assertTrue(run(line).endsWith(reply), line));
        assertEquals(before, config());
        assertTrue(run("cmde list").endsWith("Interval = 60.0 s ) :\n\u00A7r1] /say a "));
    }

    @Test
    void aMissingKeyFallsBackToTheBundledDefaultOnTwoStarts() throws IOException {
        start();
        stop();
        Files.writeString(data().resolve("config.yml"), config().replace("interval: 60\n", ""));
        start();
        assertTrue(log.contains("Could not find 'interval' in the configuration"));
        stop();
        // A second start with the same file must load without the enabling error and show the
        // default interval of 60.
        start();
        assertFalse(log.contains("Error loading plugin, please report this @example.com"));
        assertTrue(run("cmde list").contains("Interval = 60.0 s"));
    }
}
