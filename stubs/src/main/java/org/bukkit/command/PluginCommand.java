package org.bukkit.command;

/**
 * 替身：代替 Paper 的 org.bukkit.command.PluginCommand（plugin.yml 中声明的命令）。
 */
public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        // Stores null as given, whereas Bukkit falls back to the owning plugin.
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
