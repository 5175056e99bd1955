package org.bukkit.inventory;

/**
 * 替身：代替 Paper 的 org.bukkit.inventory.InventoryHolder。
 */
public interface InventoryHolder {

    Inventory getInventory();
}
