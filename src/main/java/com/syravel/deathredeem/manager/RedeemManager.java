/*
 * Keeps each player's death records in memory and writes each record to its own YAML file in the
 * configured storage folder. createDeathRecord adds a record to two concurrent maps: one keyed by
 * player UUID holding newest-first lists, and one keyed by record ID. It then trims the player's
 * list to the configured maximum and writes the new file. markRedeemed and checkExpiredRecords
 * change flags and rewrite the affected file, while loadAllData rebuilds both maps from the
 * folder, so it must run before stored records can be looked up. Items are stored as a
 * GZIP-compressed, Base64-encoded Bukkit object stream, and inventory helpers return a record's
 * items to a player.
 */
package com.syravel.deathredeem.manager;

import com.syravel.deathredeem.DeathRedeem;
import com.syravel.deathredeem.config.ConfigManager;
import com.syravel.deathredeem.model.DeathRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * 赎回管理器
 * 管理死亡记录的创建、查询、赎回和过期清理
 */
public class RedeemManager {

    private final DeathRedeem plugin;
    private final ConfigManager configManager;
    /**
     * The lists here are plain ArrayLists ordered newest first, and they hold the same DeathRecord
     * objects as recordsById, so a flag set through either map is seen by both.
     */
    private final Map<UUID, List<DeathRecord>> playerRecords;  // 玩家UUID -> 死亡记录列表
    private final Map<String, DeathRecord> recordsById;         // 记录ID -> 死亡记录
    private final File dataFolder;

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    public RedeemManager(DeathRedeem plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.playerRecords = new ConcurrentHashMap<>();
        this.recordsById = new ConcurrentHashMap<>();

        // The config manager is used right away, so it must already exist; a trailing slash is
        // stripped from the storage path, so "records/" becomes "records".
        this.dataFolder = new File(plugin.getDataFolder(),
                configManager.getStorageFile().replaceAll("/$", ""));
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }

    /**
     * 创建死亡记录
     *
     * @param playerUuid 玩家UUID
     * @param playerName 玩家名称
     * @param items      丢失的物品列表
     * @param world      死亡世界
     * @return 记录ID
     */
    public String createDeathRecord(UUID playerUuid, String playerName, List<ItemStack> items, String world) {
        // The ID is the first eight characters of a random UUID, so "3f2a9c1e-…" yields
        // "3f2a9c1e".
        String id = UUID.randomUUID().toString().substring(0, 8);
        DeathRecord record = new DeathRecord(id, playerUuid, playerName,
                System.currentTimeMillis(), items, world);

        List<DeathRecord> records = playerRecords.computeIfAbsent(playerUuid,
                k -> new ArrayList<>());
        // Inserting at index 0 keeps the list newest first, the same order loadAllData produces by
        // sorting.
        records.add(0, record); // 最新的放在列表最前面
        recordsById.put(id, record);

        // 检查最大记录数
        int maxRecords = configManager.getMaxDeathRecords();
        // A limit of zero or less disables trimming; with a limit of 5 and six records after the
        // insert, subList(5, 6) holds the single oldest record, which is dropped from both maps
        // and deleted from disk.
        if (maxRecords > 0 && records.size() > maxRecords) {
            // The copy is needed because removing from records while iterating a live subList view
            // of it would invalidate that view.
            List<DeathRecord> toRemove = new ArrayList<>(
                    records.subList(maxRecords, records.size()));
            for (DeathRecord rec : toRemove) {
                // remove matches through DeathRecord.equals, which compares IDs only.
                records.remove(rec);
                recordsById.remove(rec.getId());
                File recordFile = getRecordFile(rec);
                if (recordFile.exists()) {
                    recordFile.delete();
                }
            }
        }

        // 保存到磁盘
        saveRecord(record);
        return id;
    }

    /**
     * 获取玩家的死亡记录列表
     */
    public List<DeathRecord> getPlayerRecords(UUID playerUuid) {
        // This returns the live stored list, not a copy, so changes made by callers alter the
        // manager's state; an unknown player gets an immutable empty list.
        return playerRecords.getOrDefault(playerUuid, Collections.emptyList());
    }

    /**
     * 根据ID获取死亡记录
     */
    public DeathRecord getRecordById(String id) {
        return recordsById.get(id);
    }

    /**
     * 标记死亡记录为已赎回
     */
    public boolean markRedeemed(String recordId) {
        // Only the flag changes here; the record's items are left as they are, and the flag is
        // written to disk at once.
        DeathRecord record = recordsById.get(recordId);
        if (record == null) return false;

        record.setRedeemed(true);
        saveRecord(record);
        return true;
    }

    /**
     * 检查记录是否过期
     */
    public void checkExpiredRecords() {
        int timeLimit = configManager.getRedeemTimeLimitHours();
        // A negative limit disables expiry; a limit of zero expires every unredeemed record on the
        // next pass.
        if (timeLimit < 0) return; // 无时间限制

        long now = System.currentTimeMillis();
        // For example, 24 hours gives 24 × 3600 × 1000 = 86,400,000 ms; casting to long first
        // keeps limits above about 596 hours from overflowing int.
        long maxAge = (long) timeLimit * 3600 * 1000; // 转换为毫秒

        for (List<DeathRecord> records : playerRecords.values()) {
            for (DeathRecord record : records) {
                // Records that are already redeemed or expired are skipped, so a file is rewritten
                // only when its flag actually changes.
                if (!record.isExpired() && !record.isRedeemed()) {
                    if (now - record.getDeathTime() > maxAge) {
                        record.setExpired(true);
                        saveRecord(record);
                    }
                }
            }
        }
    }

    /**
     * 检查并标记已过期的记录
     */
    public void cleanExpiredRecords() {
        // Records are only flagged here; no record or file is removed.
        checkExpiredRecords();
    }

    /**
     * 尝试将物品给予玩家
     * @return 未放入背包而掉落在地上的物品数量
     */
    public int giveItemsToPlayer(Player player, DeathRecord record) {
        int dropped = 0;
        for (ItemStack item : record.getItems()) {
            // Null and empty stacks take no slot and are skipped.
            if (item == null || item.isEmpty()) continue;

            // 尝试添加到背包
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
            // addItem receives a clone so the record's stored stack is not handed to the
            // inventory; the returned map holds whatever did not fit.
            for (ItemStack left : leftover.values()) {
                if (left != null && !left.isEmpty()) {
                    // 背包满了，掉落在地上
                    player.getWorld().dropItemNaturally(player.getLocation(), left);
                    // This counts item units, not stacks: 64 arrows with room for only 40 adds 24.
                    dropped += left.getAmount();
                }
            }
        }
        return dropped;
    }

    /**
     * 计算玩家剩余背包空间
     */
    public int getAvailableSlots(Player player) {
        int empty = 0;
        // Storage contents cover the main inventory only, leaving out armor and off-hand slots.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.isEmpty()) {
                empty++;
            }
        }
        return empty;
    }

    /**
     * 估算需要多少背包空间来放置死亡记录中的物品
     */
    public int estimateSlotsNeeded(DeathRecord record) {
        // One slot is counted per non-empty stack, ignoring stacks that could merge into partly
        // filled slots, so the result may be higher than needed.
        int slots = 0;
        for (ItemStack item : record.getItems()) {
            if (item != null && !item.isEmpty()) {
                slots++;
            }
        }
        return slots;
    }

    // ========== 数据持久化 ==========

    /**
     * 保存单条死亡记录到文件
     */
    public void saveRecord(DeathRecord record) {
        // The whole file is overwritten on each save.
        File file = getRecordFile(record);
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.set("id", record.getId());
            config.set("player-uuid", record.getPlayerUuid().toString());
            config.set("player-name", record.getPlayerName());
            config.set("death-time", record.getDeathTime());
            config.set("death-world", record.getDeathWorld());
            config.set("redeemed", record.isRedeemed());
            config.set("expired", record.isExpired());

            // 序列化物品
            String serializedItems = serializeItems(record.getItems());
            // If serialization failed, this is the empty string, which deserializeItems reads back
            // as an empty list.
            config.set("items", serializedItems);

            config.save(file);
        } catch (IOException e) {
            // A failed save is only logged; the in-memory record is unchanged.
            plugin.getLogger().log(Level.SEVERE, "Failed to save death record: " + record.getId(), e);
        }
    }

    /**
     * 从文件加载死亡记录
     */
    private DeathRecord loadRecord(File file) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            String id = config.getString("id");
            // A missing or malformed UUID throws here; the catch below then skips the file.
            UUID uuid = UUID.fromString(config.getString("player-uuid"));
            String playerName = config.getString("player-name");
            long deathTime = config.getLong("death-time");
            // Only the world has an explicit default; other missing keys fall back to null, 0 or
            // false.
            String world = config.getString("death-world", "unknown");
            boolean redeemed = config.getBoolean("redeemed");
            boolean expired = config.getBoolean("expired");

            // 反序列化物品
            List<ItemStack> items = deserializeItems(config.getString("items"));

            DeathRecord record = new DeathRecord(id, uuid, playerName, deathTime, items, world);
            // The flags are restored after construction because the constructor always sets them
            // to false.
            record.setRedeemed(redeemed);
            record.setExpired(expired);
            return record;
        } catch (Exception e) {
            // Any failure, including one thrown by deserializeItems, skips this record and leaves
            // its file on disk.
            plugin.getLogger().log(Level.WARNING, "Failed to load record file: " + file.getName(), e);
            return null;
        }
    }

    /**
     * 从磁盘加载所有数据
     */
    public void loadAllData() {
        // Both maps are cleared first, so after a reload only records backed by a readable file
        // remain.
        playerRecords.clear();
        recordsById.clear();

        // listFiles returns null if the folder is missing or cannot be read.
        File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null || files.length == 0) {
            plugin.getLogger().info("No death record data found.");
            return;
        }

        int loaded = 0;
        for (File file : files) {
            DeathRecord record = loadRecord(file);
            if (record != null) {
                // If two files share an ID, the later one replaces the earlier one in recordsById,
                // but both stay in the player's list.
                recordsById.put(record.getId(), record);
                playerRecords.computeIfAbsent(record.getPlayerUuid(),
                        k -> new ArrayList<>()).add(record);
                loaded++;
            }
        }

        // 按死亡时间降序排列
        for (List<DeathRecord> records : playerRecords.values()) {
            // Sorting by descending death time restores the newest-first order that
            // createDeathRecord maintains.
            records.sort((a, b) -> Long.compare(b.getDeathTime(), a.getDeathTime()));
        }

        plugin.getLogger().info("Loaded " + loaded + " death records.");
    }

    /**
     * 保存所有数据到磁盘
     */
    public void saveAllData() {
        // Every record in recordsById is written, including changes made directly on a
        // DeathRecord, such as clearItems, that were never saved.
        for (DeathRecord record : recordsById.values()) {
            saveRecord(record);
        }
        plugin.getLogger().info("All death records saved.");
    }

    /**
     * 获取记录文件
     */
    private File getRecordFile(DeathRecord record) {
        // Names have the form playerUuid_id.yml; the trimming in createDeathRecord deletes files
        // through this same path.
        return new File(dataFolder, record.getPlayerUuid().toString() + "_" + record.getId() + ".yml");
    }

    /**
     * 序列化物品列表为Base64字符串
     */
    private String serializeItems(List<ItemStack> items) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzout = new GZIPOutputStream(baos);
            BukkitObjectOutputStream out = new BukkitObjectOutputStream(gzout);

            // The count goes first so the reader knows how many objects follow; null entries are
            // written as nulls and read back as nulls.
            out.writeInt(items.size());
            for (ItemStack item : items) {
                out.writeObject(item);
            }

            // Closing flushes the object stream into the GZIP stream and writes the GZIP trailer,
            // so toByteArray must come after the closes.
            out.close();
            gzout.close();
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to serialize items", e);
            return "";
        }
    }

    /**
     * 从Base64字符串反序列化物品列表；数据无法读取时抛出异常，该记录不被加载，文件保持原样
     */
    private List<ItemStack> deserializeItems(String data) {
        List<ItemStack> items = new ArrayList<>();
        // Null or empty data yields an empty list instead of an error.
        if (data == null || data.isEmpty()) return items;

        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            GZIPInputStream gzin = new GZIPInputStream(bais);
            BukkitObjectInputStream in = new BukkitObjectInputStream(gzin);

            // This reads exactly as many objects as serializeItems wrote after the count.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                items.add((ItemStack) in.readObject());
            }

            in.close();
            gzin.close();
        } catch (Exception e) {
            // Rethrowing as an unchecked exception lets loadRecord's catch skip this record.
            throw new IllegalStateException("Failed to deserialize items", e);
        }
        return items;
    }

    /**
     * 格式化时间戳
     */
    public static String formatDate(long timestamp) {
        // The timestamp is formatted in the server's default time zone; 0 gives "1970-01-01
        // 00:00:00" under UTC.
        return DATE_FORMATTER.format(Instant.ofEpochMilli(timestamp));
    }
}
