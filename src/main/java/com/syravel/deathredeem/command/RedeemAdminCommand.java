/*
 * Runs the admin actions for reloading configuration and marking expired death records, and the
 * console can use them. Both onCommand and tab completion check the same permission before doing
 * anything else. The lowercased first argument picks the action, and any other value gets the
 * usage message.
 */
package com.syravel.deathredeem.command;

import com.syravel.deathredeem.DeathRedeem;
import com.syravel.deathredeem.config.LangManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /redeemadmin 命令处理器（控制台可用）
 * <p>
 * 支持的子命令:
 * - reload: 重载配置与语言文件
 * - clean: 检查并标记已过期的死亡记录
 */
public class RedeemAdminCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "deathredeem.command.redeemadmin";

    private final DeathRedeem plugin;
    private final LangManager langManager;

    public RedeemAdminCommand(DeathRedeem plugin) {
        this.plugin = plugin;
        this.langManager = plugin.getLangManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage(langManager.getMessage("commands.no-permission"));
            return true;
        }

        // No arguments map to "", which falls through to default and shows usage; lowercasing
        // makes "CLEAN" work like "clean".
        switch (args.length > 0 ? args[0].toLowerCase() : "") {
            case "reload":
                plugin.reload();
                sender.sendMessage(langManager.getMessage("commands.redeemadmin.reloaded"));
                break;
            case "clean":
                plugin.getRedeemManager().cleanExpiredRecords();
                sender.sendMessage(langManager.getMessage("commands.redeemadmin.cleaned"));
                break;
            default:
                sender.sendMessage(langManager.getMessage("commands.redeemadmin.usage"));
        }
        // Returns true on every path, because each path has already sent its own message and
        // Bukkit would otherwise add the plugin.yml usage line.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the first argument and gives nothing to senders without the permission;
        // for example "re" yields [reload] and "" yields both words.
        if (args.length != 1 || !sender.hasPermission(PERMISSION)) return Collections.emptyList();
        return Stream.of("reload", "clean")
            .filter(s -> s.startsWith(args[0].toLowerCase()))
            .collect(Collectors.toList());
    }
}
