package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * 替身：代替 Paper 的 org.bukkit.scheduler.BukkitScheduler。
 * runTask() 的任务在下一刻执行：替身服务端每执行完一行动作算一刻。
 */
public class BukkitScheduler {

    private final List<Runnable> tasks = new ArrayList<>();

    /**
     * Returns nothing, unlike Bukkit, which returns a BukkitTask.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    /** 执行到期的任务；其间新加的任务留到下一刻 */
    public void tick() {
        List<Runnable> due = new ArrayList<>(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
    }
}
