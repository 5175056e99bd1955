/*
 * Builds a chest screen that lists a player's redeemable death records and turns a click on one of
 * them into the redeem command. The constructor sizes the inventory from config and makes this
 * object its holder. open fills the slots in record order and remembers which record each slot
 * holds. The static listener recognises clicks on this screen through that holder and forwards
 * them, so price, payment and item return stay with the command.
 */
package com.syravel.deathredeem.gui;

import com.syravel.deathredeem.DeathRedeem;
import com.syravel.deathredeem.config.ConfigManager;
import com.syravel.deathredeem.config.LangManager;
import com.syravel.deathredeem.manager.RedeemManager;
import com.syravel.deathredeem.model.DeathRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 物品赎回GUI
 * <p>
 * 每条可赎回的死亡记录显示为一个图标（ID、死亡时间、物品数、价格），
 * 点击图标后关闭界面，并按 /redeem redeem &lt;id&gt; 的流程赎回。
 */
public class RedeemGUI implements InventoryHolder {

    private final DeathRedeem plugin;
    private final Player player;
    private final int size;
    private final Inventory inventory;
    /**
     * Filled only by open; a slot absent from the map holds no record, and clicks there do nothing
     * beyond being cancelled.
     */
    private final Map<Integer, String> slotRecords = new HashMap<>();  // 格子 -> 记录ID

    public RedeemGUI(DeathRedeem plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        ConfigManager configManager = plugin.getConfigManager();
        // Rows times nine, so 3 rows give 27 slots; this also caps how many records open can show.
        this.size = configManager.getGuiRows() * 9;
        this.inventory = plugin.getServer().createInventory(this, size,
                LegacyComponentSerializer.legacyAmpersand().deserialize(configManager.getGuiTitle()));
    }

    /**
     * 打开界面；没有可赎回的记录时只发送提示
     */
    public void open() {
        LangManager langManager = plugin.getLangManager();
        String currencyName = plugin.getConfigManager().getCurrencyName();

        int slot = 0;
        for (DeathRecord record : plugin.getRedeemManager().getPlayerRecords(player.getUniqueId())) {
            // Once every slot is used, any further records are left out without notice; with 27
            // slots, a 28th redeemable record is not shown.
            if (slot >= size) break;
            // Skipped records take no slot, so the icons stay contiguous from slot 0.
            if (record.isExpired() || record.isRedeemed() || !record.hasItems()) continue;

            // The price is recalculated from the items each time the screen opens.
            double price = plugin.getItemPricingManager().calculatePrice(record.getItems());
            ItemStack icon = new ItemStack(Material.CHEST);
            ItemMeta meta = icon.getItemMeta();
            meta.setDisplayName(langManager.getMessage("gui.item-name", "id", record.getId()));
            meta.setLore(List.of(
                    langManager.getMessage("gui.item-date", "date", RedeemManager.formatDate(record.getDeathTime())),
                    langManager.getMessage("gui.item-count", "count", String.valueOf(record.getItemCount())),
                    langManager.getMessage("gui.item-price",
                            "price", String.format("%.2f", price), "currency", currencyName),
                    langManager.getMessage("gui.item-click")));
            icon.setItemMeta(meta);

            inventory.setItem(slot, icon);
            slotRecords.put(slot++, record.getId());
        }

        // Checked after the loop, so a player whose records are all expired, redeemed or empty
        // gets a text message instead of an empty screen.
        if (slotRecords.isEmpty()) {
            player.sendMessage(langManager.getMessage("commands.redeem.list-none"));
            return;
        }
        player.openInventory(inventory);
    }

    /**
     * 界面内的点击一律取消；点中记录图标时关闭界面并赎回该记录
     */
    private void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);
        // Raw slots of the player's own inventory below start at size and are never keys in the
        // map, so those clicks are only cancelled.
        String recordId = slotRecords.get(event.getRawSlot());
        if (recordId == null) return;

        // 点击事件中不能关闭界面，放到下一刻执行
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            player.closeInventory();
            // Going through the command makes the redeem checks and payment run exactly as they do
            // for a typed /redeem redeem.
            player.performCommand("redeem redeem " + recordId);
        });
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * 赎回界面的点击监听器，插件启用时注册
     */
    public static class ClickListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            // Only inventories whose holder is a RedeemGUI are handled; all other inventories pass
            // through untouched.
            if (event.getInventory().getHolder() instanceof RedeemGUI gui) {
                gui.handleClick(event);
            }
        }
    }
}
