/*
 * Completes player names for commands, listing the online players whose names start with the typed
 * prefix and leaving out those the sending player cannot see.
 */
package net.beltaza.paycore.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Player lookups shared by the commands. */
public final class Players {

    private Players() {
    }

    /**
     * The names of the online players that the sender can see, starting with
     * the partial name, case ignored. A new list, so the caller may add to it;
     * a vanished player is not offered to a player who cannot see them.
     */
    public static List<String> visibleNames(CommandSender sender, String partial) {
        String start = partial.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The console and other senders that are not players see everyone; canSee is false for
            // a player hidden from this viewer.
            if (sender instanceof Player viewer && !viewer.canSee(player)) continue;
            // Both sides are lowered with Locale.ROOT, so "al" matches Alice, and the name is
            // returned as the player wrote it.
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(start)) names.add(player.getName());
        }
        return names;
    }
}
