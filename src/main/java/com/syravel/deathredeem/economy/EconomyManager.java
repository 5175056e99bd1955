/*
 * Wraps the server's registered Vault economy for balance checks and withdrawals. The provider is
 * looked up once, in the constructor, so an economy that registers later is never picked up.
 */
package com.syravel.deathredeem.economy;

import com.syravel.deathredeem.DeathRedeem;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * 经济管理器
 * <p>
 * 从服务管理器获取 Vault 的经济提供者，余额查询与扣款都交给它。
 */
public class EconomyManager {

    private Economy economy;

    public EconomyManager(DeathRedeem plugin) {
        RegisteredServiceProvider<Economy> provider =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (provider != null) {
            economy = provider.getProvider();
        }
        if (economy == null) {
            plugin.getLogger().warning("No Vault economy provider found, paid redeeming is unavailable.");
        }
    }

    /**
     * 是否找到了经济提供者
     */
    public boolean isEnabled() {
        return economy != null;
    }

    /**
     * This method, getBalance and withdraw all use economy directly, so callers must check
     * isEnabled first.
     */
    public boolean hasBalance(Player player, double amount) {
        return economy.has(player, amount);
    }

    public double getBalance(Player player) {
        return economy.getBalance(player);
    }

    /**
     * 扣款，经济插件报告成功时返回 true
     */
    public boolean withdraw(Player player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }
}
