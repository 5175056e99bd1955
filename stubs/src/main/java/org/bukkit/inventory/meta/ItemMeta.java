package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/**
 * 替身：代替 Paper 的 org.bukkit.inventory.meta.ItemMeta（名称、描述与附魔）。
 */
public class ItemMeta implements Serializable, Cloneable {

    private String displayName;
    private List<String> lore;
    private HashMap<Enchantment, Integer> enchants = new HashMap<>();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public void setLore(List<String> lore) {
        this.lore = List.copyOf(lore);
    }

    public Map<Enchantment, Integer> getEnchants() {
        // Returns the live map; Bukkit returns an unmodifiable copy.
        return enchants;
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Any level is accepted regardless of the flag; replacing a level gives false, unlike
        // Bukkit.
        return enchants.put(enchantment, level) == null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = (HashMap<Enchantment, Integer>) enchants.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** 替身服务端打印物品时用：去掉颜色代码的名称、描述与附魔 */
    @Override
    public String toString() {
        return (displayName == null ? "" : " \"" + displayName.replaceAll("§.", "") + "\"")
                + (lore == null ? "" : " " + String.join(" | ", lore).replaceAll("§.", ""))
                + (enchants.isEmpty() ? "" : " " + enchants);
    }
}
