package org.bukkit.inventory;

import java.io.Serializable;

import org.bukkit.Material;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 替身：代替 Paper 的 org.bukkit.inventory.ItemStack（含 Paper 的 isEmpty()）。
 * 以普通 Java 序列化写入 BukkitObjectOutputStream。
 */
public class ItemStack implements Serializable, Cloneable {

    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return type == Material.AIR || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** 返回物品元数据的副本，修改后需 setItemMeta */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        // AIR also gets a fresh meta here, where Bukkit returns null.
        return type == Material.ENCHANTED_BOOK ? new EnchantmentStorageMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        // Always true; Bukkit returns false when the meta cannot apply to this material.
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public String toString() {
        return type.name().toLowerCase() + " x" + amount + (meta == null ? "" : meta.toString());
    }
}
