/*
 * Abstract base for one sub-command of a larger command: each instance holds its owning command,
 * its name, a permission node and any aliases, all fixed once built, and a subclass supplies the
 * behaviour in onCommand.
 */
package me.ExtendObject.commandexecutor.commands;

import org.bukkit.command.CommandSender;

public abstract class CommandExecutorSubCommand {

    private final CommandExecutorCommand command;
    private final String name;
    private final String permission;
    private final String[] aliases;

    public CommandExecutorSubCommand(CommandExecutorCommand command, String name, String permission, String... aliases) {
        this.command = command;
        this.name = name;
        this.permission = permission;
        // With no aliases passed, the varargs give an empty array, not null.
        this.aliases = aliases;
    }

    /**
     * Runs with the arguments after the sub-command's name. The returned reply is sent after the
     * prefix; null sends nothing.
     */
    public abstract String onCommand(CommandSender sender, String[] args);

    public CommandExecutorCommand getCommand() {
        return command;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public String[] getAliases() {
        return aliases;
    }
}
