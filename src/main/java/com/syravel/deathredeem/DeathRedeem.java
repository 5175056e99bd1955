/*
 * Bukkit plugin entry point that, on enable, writes the default config and both language files,
 * builds the managers, registers the death and GUI-click listeners and the redeem and redeemadmin
 * commands, then loads stored records, and on disable saves them. The managers live in instance
 * fields and are handed out through getters, while the static instance gives access from code that
 * holds no plugin reference. Because the command constructors read managers through those getters,
 * every manager must exist before any command is built.
 */
package com.syravel.deathredeem;

import com.syravel.deathredeem.command.RedeemAdminCommand;
import com.syravel.deathredeem.command.RedeemCommand;
import com.syravel.deathredeem.config.ConfigManager;
import com.syravel.deathredeem.config.LangManager;
import com.syravel.deathredeem.economy.EconomyManager;
import com.syravel.deathredeem.gui.RedeemGUI;
import com.syravel.deathredeem.listener.DeathListener;
import com.syravel.deathredeem.manager.ItemPricingManager;
import com.syravel.deathredeem.manager.RedeemManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * DeathRedeem - 死亡物品赎回插件
 * 玩家可通过 /redeem list 查看并按价格赎回物品。
 */
public class DeathRedeem extends JavaPlugin {

    private static DeathRedeem instance;
    private ConfigManager configManager;
    private LangManager langManager;
    private EconomyManager economyManager;
    private RedeemManager redeemManager;
    private ItemPricingManager itemPricingManager;

    @Override
    public void onEnable() {
        // Set before any manager is constructed, so getInstance already returns this plugin while
        // the managers and listeners are being built.
        instance = this;

        // 保存默认配置文件
        saveDefaultConfig();
        // With replace set to false, a language file the server owner already edited stays on disk
        // untouched.
        saveResource("lang/zh_CN.yml", false);
        saveResource("lang/en_US.yml", false);

        // 初始化管理器（顺序很重要）
        configManager = new ConfigManager(this);
        langManager = new LangManager(this);
        economyManager = new EconomyManager(this);
        redeemManager = new RedeemManager(this);
        itemPricingManager = new ItemPricingManager(this, configManager);

        // 注册事件监听器
        getServer().getPluginManager().registerEvents(new DeathListener(this), this);
        getServer().getPluginManager().registerEvents(new RedeemGUI.ClickListener(), this);

        // 注册命令
        RedeemCommand redeemCommand = new RedeemCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml, so the null
        // checks skip registration instead of throwing.
        PluginCommand redeemCmd = getCommand("redeem");
        if (redeemCmd != null) {
            redeemCmd.setExecutor(redeemCommand);
            redeemCmd.setTabCompleter(redeemCommand);
        }

        RedeemAdminCommand adminCommand = new RedeemAdminCommand(this);
        PluginCommand adminCmd = getCommand("redeemadmin");
        if (adminCmd != null) {
            adminCmd.setExecutor(adminCommand);
            adminCmd.setTabCompleter(adminCommand);
        }

        // 加载存储数据
        redeemManager.loadAllData();

        getLogger().info("DeathRedeem v" + getDescription().getVersion() + " 已启用 / Enabled!");
    }

    @Override
    public void onDisable() {
        // 保存所有数据
        if (redeemManager != null) {
            // Guarded so saving is skipped if the manager was never created.
            redeemManager.saveAllData();
        }
        getLogger().info("DeathRedeem 已禁用 / Disabled!");
    }

    /**
     * 重载插件配置
     */
    public void reload() {
        // Must run first, because ConfigManager.reload reads plugin.getConfig(), and without it
        // the managers would re-read the old in-memory values; the economy and redeem managers are
        // not refreshed here.
        reloadConfig();
        configManager.reload();
        langManager.reload();
        itemPricingManager.reload();
        getLogger().info("Configuration reloaded!");
    }

    // ==================== Getters ====================

    public static DeathRedeem getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public RedeemManager getRedeemManager() {
        return redeemManager;
    }

    public ItemPricingManager getItemPricingManager() {
        return itemPricingManager;
    }
}
