package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/**
 * 替身：代替 Paper 的 org.bukkit.enchantments.Enchantment，
 * 含 ItemPricingManager 稀有度规则提到的附魔与一个普通附魔。
 */
public enum Enchantment {
    /**
     * Only six constants here, unlike Bukkit's full set.
     */
    MENDING, SOUL_SPEED, SHARPNESS, PROTECTION, SWIFT_SNEAK, UNBREAKING;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase());
    }
}
