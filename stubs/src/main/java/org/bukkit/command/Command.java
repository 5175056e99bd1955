package org.bukkit.command;

/**
 * 替身：代替 Paper 的 org.bukkit.command.Command（插件只把它当作参数接收）。
 */
public class Command {
}
