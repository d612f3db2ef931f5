/*
 * Runs a list of server commands on a repeating interval and lets command senders edit that list
 * in game. On enable it copies the bundled README out of the plugin jar, and copies config.yml too
 * when it is absent. It merges the user's config with the bundled defaults into the settings map,
 * builds a CommandRunnable from the commands, interval and lastrun settings, and registers the
 * /cmde sub-commands. Sub-command edits change the runnable first and are then written back by
 * saveRunnables, and onDisable persists the last run time so the schedule carries across restarts.
 * A failure at a required enable step is logged and disables the plugin.
 */
package me.ExtendObject.commandexecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import me.ExtendObject.commandexecutor.commands.CommandExecutorCommand;
import me.ExtendObject.commandexecutor.commands.CommandExecutorSubCommand;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class CommandExecutorPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared in onDisable, so it is null whenever the plugin is
     * not enabled.
     */
    private static CommandExecutorPlugin instance;
    private final File configurationfile = new File(getDataFolder() + File.separator + "config.yml");
    /**
     * The version's dots become hyphens in the file name, so README files of different plugin
     * versions get different names.
     */
    private final File readmefile = new File(getDataFolder() + File.separator + "README " + getDescription().getVersion().replace(".", "-") + ".txt");
    /**
     * Flat view of the merged configuration keyed by full dotted path, such as messages.prefix;
     * filled only by loadConfiguration and only with paths present in the bundled config.yml.
     */
    private final Map<String, Object> settings = new HashMap<>();
    private CommandRunnable runnable;
    private YamlConfiguration configuration;
    private CommandExecutorCommand command;

    public static CommandExecutorPlugin getInstance() {
        return instance;
    }

    protected static void setInstance(CommandExecutorPlugin instance) {
        CommandExecutorPlugin.instance = instance;
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onEnable() {
        setInstance(this);
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        try {
            // The README is overwritten on every enable, and a failure here is only logged because
            // the plugin can run without it.
            copyNewReadMe();
        } catch (IOException e) {
            getLogger().severe(e.getMessage());
            getLogger().severe("Error saving default readme!");
        }
        // The config is copied only when absent so user edits are kept; without a config there is
        // nothing to run, hence the disable.
        if (!getConfigurationfile().exists()) {
            try {
                copyNewConfig();
            } catch (IOException e) {
                getLogger().severe(e.getMessage());
                getLogger().severe("Error saving default config!");
                disable();
                return;
            }
        }
        setConfig(YamlConfiguration.loadConfiguration(getConfigurationfile()));
        try {
            loadConfiguration();
        } catch (IOException e) {
            getLogger().severe(e.getMessage());
            getLogger().severe("Error loading configuration");
            disable();
            return;
        }
        try {
            // The settings come from loadConfiguration, so this must follow it. The interval
            // setting is in seconds and the double constructor turns it into milliseconds, so 2.5
            // becomes 2500. A missing interval or lastrun, or a value of the wrong type, throws
            // here and the catch disables the plugin.
            setRunnable(new CommandRunnable(this, (List<String>) getSettings().get("commands"), ((Number) getSettings().get("interval")).doubleValue(), getServer(), getServer().getConsoleSender()));
            // Restoring the persisted time keeps the schedule across restarts; left at 0, the
            // commands would run on the first tick.
            getRunnable().setLastrun(((Number) getSettings().get("lastrun")).longValue());
            setupCommand();
        } catch (Exception ex) {
            getLogger().severe(ex.getMessage());
            getLogger().severe("Error loading plugin, please report this @" + getDescription().getWebsite());
            disable();
        }
    }

    @Override
    public void onDisable() {
        setInstance(null);
        // runnable is still null when enable failed before creating it, and then there is no last
        // run to save.
        if (getRunnable() != null) {
            saveLastRun();
        }
    }

    /**
     * Used by each failure path of onEnable; disabling leads to onDisable, which clears the
     * instance.
     */
    public void disable() {
        getLogger().info("The plugin has been forced to disable!");
        getServer().getPluginManager().disablePlugin(this);
    }

    private InputStream getEntry(JarFile file, String s) throws IOException {
        return file.getInputStream(file.getEntry(s));
    }

    public void copyNewConfig() throws IOException {
        try (JarFile file = new JarFile(getFile()); InputStream stream = getEntry(file, "config.yml")) {
            Files.copy(stream, getConfigurationfile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void copyNewReadMe() throws IOException {
        try (JarFile file = new JarFile(getFile()); InputStream stream = getEntry(file, "README.txt")) {
            Files.copy(stream, getReadmefile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Merges path by path, covering both sections such as messages and leaves such as
     * messages.prefix. Paths that exist only in the user's file stay in the config but never reach
     * the settings. The config file is rewritten on every call, even when nothing was missing.
     */
    public void loadConfiguration() throws IOException {
        // Reads the in-memory config rather than the file, so edits made to the file on disk after
        // enable are not seen here.
        Set<String> entries = getConfig().getKeys(true);
        YamlConfiguration original;
        try (JarFile file = new JarFile(getFile()); InputStream stream = getEntry(file, "config.yml")) {
            original = YamlConfiguration.loadConfiguration(stream);
        }
        Set<String> originalentries = original.getKeys(true);
        // Keys missing from the user's config fall back to the bundled defaults
        for (String s : originalentries) {
            if (!entries.contains(s)) {
                // For a missing path, the bundled value goes into both the user's config and the
                // settings.
                getConfig().set(s, original.get(s));
                getSettings().put(s, original.get(s));
                getLogger().severe("Could not find '" + s + "' in the configuration");
            } else {
                getSettings().put(s, getConfig().get(s));
            }
        }
        getConfig().save(getConfigurationfile());
    }

    /**
     * Must run after loadConfiguration, because the CommandExecutorCommand constructor reads the
     * prefix message from the settings. Each sub-command gets a name, the permission node it needs
     * and its aliases; a non-null return value is sent back with the prefix, while null sends
     * nothing.
     */
    public void setupCommand() {
        setCommand(new CommandExecutorCommand(this));
        // <editor-fold defaultstate="collapsed" desc="Command set">
        getCommand().getCommandSet().addAll(Arrays.asList(
                new CommandExecutorSubCommand(getCommand(), "help", CommandExecutorCommand.HELP, "?", "h") {
            @Override
            public String onCommand(CommandSender sender, String[] args) {
                // Sends the help lines itself and returns null so no prefixed reply follows.
                sender.sendMessage(getCommand().getHelp());
                return null;
            }
        },
                new CommandExecutorSubCommand(getCommand(), "list", CommandExecutorCommand.LIST, "l", "listcommands") {
            @Override
            public String onCommand(CommandSender sender, String[] args) {
                String s = "Command List (Interval = " + getRunnable().getInterval() + " s ) :";
                // Numbering starts at 1 and follows list order, which is the number remove
                // expects.
                int i = 1;
                for (String command : getRunnable().getCommands()) {
                    s += "\n" + ChatColor.RESET + i + "] /" + command;
                    i++;
                }
                return s;
            }
        },
                new CommandExecutorSubCommand(getCommand(), "add", CommandExecutorCommand.ADD, "a", "addcommand") {
            @Override
            public String onCommand(CommandSender sender, String[] args) {
                if (args.length == 0) {
                    return "Usage: /cmde add <command>";
                }
                String s = "";
                // Rejoins the words with single spaces and leaves a trailing space, so add say
                // hello stores "say hello ".
                for (String arg : args) {
                    s += arg + " ";
                }
                // The list changes before saving, so if saving fails the new command still runs in
                // this session but is not on disk.
                getRunnable().getCommands().add(s);
                if (!saveRunnables()) {
                    sender.sendMessage(ChatColor.RED + "An internal error occurred while saving the configuration");
                }
                return "Successfully added the command /" + s;
            }
        },
                new CommandExecutorSubCommand(getCommand(), "remove", CommandExecutorCommand.REMOVE, "r", "removecommand") {
            @Override
            public String onCommand(CommandSender sender, String[] args) {
                if (args.length == 0) {
                    return "Usage: /cmde remove <commandnumber>";
                }
                int i;
                try {
                    i = Integer.parseInt(args[0]);
                } catch (NumberFormatException ex) {
                    return args[0] + " is not a valid number!";
                }
                if (i < 1) {
                    return "Command number must be above 0";
                }
                if (i > getRunnable().getCommands().size()) {
                    return "There is not a command with the number " + i;
                }
                // Shown numbers start at 1, so number 1 removes index 0; the checks above keep i
                // within 1 to size.
                String command = getRunnable().getCommands().remove(i - 1);
                if (!saveRunnables()) {
                    sender.sendMessage(ChatColor.RED + "An internal error occurred while saving the configuration");
                }
                return "Successfully removed the command " + i + "(/" + command + ")";
            }
        },
                new CommandExecutorSubCommand(getCommand(), "interval", CommandExecutorCommand.INTERVAL, "i", "int") {
            @Override
            public String onCommand(CommandSender sender, String[] args) {
                if (args.length == 0) {
                    return "Usage: /cmde interval <seconds>";
                }
                double d;
                try {
                    d = Double.parseDouble(args[0]);
                } catch (NumberFormatException ex) {
                    return args[0] + " is not a valid number!";
                }
                // Zero or negative values are rejected; fractions below a millisecond are
                // truncated by setInterval, so 0.0004 is stored as 0 ms.
                if (d <= 0) {
                    return "Interval must be above 0";
                }
                getRunnable().setInterval(d);
                if (!saveRunnables()) {
                    sender.sendMessage(ChatColor.RED + "An internal error occurred while saving the configuration");
                }
                return "The interval has been set to " + d + " s";
            }
        }));
        // </editor-fold>
        getCommand("commandexecutor").setExecutor(getCommand());
    }

    /**
     * Re-merges defaults through loadConfiguration, then writes the interval in seconds and the
     * commands. Returns false without writing if the file was deleted after enable, or when
     * loading or saving fails; callers then warn the sender but keep the in-memory change.
     */
    public boolean saveRunnables() {
        if (getConfigurationfile().exists()) {
            try {
                loadConfiguration();
            } catch (IOException e) {
                getLogger().severe(e.getMessage());
                getLogger().severe("Error loading configuration");
                return false;
            }
            getConfig().set("interval", getRunnable().getInterval());
            // toArray hands the config a new array, so later list changes reach the config only on
            // the next save.
            getConfig().set("commands", getRunnable().getCommands().toArray(new String[0]));
            try {
                getConfig().save(getConfigurationfile());
                return true;
            } catch (IOException e) {
                getLogger().severe(e.getMessage());
                getLogger().severe("Error saving configuration");
                return false;
            }
        }
        return false;
    }

    /**
     * Same pattern as saveRunnables for lastrun, an epoch time in milliseconds; called from
     * onDisable.
     */
    public boolean saveLastRun() {
        if (getConfigurationfile().exists()) {
            try {
                loadConfiguration();
            } catch (IOException e) {
                getLogger().severe(e.getMessage());
                getLogger().severe("Error loading configuration");
                return false;
            }
            getConfig().set("lastrun", getRunnable().getLastrun());
            try {
                getConfig().save(getConfigurationfile());
                return true;
            } catch (IOException e) {
                getLogger().severe(e.getMessage());
                getLogger().severe("Error saving configuration");
                return false;
            }
        }
        return false;
    }

    public String getPrefix() {
        return getMessage("prefix");
    }

    public String getMessage(String id) {
        // Looks up messages.<id> in the settings and turns & colour codes into Minecraft's
        // section-sign codes, so &c becomes red.
        return ChatColor.translateAlternateColorCodes('&', (String) getSettings().get("messages." + id));
    }

    public File getReadmefile() {
        return readmefile;
    }

    public File getConfigurationfile() {
        return configurationfile;
    }

    public CommandRunnable getRunnable() {
        return runnable;
    }

    protected void setRunnable(CommandRunnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Replaces JavaPlugin's own config with the one loaded in onEnable; it is null before that.
     */
    @Override
    public YamlConfiguration getConfig() {
        return configuration;
    }

    protected void setConfig(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public CommandExecutorCommand getCommand() {
        return command;
    }

    protected void setCommand(CommandExecutorCommand command) {
        this.command = command;
    }

}
