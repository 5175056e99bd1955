package org.bukkit;

/**
 * 替身：代替 Paper 的 org.bukkit.NamespacedKey。
 */
public final class NamespacedKey {

    private final String key;

    private NamespacedKey(String key) {
        this.key = key;
    }

    /**
     * Skips key validation and stores no namespace.
     */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(key);
    }

    public String getKey() {
        return key;
    }
}
