/*
 * Holds one death's owner, timestamp, world and lost item stacks, plus redeemed and expired flags
 * that always start false. Record identity is the ID alone, so equals and hashCode ignore every
 * other field.
 */
package com.syravel.deathredeem.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * 死亡记录数据模型
 * 存储玩家死亡时的物品信息和元数据
 */
public class DeathRecord {

    private final String id;                // 记录唯一ID
    private final UUID playerUuid;          // 玩家UUID
    private final String playerName;        // 玩家名称
    private final long deathTime;           // 死亡时间戳(毫秒)
    /**
     * getItems and clearItems work on this same list, so changes made through them alter the
     * record itself.
     */
    private final List<ItemStack> items;    // 物品列表
    private final String deathWorld;        // 死亡世界名
    private boolean redeemed;               // 是否已赎回
    private boolean expired;                // 是否已过期

    public DeathRecord(String id, UUID playerUuid, String playerName,
                       long deathTime, List<ItemStack> items, String deathWorld) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.deathTime = deathTime;
        // Copying stops later changes to the caller's list from reaching the record, but the
        // ItemStack objects themselves are shared; a null list throws here.
        this.items = new ArrayList<>(items);
        this.deathWorld = deathWorld;
        this.redeemed = false;
        this.expired = false;
    }

    public String getId() { return id; }
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public long getDeathTime() { return deathTime; }
    public List<ItemStack> getItems() { return items; }
    public String getDeathWorld() { return deathWorld; }
    public boolean isRedeemed() { return redeemed; }
    public boolean isExpired() { return expired; }

    public void setRedeemed(boolean redeemed) { this.redeemed = redeemed; }
    public void setExpired(boolean expired) { this.expired = expired; }

    /**
     * 获取物品条目数量
     */
    public int getItemCount() {
        // Null entries are counted too, unlike in getTotalItemAmount.
        return items.size();
    }

    /**
     * 获取物品堆叠总数
     */
    public int getTotalItemAmount() {
        // Null entries are skipped: 64 dirt, null and 3 pearls sum to 67, while getItemCount gives
        // 3.
        return items.stream()
                .filter(Objects::nonNull)
                .mapToInt(ItemStack::getAmount)
                .sum();
    }

    /**
     * 清空物品列表并标记为已赎回
     */
    public void clearItems() {
        // This changes the record in memory only; nothing reaches disk until the manager saves it.
        this.items.clear();
        this.redeemed = true;
    }

    /**
     * 是否还有物品
     */
    public boolean hasItems() {
        // Any non-null entry counts, even an empty stack.
        return items.stream().anyMatch(Objects::nonNull);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeathRecord that = (DeathRecord) o;
        // Two records with the same ID are equal, whatever their flags or items.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
