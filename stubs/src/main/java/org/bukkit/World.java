package org.bukkit;

import org.bukkit.inventory.ItemStack;

/**
 * 替身：代替 Paper 的 org.bukkit.World。掉落的物品打印出来。
 */
public class World {

    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Prints the item instead of spawning an item entity.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("<drop> " + item);
    }
}
