package org.bukkit.command;

/**
 * 替身：代替 Paper 的 org.bukkit.command.CommandExecutor。
 */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
