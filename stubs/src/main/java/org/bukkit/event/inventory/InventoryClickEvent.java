package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

/**
 * 替身：代替 Paper 的 org.bukkit.event.inventory.InventoryClickEvent。
 */
public class InventoryClickEvent {

    /**
     * Unlike Bukkit's, not Cancellable here.
     */
    private final Inventory inventory;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(Inventory inventory, int rawSlot) {
        this.inventory = inventory;
        this.rawSlot = rawSlot;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
