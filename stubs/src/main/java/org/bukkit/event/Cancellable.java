package org.bukkit.event;

/**
 * 替身：代替 Paper 的 org.bukkit.event.Cancellable。
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
