package org.bukkit;

/**
 * 替身：代替 Paper 的 org.bukkit.Location（替身世界里没有坐标）。
 */
public class Location {
}
