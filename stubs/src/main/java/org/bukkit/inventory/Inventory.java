package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

/**
 * 替身：代替 Paper 的 org.bukkit.inventory.Inventory（箱子界面或玩家背包的格子）。
 */
public class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component getTitle() {
        return title;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setItem(int index, ItemStack item) {
        contents[index] = item;
    }

    public void clear() {
        Arrays.fill(contents, null);
    }

    /** 把物品放入空格子，返回放不下的物品（按参数下标） */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Each item takes a whole empty slot and never merges into a partial stack or splits
            // by max stack size as Bukkit does.
            int slot = 0;
            while (slot < contents.length && contents[slot] != null && !contents[slot].isEmpty()) slot++;
            if (slot < contents.length) {
                contents[slot] = items[i];
            } else {
                leftover.put(i, items[i]);
            }
        }
        return leftover;
    }
}
