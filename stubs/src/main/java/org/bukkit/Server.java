// Stand-in for the Bukkit server: loads the jars in a plugins folder, enables them, and dispatches console
// command lines read from standard input until "stop" or the end of input, all on its main thread.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Server server = new Server();
        server.start(new File(args.length > 0 ? args[0] : "plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                String command = line;
                server.getScheduler().runOnMainThread(() -> server.dispatchCommand(server.getConsoleSender(), command));
            }
        }
        server.stop();
    }

    public void start(File pluginFolder) {
        pluginFolder.mkdirs();
        getPluginManager().loadPlugins(this, pluginFolder);
        getScheduler().runOnMainThread(() -> {
            for (JavaPlugin plugin : getPluginManager().getPlugins()) {
                getPluginManager().enablePlugin(plugin);
            }
        });
    }

    public void stop() {
        getScheduler().runOnMainThread(() -> {
            for (JavaPlugin plugin : getPluginManager().getPlugins()) {
                getPluginManager().disablePlugin(plugin);
            }
        });
        getScheduler().shutdown();
    }

    /**
     * Runs a plug-in's command, or prints the line, since there is no game to run it. True when a plug-in ran it.
     * Like a real server, it refuses to run off the main thread.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!getScheduler().isMainThread()) {
            throw new IllegalStateException("Command dispatched off the main thread: " + commandLine);
        }
        String[] words = commandLine.trim().split("\\s+");
        for (JavaPlugin plugin : getPluginManager().getPlugins()) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null && command.getExecutor() != null && getPluginManager().isPluginEnabled(plugin)) {
                return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        System.out.println("Dispatched: " + commandLine.trim());
        return false;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }
}
