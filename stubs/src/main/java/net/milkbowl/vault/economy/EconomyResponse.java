package net.milkbowl.vault.economy;

/**
 * 替身：代替 Vault API 的 net.milkbowl.vault.economy.EconomyResponse。
 */
public class EconomyResponse {

    /**
     * Holds only a success flag.
     */
    private final boolean success;

    public EconomyResponse(boolean success) {
        this.success = success;
    }

    public boolean transactionSuccess() {
        return success;
    }
}
