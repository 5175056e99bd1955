package org.bukkit.event;

/**
 * 替身：代替 Paper 的 org.bukkit.event.Listener。
 */
public interface Listener {
}
