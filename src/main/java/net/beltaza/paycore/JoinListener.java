package net.beltaza.paycore;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Remembers the name of every player who joins, keyed by uuid.
 */
public final class JoinListener implements Listener {

    private final PaycorePlugin plugin;

    public JoinListener(PaycorePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Runs on every join, not only the first, with the name the player has at that moment.
        plugin.names().remember(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

}
