package org.bukkit.inventory.meta;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/**
 * 替身：代替 Paper 的 org.bukkit.inventory.meta.EnchantmentStorageMeta（附魔书存储的附魔）。
 */
public class EnchantmentStorageMeta extends ItemMeta {

    private HashMap<Enchantment, Integer> stored = new HashMap<>();

    public Map<Enchantment, Integer> getStoredEnchants() {
        return stored;
    }

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Level limits are never checked, and replacing a level gives false, where Bukkit gives
        // true.
        return stored.put(enchantment, level) == null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = (HashMap<Enchantment, Integer>) stored.clone();
        return copy;
    }

    @Override
    public String toString() {
        return super.toString() + " stored" + stored;
    }
}
