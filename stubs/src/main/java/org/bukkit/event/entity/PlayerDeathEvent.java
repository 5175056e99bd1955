package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * 替身：代替 Paper 的 org.bukkit.event.entity.PlayerDeathEvent（含 Paper 的 getPlayer()）。
 * 事件之后留在 getDrops() 中的物品掉落在地上；取消时玩家不死亡，keepInventory 时背包保留。
 */
public class PlayerDeathEvent implements Cancellable {

    private final Player player;
    private final List<ItemStack> drops;
    private boolean keepInventory;
    private boolean cancelled;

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

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
