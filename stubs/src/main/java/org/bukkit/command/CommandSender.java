package org.bukkit.command;

/**
 * 替身：代替 Paper 的 org.bukkit.command.CommandSender。
 */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
