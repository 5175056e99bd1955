package org.bukkit;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * 替身：代替 Paper 的 org.bukkit.Server。
 * 持有插件管理器、服务管理器、调度器、插件命令与默认权限，把命令交给插件设置的执行器，
 * 并把玩家看到的内容打印到输出流。
 */
public class Server {

    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World(this, "world");
    protected final Map<String, PluginCommand> commands = new HashMap<>();
    /** plugin.yml 中 default: true 的权限 */
    protected final Set<String> defaultPermissions = new HashSet<>();

    public Server(PrintStream out) {
        this.out = out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /**
     * Accepts any size, whereas Bukkit rejects sizes that are not a multiple of 9 from 9 to 54.
     */
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventory(owner, size, title);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        // Calls the executor directly: there is no plugin.yml permission check and no usage
        // message when it returns false, unlike Bukkit's PluginCommand.
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public World getWorld() {
        return world;
    }

    public boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    /** 打印一行玩家或控制台看到的内容 */
    public void print(String line) {
        out.println(line);
    }
}
