/*
 * Copies config.yml values from the plugin's in-memory configuration into fields, once at
 * construction and again on each reload, and the getters return those cached values. The pricing
 * mode is parsed case-insensitively and falls back to DYNAMIC with a warning when invalid. Each
 * section is read only when present, so a missing section leaves its fields at their previous
 * values, or at Java defaults (0, false, null) on the first load. Callers must refresh the plugin
 * configuration before reload, since only the in-memory copy is read.
 */
package com.syravel.deathredeem.config;

import com.syravel.deathredeem.DeathRedeem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * 配置管理器
 * <p>
 * 管理 config.yml 配置文件的读取和访问。
 * 统一了动态定价和固定定价的配置读取，提供类型安全的Getter方法。
 */
public class ConfigManager {

    private final DeathRedeem plugin;

    // 定价模式
    private PricingMode pricingMode;

    // 动态定价配置
    private double basePrice;
    /**
     * Keys are lowercased on load, for example DIAMOND_SWORD is stored as diamond_sword, so
     * lookups must use lowercase names.
     */
    private Map<String, Double> itemMultipliers;
    private double enchantmentPricePerLevel;
    private double netheriteBonusPercent;
    private int bulkDiscountThreshold;
    private double bulkDiscountPercent;
    private double minPrice;
    private double maxPrice;

    // 固定定价配置
    private double fixedPrice;

    // 通用设置
    private int redeemTimeLimitHours;
    private int maxDeathRecords;

    // 经济设置
    private boolean economyEnabled;
    private String currencyName;
    private String currencyNamePlural;

    // 存储设置
    private String storageType;
    private String storageFile;

    // GUI设置
    private String guiTitle;
    /**
     * Kept between 1 and 6 by reload, matching a chest inventory of at most six rows of nine
     * slots.
     */
    private int guiRows;

    // 价值物品列表
    private List<String> valuableItems;

    /**
     * 定价模式枚举
     */
    public enum PricingMode {
        /**
         * DYNAMIC is also the fallback for a missing or unrecognised pricing-mode.
         */
        DYNAMIC,
        FIXED
    }

    public ConfigManager(DeathRedeem plugin) {
        this.plugin = plugin;
        // Loading in the constructor means every getter is usable as soon as the object exists.
        reload();
    }

    /**
     * 重载配置文件
     */
    public void reload() {
        FileConfiguration config = plugin.getConfig();

        // 定价模式
        String modeStr = config.getString("pricing-mode", "dynamic");
        try {
            // Uppercasing makes "fixed" and "Fixed" both map to FIXED, while an unknown value such
            // as "static" throws IllegalArgumentException and lands in the catch below.
            this.pricingMode = PricingMode.valueOf(modeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            this.pricingMode = PricingMode.DYNAMIC;
            plugin.getLogger().warning("Invalid pricing-mode: " + modeStr + ", using DYNAMIC");
        }

        // 动态定价
        ConfigurationSection dynamic = config.getConfigurationSection("dynamic-pricing");
        // Without this section every dynamic-pricing field keeps its old value, including
        // itemMultipliers and valuableItems, which stay null on the first load.
        if (dynamic != null) {
            this.basePrice = dynamic.getDouble("base-price", 100.0);

            // A fresh map on each reload drops multipliers that were removed from the file.
            this.itemMultipliers = new HashMap<>();
            ConfigurationSection multipliersSection = dynamic.getConfigurationSection("item-multipliers");
            if (multipliersSection != null) {
                for (String key : multipliersSection.getKeys(false)) {
                    itemMultipliers.put(key.toLowerCase(), multipliersSection.getDouble(key));
                }
            }

            this.enchantmentPricePerLevel = dynamic.getDouble("enchantment-price-per-level", 30.0);
            this.netheriteBonusPercent = dynamic.getDouble("netherite-bonus-percent", 50.0);
            this.bulkDiscountThreshold = dynamic.getInt("bulk-discount-threshold", 10);
            this.bulkDiscountPercent = dynamic.getDouble("bulk-discount-percent", 10.0);
            this.minPrice = dynamic.getDouble("min-price", 1.0);
            this.maxPrice = dynamic.getDouble("max-price", -1);

            this.valuableItems = dynamic.getStringList("valuable-items");
            // An empty list is stored as null, so callers of getValuableItems must test for null
            // rather than emptiness.
            if (this.valuableItems.isEmpty()) {
                this.valuableItems = null;
            }
        }

        // 固定定价
        ConfigurationSection fixed = config.getConfigurationSection("fixed-pricing");
        // The 500.0 default applies only when the section exists but lacks "price"; a missing
        // section keeps the previous fixedPrice, 0 on the first load.
        if (fixed != null) {
            this.fixedPrice = fixed.getDouble("price", 500.0);
        }

        // 通用设置
        this.redeemTimeLimitHours = config.getInt("redeem-time-limit-hours", 24);
        this.maxDeathRecords = config.getInt("max-death-records", 10);

        // 经济设置
        ConfigurationSection economy = config.getConfigurationSection("economy");
        // Without an economy section economyEnabled stays false on the first load, so
        // RedeemCommand charges nothing for redemptions.
        if (economy != null) {
            this.economyEnabled = economy.getBoolean("enabled", true);
            this.currencyName = economy.getString("currency-name", "金币");
            this.currencyNamePlural = economy.getString("currency-name-plural", "Coins");
        }

        // 存储设置
        ConfigurationSection storage = config.getConfigurationSection("storage");
        if (storage != null) {
            this.storageType = storage.getString("type", "json");
            this.storageFile = storage.getString("file", "data/");
        }

        // GUI设置
        ConfigurationSection gui = config.getConfigurationSection("gui");
        if (gui != null) {
            this.guiTitle = gui.getString("title", "&8&l死亡物品赎回 / Death Redeem");
            this.guiRows = gui.getInt("rows", 4);
            // Out-of-range values are clamped, for example 0 becomes 1 and 8 becomes 6.
            if (guiRows < 1) guiRows = 1;
            if (guiRows > 6) guiRows = 6;
        }
    }

    // ==================== Getters ====================

    public PricingMode getPricingMode() {
        return pricingMode;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public Map<String, Double> getItemMultipliers() {
        // Returns the internal map itself, so changes made by a caller alter the live settings
        // until the next reload replaces the map.
        return itemMultipliers;
    }

    public double getEnchantmentPricePerLevel() {
        return enchantmentPricePerLevel;
    }

    public double getNetheriteBonusPercent() {
        return netheriteBonusPercent;
    }

    public int getBulkDiscountThreshold() {
        return bulkDiscountThreshold;
    }

    public double getBulkDiscountPercent() {
        return bulkDiscountPercent;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public double getMaxPrice() {
        return maxPrice;
    }

    public double getFixedPrice() {
        return fixedPrice;
    }

    public int getRedeemTimeLimitHours() {
        return redeemTimeLimitHours;
    }

    public int getMaxDeathRecords() {
        return maxDeathRecords;
    }

    public boolean isEconomyEnabled() {
        return economyEnabled;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getCurrencyNamePlural() {
        return currencyNamePlural;
    }

    public String getStorageType() {
        return storageType;
    }

    public String getStorageFile() {
        return storageFile;
    }

    public String getGuiTitle() {
        return guiTitle;
    }

    public int getGuiRows() {
        return guiRows;
    }

    public List<String> getValuableItems() {
        // Null either when the configured list is empty or when the dynamic-pricing section was
        // absent on the first load.
        return valuableItems;
    }
}
