/*
 * Handles /redeem for players: after the permission check and an expiry sweep, the first argument
 * picks list, redeem or gui, matched case-insensitively. The redeem path looks the record up by
 * id, then checks ownership (or admin permission), expiry, redeemed state and items, prices the
 * items, warns on low inventory space, charges the economy when enabled, gives the items and marks
 * the record redeemed. Tab completion suggests the subcommands and the ids of the sender's own
 * redeemable records. Manager references are taken once in the constructor, so the plugin must
 * have built them first.
 */
package com.syravel.deathredeem.command;

import com.syravel.deathredeem.DeathRedeem;
import com.syravel.deathredeem.config.ConfigManager;
import com.syravel.deathredeem.config.LangManager;
import com.syravel.deathredeem.gui.RedeemGUI;
import com.syravel.deathredeem.manager.ItemPricingManager;
import com.syravel.deathredeem.manager.RedeemManager;
import com.syravel.deathredeem.model.DeathRecord;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /redeem 命令处理器
 * <p>
 * 支持的子命令:
 * - list: 列出所有可赎回的死亡物品记录
 * - redeem <id>: 赎回指定ID的死亡物品
 * - gui: 打开物品赎回GUI界面
 */
public class RedeemCommand implements CommandExecutor, TabCompleter {

    /**
     * Plugin and managers are cached at construction and never replaced; a config reload updates
     * the same manager objects in place.
     */
    private final DeathRedeem plugin;
    private final RedeemManager redeemManager;
    private final LangManager langManager;
    private final ConfigManager configManager;
    private final ItemPricingManager pricingManager;

    public RedeemCommand(DeathRedeem plugin) {
        this.plugin = plugin;
        this.redeemManager = plugin.getRedeemManager();
        this.langManager = plugin.getLangManager();
        this.configManager = plugin.getConfigManager();
        this.pricingManager = plugin.getItemPricingManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 仅允许玩家使用
        if (!(sender instanceof Player)) {
            // Console and command blocks are rejected; returning true keeps Bukkit from also
            // printing the plugin.yml usage text.
            sender.sendMessage(langManager.getMessage("commands.player-only"));
            return true;
        }

        Player player = (Player) sender;

        // 检查权限
        if (!player.hasPermission("deathredeem.use")) {
            player.sendMessage(langManager.getMessage("commands.no-permission"));
            return true;
        }

        // Runs on every invocation that passes the permission check, even one that only ends up
        // printing usage.
        redeemManager.checkExpiredRecords();

        if (args.length == 0) {
            player.sendMessage(langManager.getMessage("commands.redeem.usage"));
            return true;
        }

        // Lowercasing makes the subcommand case-insensitive, so "LIST" and "List" both reach
        // handleList.
        switch (args[0].toLowerCase()) {
            case "list":
                return handleList(player);
            case "redeem":
                return handleRedeem(player, args);
            case "gui":
                return handleGui(player);
            default:
                player.sendMessage(langManager.getMessage("commands.redeem.usage"));
                return true;
        }
    }

    /**
     * 处理 /redeem list 命令
     * 列出玩家所有可赎回的死亡物品记录
     */
    private boolean handleList(Player player) {
        // Expired or redeemed records get the expired line, others with items get a priced line,
        // and records that are neither are skipped silently while still counted in the header
        // total.
        List<DeathRecord> records = redeemManager.getPlayerRecords(player.getUniqueId());

        if (records.isEmpty()) {
            player.sendMessage(langManager.getMessage("commands.redeem.list-none"));
            return true;
        }

        String currencyName = configManager.getCurrencyName();

        // 发送标题
        player.sendMessage(langManager.getMessage("commands.redeem.list-header",
            "total", String.valueOf(records.size())));

        for (DeathRecord record : records) {
            String deathDate = RedeemManager.formatDate(record.getDeathTime());
            String itemCount = String.valueOf(record.getItemCount());
            String id = record.getId();

            if (record.isExpired() || record.isRedeemed()) {
                player.sendMessage(langManager.getMessage("commands.redeem.list-expired",
                    "id", id, "date", deathDate));
            } else if (record.hasItems()) {
                // The price is recomputed from the current pricing settings each time the list is
                // shown, not stored with the record.
                double price = pricingManager.calculatePrice(record.getItems());
                player.sendMessage(langManager.getMessage("commands.redeem.list-item",
                    "id", id,
                    "date", deathDate,
                    "count", itemCount,
                    "price", String.format("%.2f", price),
                    "currency", currencyName));
            }
        }

        player.sendMessage(langManager.getMessage("commands.redeem.list-footer"));
        return true;
    }

    /**
     * 处理 /redeem redeem <id> 命令
     * 赎回指定ID的死亡物品记录
     */
    private boolean handleRedeem(Player player, String[] args) {
        // "/redeem redeem" with no id falls back to the usage message.
        if (args.length < 2) {
            player.sendMessage(langManager.getMessage("commands.redeem.usage"));
            return true;
        }

        String recordId = args[1];
        // The lookup spans all players' records; ownership is checked only afterwards.
        DeathRecord record = redeemManager.getRecordById(recordId);

        if (record == null) {
            player.sendMessage(langManager.getMessage("commands.redeem.fail-not-found",
                "id", recordId));
            return true;
        }

        // 验证记录所属
        if (!record.getPlayerUuid().equals(player.getUniqueId()) &&
            !player.hasPermission("deathredeem.command.redeemadmin")) {
            // Reuses the not-found message, so the reply does not distinguish another player's
            // record from a missing id; holders of deathredeem.command.redeemadmin skip this
            // check.
            player.sendMessage(langManager.getMessage("commands.redeem.fail-not-found",
                "id", recordId));
            return true;
        }

        // 检查是否过期
        if (record.isExpired()) {
            // Expiry is tested before the redeemed flag, so a record that is both reports the
            // expired message.
            player.sendMessage(langManager.getMessage("commands.redeem.fail-expired"));
            return true;
        }

        // 检查是否已赎回
        if (record.isRedeemed() || !record.hasItems()) {
            player.sendMessage(langManager.getMessage("commands.redeem.no-items-toredeem"));
            return true;
        }

        // 计算价格
        double price = pricingManager.calculatePrice(record.getItems());

        // 检查背包空间
        int available = redeemManager.getAvailableSlots(player);
        // For example, 3 free slots against 5 needed sends the warning and then carries on to
        // payment.
        int needed = redeemManager.estimateSlotsNeeded(record);
        if (available < needed) {
            player.sendMessage(langManager.getMessage("commands.redeem.inventory-check",
                "available", String.valueOf(available),
                "needed", String.valueOf(needed)));
            // 仍然允许赎回，多余物品会掉落
        }

        // 检查并扣除经济
        if (configManager.isEconomyEnabled()) {
            // Economy is switched on in config but the economy manager reports itself disabled, so
            // the redemption stops before anything is charged.
            if (!plugin.getEconomyManager().isEnabled()) {
                player.sendMessage(langManager.getMessage("commands.redeem.fail-economy-disabled"));
                return true;
            }

            if (!plugin.getEconomyManager().hasBalance(player, price)) {
                // The balance is fetched only to fill the insufficient-funds message.
                double balance = plugin.getEconomyManager().getBalance(player);
                player.sendMessage(langManager.getMessage("commands.redeem.fail-insufficient-funds",
                    "price", String.format("%.2f", price),
                    "currency", configManager.getCurrencyName(),
                    "balance", String.format("%.2f", balance)));
                return true;
            }

            // Money is taken before the items are given; if the withdrawal fails nothing is given
            // and the record stays redeemable. With economy off in config the whole block is
            // skipped and redemption is free.
            if (!plugin.getEconomyManager().withdraw(player, price)) {
                player.sendMessage(langManager.getMessage("commands.redeem.fail-economy-disabled"));
                return true;
            }
        }

        // 给予物品
        int overflow = redeemManager.giveItemsToPlayer(player, record);
        // Any positive count returned by giveItemsToPlayer triggers the dropped-items warning; the
        // record is still marked redeemed.
        if (overflow > 0) {
            player.sendMessage(langManager.getMessage("commands.redeem.overflow-warning",
                "dropped", String.valueOf(overflow)));
        }

        // 标记已赎回
        redeemManager.markRedeemed(recordId);

        // 发送成功消息
        player.sendMessage(langManager.getMessage("commands.redeem.success",
            "id", recordId,
            "count", String.valueOf(record.getItemCount()),
            "price", String.format("%.2f", price),
            "currency", configManager.getCurrencyName()));

        return true;
    }

    /**
     * 处理 /redeem gui 命令
     * 打开物品赎回GUI界面
     */
    private boolean handleGui(Player player) {
        // A new GUI is built for each call and bound to this player; its clicks are handled by the
        // single RedeemGUI.ClickListener registered at plugin startup.
        RedeemGUI gui = new RedeemGUI(plugin, player);
        gui.open();
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-players get no suggestions.
        if (!(sender instanceof Player)) return Collections.emptyList();

        if (args.length == 1) {
            // Prefix match on the first argument, for example "re" yields only "redeem" and an
            // empty argument yields all three.
            return Stream.of("list", "redeem", "gui")
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("redeem")) {
            Player player = (Player) sender;
            // Offers only the sender's own records that would pass handleRedeem's expiry, redeemed
            // and item checks, matched by prefix against the typed text lowercased.
            return redeemManager.getPlayerRecords(player.getUniqueId()).stream()
                .filter(r -> !r.isExpired() && !r.isRedeemed() && r.hasItems())
                .map(DeathRecord::getId)
                .filter(id -> id.startsWith(args[1].toLowerCase()))
                .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
