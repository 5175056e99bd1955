package org.bukkit.inventory;

/**
 * 替身：代替 Paper 的 org.bukkit.inventory.PlayerInventory，只有 36 个存储格。
 */
public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 36, null);
    }

    public ItemStack[] getStorageContents() {
        return getContents();
    }
}
