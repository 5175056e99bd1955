package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 替身：代替 Paper 的 org.bukkit.event.entity.PlayerDeathEvent（含 Paper 的 getPlayer()）。
 * 事件之后留在 getDrops() 中的物品掉落在地上。
 */
public class PlayerDeathEvent {

    private final Player player;
    private final List<ItemStack> drops;

    public PlayerDeathEvent(Player player, List<ItemStack> drops) {
        this.player = player;
        this.drops = drops;
    }

    public Player getPlayer() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }
}
