/*
 * Wraps the Vault Economy service registered with the server. The provider is looked up lazily and
 * looked up again while it is absent, and reads fall back to zero when there is none. The field is
 * volatile so that a lookup made on one thread is seen on the others.
 */
package net.beltaza.paycore.lib.economy;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The server's economy, reached through Vault. This plug-in keeps no balances
 * of its own: every read and change goes to the registered provider.
 */
public final class EconomyHook {

    private final Plugin plugin;
    private volatile Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks up the economy that is registered with the server right now. */
    public void hook() {
        RegisteredServiceProvider<Economy> provider =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        // Every call replaces the held provider, so hook() also picks up a changed registration,
        // or clears it when none is left.
        economy = provider == null ? null : provider.getProvider();
    }

    /**
     * Whether there is an economy. While there is none, every call looks again,
     * since an economy plug-in may register after this one.
     */
    public boolean available() {
        if (economy == null) hook();
        return economy != null;
    }

    /** The balance, or 0 while there is no economy. */
    public double balance(OfflinePlayer player) {
        return available() ? economy.getBalance(player) : 0;
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        // The result is the provider's own transactionSuccess flag, so the provider alone decides
        // whether the amount can be taken.
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    /** The one money format of every message: grouped thousands, two decimals, 1234.5 gives 1,234.50. */
    public static String format(double amount) {
        // Locale.ROOT keeps the comma grouping and the dot decimal whatever the server's locale
        // is; a negative amount keeps its sign, so -5 gives -5.00.
        return String.format(Locale.ROOT, "%,.2f", amount);
    }
}
