package org.bukkit.event;

/**
 * 替身：代替 Paper 的 org.bukkit.event.EventPriority，按声明顺序调用。
 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
