// Stand-in for the Bukkit API: loads, enables and disables the stand-in server's plug-ins.
package org.bukkit.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<JavaPlugin> enabled = new HashSet<>();

    public void loadPlugins(Server server, File folder) {
        // Jars load in listing order; Bukkit orders them by declared dependencies.
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                JavaPlugin plugin = JavaPlugin.load(server, jar);
                plugins.add(plugin);
                plugin.onLoad();
            } catch (Exception e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public boolean isPluginEnabled(JavaPlugin plugin) {
        return enabled.contains(plugin);
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (enabled.add(plugin)) {
            try {
                plugin.onEnable();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getDescription().getName(), t);
            }
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin)) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getDescription().getName(), t);
            }
            // Bukkit's disable also unregisters the plug-in's listeners and services; here only
            // its tasks are cancelled.
            plugin.getServer().getScheduler().cancelTasks(plugin);
        }
    }
}
