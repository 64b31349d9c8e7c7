package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

/** Stand-in for PlaceholderAPI: the registered expansions of the running server, and the filling. */
public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    /**
     * Expansions are kept per running Server here, so each new test server starts with none;
     * PlaceholderAPI keeps one registry for the whole server.
     */
    private static final Map<Server, Map<String, PlaceholderExpansion>> EXPANSIONS = new WeakHashMap<>();

    private PlaceholderAPI() {
    }

    private static synchronized Map<String, PlaceholderExpansion> expansions() {
        return EXPANSIONS.computeIfAbsent(Bukkit.getServer(), server -> new HashMap<>());
    }

    public static synchronized boolean register(PlaceholderExpansion expansion) {
        return expansions().putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Fills each %identifier_params% through its expansion; unknown ones stay as they stand. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions().get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }
}
