package net.beltaza.paycore;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.paycore.lib.economy.EconomyHook;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion for Paycore.
 *
 * <p>{@code %skpaycore_<id>%}
 * <ul>
 *   <li>{@code balance} / {@code balance_raw} - the player's own money, formatted and raw</li>
 *   <li>{@code economy} / {@code known_players}</li>
 *   <li>{@code minimum} / {@code maximum}</li>
 *   <li>{@code accepting} / {@code alerts} / {@code confirming}</li>
 * </ul>
 *
 * <p>The plugin only touches this class once PlaceholderAPI is known to be
 * installed, so PlaceholderAPI is never required just to load the plugin.
 */
final class PaycorePlaceholders extends PlaceholderExpansion {

    private final PaycorePlugin plugin;

    private PaycorePlaceholders(PaycorePlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the expansion; returns whether PlaceholderAPI accepted it. */
    static boolean register(PaycorePlugin plugin) {
        return new PaycorePlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skpaycore";
    }

    @Override
    public String getAuthor() {
        return "Example Team";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // Identifiers match case-insensitively. Locale.ROOT keeps the lowering the same whatever
        // the server's default locale is.
        String id = identifier.toLowerCase(Locale.ROOT);
        PayPrefs prefs = plugin.prefs();
        // prefs is only created in start(), so until then every placeholder, including the
        // server-level ones, renders as an empty string.
        if (prefs == null) {
            return "";
        }

        // Server-level values - no player needed.
        switch (id) {
            case "economy":
                return String.valueOf(plugin.economy().available());
            case "known_players":
                return String.valueOf(plugin.names().size());
            case "minimum":
                return EconomyHook.format(plugin.minimumAmount());
            case "maximum":
                // Double.MAX_VALUE is how applySettings() stores "no upper limit" (a configured
                // maximum of 0 or less). It is shown as "-" instead of a huge number.
                return plugin.maximumAmount() >= Double.MAX_VALUE
                        ? "-" : EconomyHook.format(plugin.maximumAmount());
            default:
                break;
        }

        // Everything below is about a specific player, which a request does not
        // have to come with.
        if (player == null) {
            return "";
        }

        // Only ids not matched by the server-level switch reach this point.
        switch (id) {
            case "balance":
                return EconomyHook.format(plugin.economy().balance(player));
            case "balance_raw":
                return String.valueOf(plugin.economy().balance(player));
            case "accepting":
                // "accepting" is the inverse of blocked: true means the player takes payments.
                return String.valueOf(!prefs.blocked(player.getUniqueId()));
            case "alerts":
                // "alerts" is the inverse of silent.
                return String.valueOf(!prefs.silent(player.getUniqueId()));
            case "confirming":
                return String.valueOf(prefs.confirms(player.getUniqueId()));
            default:
                return "";
        }
    }
}
