/*
 * Prices the items a player lost on death and decides which of them count as valuable.
 * calculatePrice returns the configured fixed price or, in dynamic mode, sums valuable stacks from
 * a base price, a per-material multiplier, rarity-weighted enchantment levels and a netherite
 * surcharge. It then applies a bulk discount, min/max clamps and rounding to cents. isValuable
 * first tests a set of material names, rebuilt from built-in defaults plus config entries at
 * construction and on reload. It then applies rules for enchanted gear, netherite, metal-tier
 * armour and tools, and named player heads.
 */
package com.syravel.deathredeem.manager;

import com.syravel.deathredeem.DeathRedeem;
import com.syravel.deathredeem.config.ConfigManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemPricingManager {

    private final DeathRedeem plugin;
    private final ConfigManager configManager;
    /** 完整的有价值物品列表（默认 + 配置覆盖） */
    private final Set<String> valuableMaterials;
    /** 配置文件中未带前缀的有价值物品 */
    private Set<String> configValuableOverrides;

    // ========== 有价值物品判断 ==========

    // 护甲类后缀
    private static final String[] ARMOR_SUFFIXES = {"_helmet", "_chestplate", "_leggings", "_boots"};
    // 工具类后缀
    private static final String[] TOOL_SUFFIXES = {"_sword", "_axe", "_pickaxe", "_shovel", "_hoe", "_spear"};

    // 所有被判定为有价值的物品
    private static final Set<String> DEFAULT_VALUABLE_MATERIALS = Set.of(
            // 矿石和资源
            "diamond", "emerald", "netherite_ingot", "netherite_scrap", "netherite_block",
            "raw_gold", "raw_iron", "raw_copper",
            "gold_ingot", "iron_ingot", "copper_ingot",
            "gold_block", "iron_block",
            // 稀有物品
            "enchanted_golden_apple", "elytra", "trident", "totem_of_undying",
            "shulker_box", "shulker_shell", "nautilus_shell",
            "heart_of_the_sea", "sponge", "wet_sponge",
            "ancient_debris", "mace", "heavy_core",
            "nether_star", "dragon_egg", "dragon_head",
            "book", "enchanted_book", // 附魔书本身有价值
            // 锻造模板
            "netherite_upgrade_smithing_template",
            // 音乐唱片
            "music_disc_pigstep", "music_disc_otherside", "music_disc_5",
            "music_disc_relic", "music_disc_creator"
    );

    // 有价值的护甲/工具材质前缀
    // 匹配材质前缀 + 护甲/工具后缀则判定为有价值
    private static final Set<String> VALUABLE_ARMOR_TOOL_TIERS = Set.of(
            "iron_", "golden_", "diamond_", "netherite_"
    );

    // netherite 全套护甲/工具额外加价
    private static final Set<String> NETHERITE_ITEMS = Set.of(
            "netherite_sword", "netherite_pickaxe", "netherite_axe", "netherite_shovel",
            "netherite_hoe", "netherite_spear",
            "netherite_helmet", "netherite_chestplate", "netherite_leggings", "netherite_boots",
            "netherite_ingot", "netherite_block", "netherite_scrap",
            "netherite_upgrade_smithing_template"
    );

    // 各物品默认倍数（动态模式下基于基础价乘倍数）
    private static final Map<String, Double> DEFAULT_MULTIPLIERS = Map.ofEntries(
            Map.entry("netherite_ingot", 10.0),
            Map.entry("diamond", 5.0),
            Map.entry("emerald", 3.0),
            Map.entry("netherite_sword", 8.0),
            Map.entry("netherite_pickaxe", 8.0),
            Map.entry("netherite_axe", 8.0),
            Map.entry("netherite_shovel", 6.0),
            Map.entry("netherite_hoe", 4.0),
            Map.entry("netherite_spear", 8.0),
            Map.entry("netherite_helmet", 7.0),
            Map.entry("netherite_chestplate", 10.0),
            Map.entry("netherite_leggings", 9.0),
            Map.entry("netherite_boots", 7.0),
            Map.entry("diamond_sword", 4.0),
            Map.entry("diamond_pickaxe", 4.0),
            Map.entry("diamond_axe", 4.0),
            Map.entry("diamond_shovel", 3.0),
            Map.entry("diamond_hoe", 2.0),
            Map.entry("diamond_spear", 4.0),
            Map.entry("diamond_helmet", 3.5),
            Map.entry("diamond_chestplate", 5.0),
            Map.entry("diamond_leggings", 4.5),
            Map.entry("diamond_boots", 3.5),
            Map.entry("iron_sword", 1.5),
            Map.entry("iron_axe", 1.5),
            Map.entry("iron_pickaxe", 1.5),
            Map.entry("iron_helmet", 1.2),
            Map.entry("iron_chestplate", 1.8),
            Map.entry("iron_leggings", 1.6),
            Map.entry("iron_boots", 1.2),
            Map.entry("elytra", 20.0),
            Map.entry("trident", 6.0),
            Map.entry("totem_of_undying", 15.0),
            Map.entry("shulker_box", 3.0),
            Map.entry("enchanted_golden_apple", 12.0),
            Map.entry("nether_star", 25.0),
            Map.entry("mace", 15.0),
            Map.entry("heavy_core", 10.0),
            Map.entry("dragon_egg", 50.0),
            Map.entry("dragon_head", 20.0)
    );

    /**
     * Starts the valuable set from the defaults and loads config entries at once, so the config
     * manager must be ready before construction.
     */
    public ItemPricingManager(DeathRedeem plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.valuableMaterials = new HashSet<>(DEFAULT_VALUABLE_MATERIALS);
        this.configValuableOverrides = new HashSet<>();
        loadValuableItems();
    }

    /**
     * Reads the config manager's current list, so it only picks up changes that manager has
     * already loaded.
     */
    public void reload() {
        loadValuableItems();
    }

    /**
     * 合并默认列表和配置列表。
     * 如果 config.yml 有配置，在默认列表基础上追加/移除。
     * 配置格式：valuable-items: [diamond, "+custom_item", "-item_to_remove"]
     * 前缀 "+" = 添加自定义物品，"-" = 从默认列表移除。
     */
    private void loadValuableItems() {
        // Clearing and re-adding the defaults first means defaults removed on an earlier load come
        // back unless the current list removes them again.
        valuableMaterials.clear();
        valuableMaterials.addAll(DEFAULT_VALUABLE_MATERIALS);

        List<String> configValuables = configManager.getValuableItems();
        if (configValuables != null && !configValuables.isEmpty()) {
            configValuableOverrides = new HashSet<>();
            // Entries apply in list order, so [-diamond, diamond] ends with diamond present, while
            // [diamond, -diamond] removes it.
            for (String item : configValuables) {
                // Entries are lower-cased and trimmed before the prefix check, so " +Diamond_Sword
                // " adds diamond_sword.
                String lower = item.toLowerCase().trim();
                if (lower.startsWith("+")) {
                    valuableMaterials.add(lower.substring(1));
                } else if (lower.startsWith("-")) {
                    valuableMaterials.remove(lower.substring(1));
                } else {
                    // 默认添加（同 + 前缀）
                    configValuableOverrides.add(lower);
                    // Unprefixed entries are also collected in configValuableOverrides, which is
                    // replaced only when the config list is non-empty.
                    valuableMaterials.add(lower);
                }
            }
        }
        plugin.getLogger().info("Loaded " + valuableMaterials.size() + " valuable item types for pricing.");
    }

    /**
     * 根据物品列表计算总价格
     */
    public double calculatePrice(List<ItemStack> items) {
        // Fixed mode ignores the items, so even a list with nothing valuable costs the fixed
        // price; dynamic mode can return 0.0.
        if (configManager.getPricingMode() == ConfigManager.PricingMode.FIXED) {
            return configManager.getFixedPrice();
        }
        return calculateDynamicPrice(items);
    }

    /**
     * 动态计价：逐物品计算
     */
    private double calculateDynamicPrice(List<ItemStack> items) {
        if (items == null || items.isEmpty()) return 0.0;

        double total = 0.0;
        int valuableCount = 0;

        for (ItemStack item : items) {
            if (item == null || item.isEmpty()) continue;
            // Only stacks that pass isValuable are priced or counted; anything else adds nothing
            // and does not count toward the bulk discount.
            if (!isValuable(item)) continue;

            total += calculateItemPrice(item);
            // Stacks are counted, not items, so one stack of 64 diamonds counts once toward the
            // discount threshold.
            valuableCount++;
        }

        // With no valuable stack the result is 0.0 before the minimum price is applied, so a death
        // with only common items is free.
        if (valuableCount == 0) return 0.0;

        // 批量折扣
        if (valuableCount >= configManager.getBulkDiscountThreshold()) {
            // Example: a total of 200.0 with threshold 3 and 25 percent, and three valuable
            // stacks, gives 200 × 0.75 = 150.0.
            double discount = configManager.getBulkDiscountPercent();
            total *= (1.0 - discount / 100.0);
        }

        // 最低/最高保护
        double min = configManager.getMinPrice();
        // Clamping happens after the discount, and a bound of zero or less disables it. Example:
        // min 50 turns 30.0 into 50.0.
        if (min > 0 && total < min) total = min;
        double max = configManager.getMaxPrice();
        // Example: max 1000 caps 1250.0 at 1000.0. The result is then rounded to cents, so 12.3456
        // becomes 12.35.
        if (max > 0 && total > max) total = max;

        // 保留两位小数
        return Math.round(total * 100.0) / 100.0;
    }

    /**
     * 判断一个物品是否值得定价（有价值）
     * <p>
     * 判定规则（任意满足即为有价值）：
     * 1. 在有价值列表中（DEFAULT + config 覆盖）
     * 2. 是有附魔的装备/工具
     * 3. 是 netherite 系列物品
     * 4. 是铁、金、钻石或下界合金材质的护甲/工具
     * 5. 有自定义名称的玩家头颅
     */
    public boolean isValuable(ItemStack item) {
        // Rules are tried in order and the first match wins; null and empty stacks are never
        // valuable. Only the material-list rule depends on config.
        if (item == null || item.isEmpty()) return false;

        // Enum names are lower-cased to match the lower-case names in the sets, e.g. DIAMOND_SWORD
        // becomes diamond_sword.
        String matName = item.getType().name().toLowerCase();

        // 规则1：有价值材料列表
        if (valuableMaterials.contains(matName)) return true;

        // 规则2：有附魔的装备
        if (hasValuableEnchantment(item)) return true;

        // 规则3：netherite 系列
        if (NETHERITE_ITEMS.contains(matName)) return true;

        // 规则4：有价值材质的护甲/工具
        for (String tier : VALUABLE_ARMOR_TOOL_TIERS) {
            // Only the iron_, golden_, diamond_ and netherite_ prefixes qualify with an armour or
            // tool suffix. So iron_hoe matches, iron_nugget has no suffix and stone_sword has no
            // listed tier.
            if (matName.startsWith(tier)) {
                // 支持护甲后缀
                for (String suffix : ARMOR_SUFFIXES) {
                    if (matName.endsWith(suffix)) return true;
                }
                // 支持工具后缀
                for (String suffix : TOOL_SUFFIXES) {
                    if (matName.endsWith(suffix)) return true;
                }
            }
        }

        // 规则5：玩家头颅
        if (matName.equals("player_head") || matName.equals("player_wall_head")) {
            // A player head needs a custom display name; a plain head falls through to false.
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) return true;
        }

        return false;
    }

    /**
     * 判断装备/工具类物品是否有附魔
     */
    private boolean hasValuableEnchantment(ItemStack item) {
        // Stacks without meta return early, before any name checks.
        if (!item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        String matName = item.getType().name().toLowerCase();
        // 仅对装备/工具类物品检查附魔
        boolean isEquipment = false;
        // Any material with an armour or tool suffix counts as equipment, so an enchanted
        // stone_sword or leather_boots passes here even though rule 4 rejects them.
        for (String suffix : ARMOR_SUFFIXES) {
            if (matName.endsWith(suffix)) { isEquipment = true; break; }
        }
        if (!isEquipment) {
            for (String suffix : TOOL_SUFFIXES) {
                if (matName.endsWith(suffix)) { isEquipment = true; break; }
            }
        }
        // 鞘翅、弓、弩、三叉戟等也是装备
        if (!isEquipment && matName.equals("elytra")) isEquipment = true;
        // Gear without a matching suffix that can still carry enchantments is listed by exact
        // name.
        if (!isEquipment && matName.equals("bow")) isEquipment = true;
        if (!isEquipment && matName.equals("crossbow")) isEquipment = true;
        if (!isEquipment && matName.equals("trident")) isEquipment = true;
        if (!isEquipment && matName.equals("shield")) isEquipment = true;
        if (!isEquipment && matName.equals("fishing_rod")) isEquipment = true;
        if (!isEquipment && matName.equals("carrot_on_a_stick")) isEquipment = true;
        if (!isEquipment && matName.equals("warped_fungus_on_a_stick")) isEquipment = true;

        if (!isEquipment) return false;

        // 有任何附魔即为有价值
        Map<Enchantment, Integer> enchants;
        if (meta instanceof EnchantmentStorageMeta bookMeta) {
            enchants = bookMeta.getStoredEnchants();
        } else {
            enchants = meta.getEnchants();
        }
        // Stored enchantments are read from EnchantmentStorageMeta and applied ones otherwise; a
        // single enchantment at any level is enough.
        return !enchants.isEmpty();
    }

    /**
     * 计算单个物品的价格
     */
    private double calculateItemPrice(ItemStack item) {
        String matName = item.getType().name().toLowerCase();
        double basePrice = configManager.getBasePrice();

        // 获取物品倍数（配置覆盖 > 默认倍数 > 1.0）
        double multiplier = getItemMultiplier(matName);

        // Example: base 10 with the diamond_chestplate multiplier 5.0 and amount 1 gives 50.0; 32
        // raw_gold use 1.0, giving 320.0. Enchantment cost below is per stack, not per item.
        double price = basePrice * multiplier * item.getAmount();

        // 附魔加成
        price += calculateEnchantmentCost(item);

        // netherite 系列额外加价
        if (NETHERITE_ITEMS.contains(matName)) {
            double netheriteBonus = configManager.getNetheriteBonusPercent();
            // The surcharge applies to the price including enchantment cost. Example: a
            // netherite_sword at base 10 costs 80.0, plus Sharpness V at 2 per level (2 × 5 × 3.0
            // = 30.0) makes 110.0, and a 20 percent bonus makes 132.0.
            price += price * (netheriteBonus / 100.0);
        }

        return price;
    }

    /**
     * 统计纳入赎回范围的物品数量
     */
    public int countValuableItems(List<ItemStack> items) {
        // Uses the same null, empty and isValuable filters as dynamic pricing, so its stack count
        // matches the one used for the bulk discount.
        if (items == null) return 0;
        return (int) items.stream()
                .filter(Objects::nonNull)
                .filter(i -> !i.isEmpty())
                .filter(this::isValuable)
                .count();
    }

    /**
     * 从配置或默认 Map 获取物品倍数
     */
    private double getItemMultiplier(String matName) {
        // 优先从配置文件读取（可覆盖默认）
        Map<String, Double> customMults = configManager.getItemMultipliers();
        // A config entry wins even when lower than the default, e.g. elytra set to 2.0 replaces
        // 20.0. Keys must be lower-case material names to match.
        if (customMults != null && customMults.containsKey(matName)) {
            return customMults.get(matName);
        }
        // Materials in neither map use 1.0, so their price is base price times amount.
        return DEFAULT_MULTIPLIERS.getOrDefault(matName, 1.0);
    }

    /**
     * 计算物品附魔的附加价值
     */
    private double calculateEnchantmentCost(ItemStack item) {
        double costPerLevel = configManager.getEnchantmentPricePerLevel();
        // A per-level cost of zero or less turns enchantment pricing off entirely.
        if (costPerLevel <= 0) return 0.0;

        double totalEnchantCost = 0.0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0.0;

        Map<Enchantment, Integer> enchants;
        // Enchanted books keep their enchantments as stored enchantments, so both meta kinds are
        // read.
        if (meta instanceof EnchantmentStorageMeta bookMeta) {
            enchants = bookMeta.getStoredEnchants();
        } else {
            enchants = meta.getEnchants();
        }

        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            Enchantment ench = entry.getKey();
            int level = entry.getValue();
            // 附魔稀有度：基于附魔名判断
            double enchantRarity = getEnchantmentRarityMultiplier(ench);
            totalEnchantCost += costPerLevel * level * enchantRarity;
        }

        return totalEnchantCost;
    }

    /**
     * 获取附魔稀有度乘数（基于附魔 key 名判断）
     */
    private double getEnchantmentRarityMultiplier(Enchantment ench) {
        // The key is matched by substring in order: mending or soul_speed give 5.0, then sharpness
        // or protection give 3.0 (fire_protection and projectile_protection match too), then
        // swift_sneak gives 4.0, and anything else 1.5.
        String key = ench.getKey().getKey().toLowerCase();
        // 高稀有度附魔
        if (key.contains("mending") || key.contains("soul_speed")) return 5.0;
        if (key.contains("sharpness") || key.contains("protection")) return 3.0;
        if (key.contains("swift_sneak")) return 4.0;
        // 普通
        return 1.5;
    }
}
