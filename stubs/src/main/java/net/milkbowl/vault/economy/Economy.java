/*
 * Declares only three of Vault's methods.
 */
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

/**
 * 替身：代替 Vault API 的 net.milkbowl.vault.economy.Economy，由经济插件实现。
 */
public interface Economy {

    boolean has(Player player, double amount);

    double getBalance(Player player);

    EconomyResponse withdrawPlayer(Player player, double amount);
}
