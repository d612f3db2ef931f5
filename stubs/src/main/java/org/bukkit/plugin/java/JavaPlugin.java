// Stand-in for the Bukkit API: the base of a plug-in's main class, and the loader that constructs it from its jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    // What the loader hands to the constructor, so that subclasses' field initialisers can use it.
    private static final ThreadLocal<Object[]> LOADING = new ThreadLocal<>();
    private final Server server;
    private final File file;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private final List<PluginCommand> commands = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public JavaPlugin() {
        Object[] loading = LOADING.get();
        server = (Server) loading[0];
        file = (File) loading[1];
        description = (PluginDescriptionFile) loading[2];
        dataFolder = new File(file.getParentFile(), description.getName());
        // Named after the plug-in here; Bukkit's plug-in logger is named after the main class and
        // prefixes each message.
        logger = Logger.getLogger(description.getName());
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            // Each command starts without an executor; Bukkit's defaults to its owning plug-in.
            commands.add(new PluginCommand(entry.getKey(), aliases instanceof List ? (List<String>) aliases : aliases == null ? List.of() : List.of(aliases.toString())));
        }
    }

    public static JavaPlugin load(Server server, File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile jarFile = new JarFile(jar)) {
            description = new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
        }
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        LOADING.set(new Object[]{server, jar, description});
        try {
            return (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    protected File getFile() {
        return file;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public YamlConfiguration getConfig() {
        // Read from disk on every call, with no defaults; Bukkit caches it and adds the jar's
        // config.yml as defaults.
        return YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
    }

    /**
     * The plugin.yml command with this name or alias, or null.
     */
    public PluginCommand getCommand(String name) {
        for (PluginCommand command : commands) {
            if (command.getName().equalsIgnoreCase(name) || command.getAliases().stream().anyMatch(name::equalsIgnoreCase)) {
                return command;
            }
        }
        return null;
    }
}
