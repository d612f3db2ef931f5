/*
 * Routes the /cmde command to sub-command objects held in a set. The first argument picks a
 * sub-command by name or alias and falls back to help; the remaining arguments are passed on. The
 * sender's permission for that sub-command is checked, and any returned text is sent with the
 * plugin's message prefix. The help text is built once in the constructor.
 */
package me.ExtendObject.commandexecutor.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.ExtendObject.commandexecutor.CommandExecutorPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CommandExecutorCommand implements CommandExecutor {

    /**
     * Permission nodes checked by executeSubCommand before a sub-command runs.
     */
    public static final String HELP = "commandexecutor.help";
    public static final String LIST = "commandexecutor.list";
    public static final String ADD = "commandexecutor.add";
    public static final String REMOVE = "commandexecutor.remove";
    public static final String INTERVAL = "commandexecutor.interval";
    private final Set<CommandExecutorSubCommand> commandSet = new HashSet<>();
    private CommandExecutorPlugin plugin;
    private String[] help;

    public CommandExecutorCommand(CommandExecutorPlugin plugin, CommandExecutorSubCommand... commands) {
        for (CommandExecutorSubCommand command : commands) {
            getCommandSet().add(command);
        }
        setPlugin(plugin);
        // The prefix is read from the plugin's settings here, so settings must be loaded before
        // construction, and later prefix changes do not reach the help header.
        setHelp(new String[]{
            plugin.getPrefix() + "Help",
            "/cmde help: Gives CommandExecutor help",
            "/cmde list: Lists all CommandExecutor commands",
            "/cmde add <command>: Adds a CommandExecutor command",
            "/cmde remove <command>: Removes a CommandExecutor command",
            "/cmde interval <seconds>: Sets the command interval"
        });
    }

    private static boolean containsAlias(String[] aliases, String compare) {
        for (String s : aliases) {
            if (s.equalsIgnoreCase(compare)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
        CommandExecutorSubCommand command;
        // No arguments and an unknown first argument both show help; returning true keeps the
        // server from printing its own usage text.
        if (args.length == 0 || (command = getCommand(args[0])) == null) {
            command = getCommand("help");
        }
        executeSubCommand(command, sender, args);
        return true;
    }

    public void executeSubCommand(CommandExecutorSubCommand command, CommandSender sender, String[] args) {
        // Drop the sub-command name so the handler only sees its own arguments
        List<String> newarglist = new ArrayList<>();
        // For example, add say hi arrives as [add, say, hi] and the handler gets [say, hi]; with
        // no arguments there is nothing to drop.
        newarglist.addAll(Arrays.asList(args));
        if (newarglist.size() > 0) {
            newarglist.remove(0);
        }
        String[] newargs = newarglist.toArray(new String[0]);
        // Without the permission, the handler never runs and the no-permission message is sent
        // instead.
        String reply = sender.hasPermission(command.getPermission()) ? command.onCommand(sender, newargs) : getPlugin().getMessage("no-permission");
        if (reply != null) {
            sender.sendMessage(getPlugin().getPrefix() + reply);
        }
    }

    /**
     * Names match case-sensitively and aliases case-insensitively; the set has no order, so if two
     * sub-commands share a name or alias, either may be returned.
     */
    public CommandExecutorSubCommand getCommand(String s) {
        for (CommandExecutorSubCommand command : getCommandSet()) {
            if (command.getName().equals(s)) {
                return command;
            }
            if (containsAlias(command.getAliases(), s)) {
                return command;
            }
        }
        return null;
    }

    public Set<CommandExecutorSubCommand> getCommandSet() {
        return commandSet;
    }

    public CommandExecutorPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(CommandExecutorPlugin plugin) {
        this.plugin = plugin;
    }

    public String[] getHelp() {
        return help;
    }

    public void setHelp(String[] help) {
        this.help = help;
    }
}
