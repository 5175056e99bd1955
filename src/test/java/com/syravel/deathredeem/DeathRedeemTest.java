/*
 * Drives the plugin end to end on StandinServer. Each test starts a fresh server in a temporary
 * folder and loads the built plugin classes. It then feeds text lines as players and console and
 * checks what was printed, plus inventories, balances, the records held in memory and the files
 * under data. The helpers share the server, plugin and output buffer, so start must run before
 * run, configure or records. The last tests call ItemPricingManager directly to pin the price and
 * valuable-item rules under changed config.
 */
package com.syravel.deathredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravel.deathredeem.manager.ItemPricingManager;
import com.syravel.deathredeem.model.DeathRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * 通过替身服务端加载插件，像玩家与控制台一样逐行操作，检查玩家看到的内容、背包、余额与记录文件
 */
class DeathRedeemTest {

    @TempDir
    Path dir;

    /**
     * Collects everything the server prints; run resets it so that each assertion sees only the
     * output of its own batch.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandinServer server;
    private DeathRedeem plugin;

    // ==================== 辅助 ====================

    private void start(boolean economy) throws Exception {
        // The flag goes to StandinServer; the test that passes false expects the
        // economy-unavailable message.
        server = new StandinServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8), economy);
        // Loads the plugin from compiled classes, so a build must have produced target/classes
        // first.
        plugin = (DeathRedeem) server.load(Path.of("target/classes"));
    }

    /** 执行几行动作，返回期间打印的内容 */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) server.exec(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    private File dataFile(String name) {
        return dir.resolve("plugins/DeathRedeem/" + name).toFile();
    }

    /** 修改 config.yml（成对的 原文, 新文）后 /redeemadmin reload */
    private void configure(String... replacements) throws IOException {
        Path config = dataFile("config.yml").toPath();
        String text = Files.readString(config);
        // String.replace changes every occurrence, and text that is absent changes nothing without
        // any error, so each original must match the current config.yml exactly.
        for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        Files.writeString(config, text);
        run("/redeemadmin reload");
    }

    private List<DeathRecord> records(String player) {
        // Uses the name-based UUID of the offline-mode convention; lookups by name work only if
        // players get their UUIDs this way.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
        return plugin.getRedeemManager().getPlayerRecords(uuid);
    }

    /** Alex 带着 3 颗钻石、锋利 V 下界合金剑和 10 个泥土死亡，返回记录 ID（动态价 3375.00） */
    private String alexDies() {
        run("join Alex", "give Alex diamond 3", "give Alex netherite_sword 1 sharpness:5", "give Alex dirt 10", "die Alex");
        // Index 0 is the newest record, which the other tests also rely on.
        return records("Alex").get(0).getId();
    }

    /** 另一个插件：取消 Carl 的死亡，让 Dave 保留背包 */
    public static class OtherPlugin implements Listener {

        @EventHandler
        public void onPlayerDeath(PlayerDeathEvent event) {
            // Both flags are set on every death: Carl's death is cancelled, Dave keeps his
            // inventory, and other players are unaffected.
            event.setCancelled(event.getPlayer().getName().equals("Carl"));
            event.setKeepInventory(event.getPlayer().getName().equals("Dave"));
        }
    }

    // ==================== 各项功能 ====================

    @Test
    void startSavesFilesAndWiresCommands() throws Exception {
        start(true);
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("lang/zh_CN.yml").isFile());
        assertTrue(dataFile("lang/en_US.yml").isFile());
        assertTrue(run("as Alex /redeem").contains("[Alex] 用法: /redeem"));
        assertTrue(run("/redeemadmin").contains("[console] 用法: /redeemadmin"));
        // The player command refuses the console, while /redeemadmin answers it.
        assertTrue(run("/redeem list").contains("[console] 此命令只能由玩家使用"));
    }

    @Test
    void deathKeepsItemsInRecord() throws Exception {
        start(true);
        run("join Alex", "give Alex diamond 3", "give Alex netherite_sword 1 sharpness:5", "give Alex dirt 10");
        String shown = run("die Alex");
        assertTrue(shown.contains("[Alex] 你的 3 件物品已保存到死亡记录，赎回价格 3375.00 金币。"), shown);
        assertTrue(shown.contains("<click: /redeem gui>"));
        // No drop line means no item reached the ground; all three stacks went into the record.
        assertFalse(shown.contains("<drop>"));
        assertEquals(3, records("Alex").get(0).getItemCount());
        // Each saved record gets one file under data.
        assertEquals(1, dataFile("data").list().length);

        // Bob dies with nothing: he gets no message and no record or file is created.
        assertFalse(run("join Bob", "die Bob").contains("[Bob]"));
        assertTrue(records("Bob").isEmpty());
        assertEquals(1, dataFile("data").list().length);

        // 死亡被取消或保留背包时不生成记录
        server.getPluginManager().registerEvents(new OtherPlugin(), plugin);
        shown = run("give Carl diamond 3", "die Carl", "inv Carl", "give Dave diamond 3", "die Dave", "inv Dave");
        assertFalse(shown.contains("已保存到死亡记录"), shown);
        // Both players still have their diamonds in slot 0, so a cancelled or keep-inventory death
        // is neither recorded nor emptied.
        assertTrue(shown.contains("[Carl] inventory:\n  slot 0: diamond x3") && shown.contains("[Dave] inventory:\n  slot 0: diamond x3"));
        assertTrue(records("Carl").isEmpty() && records("Dave").isEmpty());
    }

    @Test
    void listShowsRecords() throws Exception {
        start(true);
        String id = alexDies();
        String shown = run("as Alex /redeem list");
        // Fixes the list line format: id, a yyyy-MM-dd HH:mm:ss time, the item count and the
        // price.
        assertTrue(shown.matches("(?s).*#" + id + " \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 3 件物品 价格: 3375.00 金币.*"), shown);
        assertTrue(run("as Bob /redeem list").contains("[Bob] 你没有可赎回的死亡记录"));
    }

    @Test
    void redeemPaysAndGivesItemsBack() throws Exception {
        start(true);
        String id = alexDies();
        // 100000 minus the 3375.00 price leaves the 96625.00 checked below, and the sword must
        // come back with its enchantment.
        String shown = run("money Alex 100000", "as Alex /redeem redeem " + id, "inv Alex", "money Alex");
        assertTrue(shown.contains("已赎回记录 #" + id + " 的 3 件物品，花费 3375.00 金币"), shown);
        assertTrue(shown.contains("diamond x3") && shown.contains("netherite_sword x1 {SHARPNESS=5}") && shown.contains("dirt x10"));
        assertTrue(shown.contains("Alex balance: 96625.00"));
        assertTrue(records("Alex").get(0).isRedeemed());
    }

    @Test
    void redeemRefusals() throws Exception {
        start(true);
        String id = alexDies();
        assertTrue(run("as Alex /redeem redeem nosuch").contains("找不到死亡记录 #nosuch"));
        // Bob is told that Alex's id does not exist, so records are looked up only among the
        // caller's own.
        assertTrue(run("as Bob /redeem redeem " + id).contains("[Bob] 找不到死亡记录 #" + id));

        String shown = run("money Alex 10", "as Alex /redeem redeem " + id, "inv Alex", "money Alex");
        assertTrue(shown.contains("余额不足：需要 3375.00 金币，你有 10.00"), shown);
        // A refused payment returns no items and leaves the balance at 10.00.
        assertFalse(shown.contains("slot 0"));
        assertTrue(shown.contains("Alex balance: 10.00"));

        run("money Alex 100000", "as Alex /redeem redeem " + id);
        // Redeeming the same record a second time is refused once its items have been returned.
        assertTrue(run("as Alex /redeem redeem " + id).contains("此死亡记录没有可赎回的物品"));
    }

    @Test
    void redeemEconomyAndInventoryCases() throws Exception {
        start(false);
        String id = alexDies();
        // With no economy provider, redeeming is refused and the record stays open.
        assertTrue(run("as Alex /redeem redeem " + id).contains("经济系统不可用"));
        assertFalse(records("Alex").get(0).isRedeemed());

        // 关闭经济后免费赎回；背包满时多出的物品掉落
        configure("enabled: true", "enabled: false");
        // 36 stacks of 64 stone leave 0 free slots where 3 are needed.
        for (int i = 0; i < 36; i++) run("give Alex stone 64");
        String shown = run("as Alex /redeem redeem " + id);
        assertTrue(shown.contains("背包空位 0 个，需要 3 个"), shown);
        assertTrue(shown.contains("<drop> diamond x3") && shown.contains("<drop> dirt x10"));
        // 14 is the overflow count: 3 diamonds, 1 sword and 10 dirt.
        assertTrue(shown.contains("背包已满，14 个物品掉落在你脚下"));
        assertTrue(shown.contains("花费 3375.00 金币"));
        assertTrue(records("Alex").get(0).isRedeemed());
    }

    @Test
    void guiListsAndRedeemsOnClick() throws Exception {
        start(true);
        String id = alexDies();
        run("money Alex 100000");
        String shown = run("as Alex /redeem gui");
        assertTrue(shown.contains("screen: 死亡物品赎回 / Death Redeem"), shown);
        assertTrue(shown.contains("slot 0: chest x1 \"死亡记录 #" + id + "\"") && shown.contains("价格: 3375.00 金币"));

        // Slot 5 holds no record, so the click is cancelled and nothing is redeemed.
        shown = run("click Alex 5");
        assertTrue(shown.contains("click 5 cancelled"));
        assertFalse(records("Alex").get(0).isRedeemed());

        // The first click closes the screen and redeems; the second finds no screen open.
        shown = run("click Alex 0", "click Alex 0");
        assertTrue(shown.contains("screen closed") && shown.contains("已赎回记录 #" + id));
        assertTrue(shown.contains("no screen open"));
        assertTrue(run("money Alex").contains("96625.00"));

        // With the only record redeemed, the command sends the text message and opens no screen.
        shown = run("as Alex /redeem gui");
        assertTrue(shown.contains("你没有可赎回的死亡记录"));
        assertFalse(shown.contains("screen:"));
    }

    @Test
    void tabCompletesRedeemableIds() throws Exception {
        start(true);
        String redeemed = alexDies();
        String open = alexDies();
        run("money Alex 100000", "as Alex /redeem redeem " + redeemed);
        // Subcommands are offered in the order list, redeem, gui, and a typed prefix filters them.
        assertTrue(run("tab Alex /redeem ").contains("tab: list, redeem, gui"));
        assertTrue(run("tab Alex /redeem g").contains("tab: gui\n"));
        // Only the still-redeemable id is offered; the redeemed record is left out.
        assertTrue(run("tab Alex /redeem redeem ").contains("tab: " + open + "\n"));
    }

    @Test
    void adminReloadsCleansAndChecksPermission() throws Exception {
        start(true);
        String id = alexDies();
        configure("pricing-mode: dynamic", "pricing-mode: fixed");
        // After the reload, fixed mode prices the existing record at the config's flat price.
        assertTrue(run("as Alex /redeem list").contains("价格: 500.00 金币"));

        // 时限为 0：/redeem 先检查过期，clean 也标记过期
        configure("redeem-time-limit-hours: 24", "redeem-time-limit-hours: 0");
        // The short sleeps let the clock pass the death time before the expiry check under a
        // 0-hour limit.
        Thread.sleep(5);
        assertTrue(run("as Alex /redeem redeem " + id).contains("此死亡记录已过期"));
        alexDies();
        Thread.sleep(5);
        assertTrue(run("/redeemadmin clean").contains("已检查并标记过期的死亡记录"));
        assertTrue(records("Alex").get(0).isExpired());

        // Bob lacks the admin permission, and Carol gets it by being op.
        assertTrue(run("as Bob /redeemadmin clean").contains("[Bob] 你没有权限使用此命令"));
        assertTrue(run("op Carol", "as Carol /redeemadmin clean").contains("[Carol] 已检查并标记"));
    }

    @Test
    void recordsSurviveRestartAndOldestIsDropped() throws Exception {
        start(true);
        String redeemed = alexDies();
        run("give Alex enchanted_book mending:1", "die Alex");
        String kept = records("Alex").get(0).getId();
        // stop ends the server, so the next start must read the records back from disk.
        run("money Alex 100000", "as Alex /redeem redeem " + redeemed, "stop");

        start(true);
        // The redeemed flag survives the restart as well as the record itself.
        assertTrue(records("Alex").stream().anyMatch(r -> r.getId().equals(redeemed) && r.isRedeemed()));
        String shown = run("money Alex 100000", "as Alex /redeem redeem " + kept, "inv Alex");
        // The book's stored enchantment survives saving and loading.
        assertTrue(shown.contains("enchanted_book x1 stored{MENDING=1}"), shown);

        configure("max-death-records: 10", "max-death-records: 2");
        // Of the two records, index 1 is the oldest, and the next death goes over the limit of 2,
        // which must delete its file.
        String oldest = records("Alex").get(1).getId();
        alexDies();
        assertEquals(2, records("Alex").size());
        assertEquals(2, dataFile("data").list().length);
        assertFalse(String.join(",", dataFile("data").list()).contains(oldest));

        // 物品数据被截断的记录不加载，文件保持原样
        run("give Bob diamond 3", "die Bob");
        DeathRecord bob = records("Bob").get(0);
        run("stop");
        Path file = dataFile("data/" + bob.getPlayerUuid() + "_" + bob.getId() + ".yml").toPath();
        // Keeps only 120 characters after "items: " on that line, which leaves item data that
        // cannot be read.
        String cut = Files.readString(file).replaceAll("(items: .{120}).*", "$1");
        Files.writeString(file, cut);
        start(true);
        assertTrue(records("Bob").isEmpty());
        run("stop");
        // The unreadable file is neither loaded nor rewritten or removed on stop.
        assertEquals(cut, Files.readString(file));
    }

    // ==================== 定价规则 ====================

    private static ItemStack item(Material type, int amount, Enchantment enchantment, int level) {
        ItemStack item = new ItemStack(type, amount);
        ItemMeta meta = item.getItemMeta();
        meta.addEnchant(enchantment, level, true);
        item.setItemMeta(meta);
        return item;
    }

    private static List<ItemStack> stacks(Material type, int count) {
        // Gives count separate entries of amount 1, not one stack of amount count.
        return java.util.Collections.nCopies(count, new ItemStack(type));
    }

    @Test
    void pricingMultipliersEnchantmentsAndNetherite() throws Exception {
        start(true);
        // Only diamond gets a multiplier; emerald and gold keep their default prices.
        configure("item-multipliers: {}", "item-multipliers: {diamond: 2.0}");
        ItemPricingManager pricing = plugin.getItemPricingManager();
        assertEquals(600.0, pricing.calculatePrice(List.of(new ItemStack(Material.DIAMOND, 3))));
        assertEquals(300.0, pricing.calculatePrice(List.of(new ItemStack(Material.EMERALD))));
        assertEquals(100.0, pricing.calculatePrice(List.of(new ItemStack(Material.GOLD_INGOT))));
        // Each enchanted sword is checked as iron_sword's 150.0 plus a surcharge that depends on
        // the enchantment and its level.
        assertEquals(150.0 + 180.0, pricing.calculatePrice(List.of(item(Material.IRON_SWORD, 1, Enchantment.SHARPNESS, 2))));
        assertEquals(150.0 + 150.0, pricing.calculatePrice(List.of(item(Material.IRON_SWORD, 1, Enchantment.MENDING, 1))));
        assertEquals(150.0 + 120.0, pricing.calculatePrice(List.of(item(Material.IRON_SWORD, 1, Enchantment.SWIFT_SNEAK, 1))));
        assertEquals(150.0 + 90.0, pricing.calculatePrice(List.of(item(Material.IRON_SWORD, 1, Enchantment.UNBREAKING, 2))));
        assertEquals(1500.0, pricing.calculatePrice(List.of(new ItemStack(Material.NETHERITE_INGOT))));
    }

    @Test
    void pricingDiscountLimitsAndFixedMode() throws Exception {
        start(true);
        ItemPricingManager pricing = plugin.getItemPricingManager();
        // Ten single-diamond entries cost the same 4500.0 as nine.
        assertEquals(4500.0, pricing.calculatePrice(stacks(Material.DIAMOND, 9)));
        assertEquals(4500.0, pricing.calculatePrice(stacks(Material.DIAMOND, 10)));
        assertEquals(0.0, pricing.calculatePrice(List.of(new ItemStack(Material.DIRT, 64))));

        // min-price lifts one diamond to 800.0, and max-price caps nine at 2000.0.
        configure("min-price: 1.0", "min-price: 800", "max-price: -1", "max-price: 2000");
        assertEquals(800.0, pricing.calculatePrice(stacks(Material.DIAMOND, 1)));
        assertEquals(2000.0, pricing.calculatePrice(stacks(Material.DIAMOND, 9)));

        configure("pricing-mode: dynamic", "pricing-mode: fixed", "price: 500.0", "price: 42.0");
        // In fixed mode the items play no part: one dirt costs the configured 42.0.
        assertEquals(42.0, pricing.calculatePrice(List.of(new ItemStack(Material.DIRT))));
    }

    @Test
    void valuableItemRules() throws Exception {
        start(true);
        // "+" adds and "-" removes a material, a bare name also counts as valuable, and unlisted
        // emerald keeps its default verdict.
        configure("valuable-items: []", "valuable-items: [\"+dirt\", \"-diamond\", stone]");
        ItemPricingManager pricing = plugin.getItemPricingManager();
        assertTrue(pricing.isValuable(new ItemStack(Material.DIRT)));
        assertTrue(pricing.isValuable(new ItemStack(Material.STONE)));
        assertFalse(pricing.isValuable(new ItemStack(Material.DIAMOND)));
        assertTrue(pricing.isValuable(new ItemStack(Material.EMERALD)));

        // Outside the list, gold and iron gear count as valuable, wooden gear only when enchanted,
        // and enchanted cobblestone does not.
        assertTrue(pricing.isValuable(new ItemStack(Material.GOLDEN_HELMET)));
        assertTrue(pricing.isValuable(new ItemStack(Material.IRON_PICKAXE)));
        assertFalse(pricing.isValuable(new ItemStack(Material.WOODEN_SWORD)));
        assertTrue(pricing.isValuable(item(Material.WOODEN_SWORD, 1, Enchantment.UNBREAKING, 1)));
        assertTrue(pricing.isValuable(item(Material.BOW, 1, Enchantment.UNBREAKING, 1)));
        assertFalse(pricing.isValuable(item(Material.COBBLESTONE, 1, Enchantment.UNBREAKING, 1)));

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // A player head counts as valuable only once it has a display name.
        assertFalse(pricing.isValuable(head));
        ItemMeta meta = head.getItemMeta();
        meta.setDisplayName("Notch");
        head.setItemMeta(meta);
        assertTrue(pricing.isValuable(head));
    }
}
