/*
 * Prepares config text for players: apply fills %key% placeholders, chat translates & colour
 * codes, and actionBar sends the result to the action bar above the hotbar.
 */
package net.beltaza.paycore.lib.text;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** Text from the config made ready for players: placeholders filled and colour codes turned. */
public final class Text {

    private Text() {
    }

    /** Replaces each {@code %key%} by its value. */
    public static String apply(String text, Map<String, String> placeholders) {
        if (text == null) return "";
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Keys are replaced in map order, and later keys work on the earlier results, so a
            // value that contains %other% is itself filled when other comes later. Example: with
            // name=Bob, "Hi %name%" gives "Hi Bob".
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return text;
    }

    /** Turns {@code &}-colour codes into the ones the client shows. */
    public static String chat(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Shows the text, colour codes turned, as the player's action bar. */
    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }
}
