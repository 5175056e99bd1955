/*
 * Moves a dying player's drops into a redeem record instead of onto the ground, then tells the
 * player how to buy them back. Managers are fetched from the plugin once at construction. On each
 * death the handler copies the non-empty drops, empties the event's drop list and passes the
 * copies to the redeem manager. It then sends a chat line with a clickable button, adding a price
 * from the pricing manager only when economy is enabled.
 */
package com.syravel.deathredeem.listener;

import com.syravel.deathredeem.DeathRedeem;
import com.syravel.deathredeem.config.ConfigManager;
import com.syravel.deathredeem.config.LangManager;
import com.syravel.deathredeem.manager.ItemPricingManager;
import com.syravel.deathredeem.manager.RedeemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public class DeathListener implements Listener {

    private final DeathRedeem plugin;
    private final RedeemManager redeemManager;
    private final ConfigManager configManager;
    private final LangManager langManager;
    private final ItemPricingManager pricingManager;

    /**
     * The managers are read from the plugin only here, so they must already exist when this
     * listener is built.
     */
    public DeathListener(DeathRedeem plugin) {
        this.plugin = plugin;
        this.redeemManager = plugin.getRedeemManager();
        this.configManager = plugin.getConfigManager();
        this.langManager = plugin.getLangManager();
        this.pricingManager = plugin.getItemPricingManager();
    }

    /**
     * Monitor priority lets handlers at lower priorities change the drops and the keep-inventory
     * flag first; cancelled deaths are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        List<ItemStack> drops = event.getDrops();
        if (drops.isEmpty() || event.getKeepInventory()) return;

        // Copy items before clearing
        List<ItemStack> savedItems = new ArrayList<>();
        for (ItemStack item : drops) {
            if (item != null && !item.isEmpty()) {
                // Clones give the record its own stacks, separate from the event list that is
                // cleared below; null and empty stacks are skipped.
                savedItems.add(item.clone());
            }
        }

        // If every drop was empty, the ground drops are left untouched and no record or message is
        // created.
        if (savedItems.isEmpty()) return;

        // Clear drops so the items are kept in the death record instead of on the ground
        drops.clear();

        // Create death record
        redeemManager.createDeathRecord(uuid, player.getName(), savedItems,
                player.getWorld().getName());

        // Send message with clickable [点击赎回] button
        String countStr = String.valueOf(savedItems.size());
        // The section-sign serializer turns the § colour codes in the hover text and language
        // messages into components.
        LegacyComponentSerializer serializer = LegacyComponentSerializer.legacySection();

        // Build clickable redeem button
        Component clickAction = Component.text()
                .append(Component.text(" ["))
                .append(Component.text("☞ 点击赎回")
                        .color(NamedTextColor.GREEN)
                        .decorate(TextDecoration.BOLD)
                        .hoverEvent(HoverEvent.showText(
                                serializer.deserialize("§7点击打开 §e/redeem gui §7赎回你的物品")))
                        .clickEvent(ClickEvent.runCommand("/redeem gui")))
                .append(Component.text("]"))
                .build();

        // The count is the number of stacks, not items, so three full stacks of one block give 3.
        // Both branches append the button after a space.
        Component fullMsg;
        if (configManager.isEconomyEnabled()) {
            // Priced from the saved copies; in fixed mode this is the configured fixed price
            // whatever the items. Formatting to two decimals shows 12.5 as 12.50.
            double price = pricingManager.calculatePrice(savedItems);
            String priceStr = String.format("%.2f", price);
            String currency = configManager.getCurrencyName();
            fullMsg = serializer.deserialize(
                    langManager.getMessage("death.saved-with-price",
                            "count", countStr, "price", priceStr, "currency", currency)
            ).append(Component.text(" ")).append(clickAction);
        } else {
            fullMsg = serializer.deserialize(
                    langManager.getMessage("death.saved", "count", countStr)
            ).append(Component.text(" ")).append(clickAction);
        }

        player.sendMessage(fullMsg);
    }
}
