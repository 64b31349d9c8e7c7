package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** Stand-in for PlaceholderAPI's PlaceholderExpansion: answers %identifier_params%. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value of one placeholder, or null to leave it as it stands. */
    public String onRequest(OfflinePlayer player, String params) {
        // Always null here; PlaceholderAPI's default hands the request on to onPlaceholderRequest.
        return null;
    }

    /** Registers under the identifier; false when that identifier is taken. */
    public boolean register() {
        return PlaceholderAPI.register(this);
    }
}
