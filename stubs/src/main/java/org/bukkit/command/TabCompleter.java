package org.bukkit.command;

import java.util.List;

/**
 * 替身：代替 Paper 的 org.bukkit.command.TabCompleter。
 */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
