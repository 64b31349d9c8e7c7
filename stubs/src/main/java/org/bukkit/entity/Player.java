package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Stand-in for Bukkit's Player: a player of the stand-in server, whose uuid is
 * derived from the name as on an offline-mode server. What the player is sent,
 * hears and sees is printed to the server's console.
 */
public final class Player extends OfflinePlayer implements CommandSender, Entity {

    private final Server server;
    private final Inventory crafting = new Inventory(null, 5, "Crafting");
    private volatile boolean online;
    private volatile boolean op;
    private volatile InventoryView open;

    public Player(Server server, String name) {
        super(Server.offlineUuid(name), name);
        this.server = server;
    }

    @Override public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override public void sendMessage(String message) {
        server.print(getName(), message);
    }

    @Override public boolean hasPermission(String permission) {
        return server.permitted(permission, op);
    }

    public boolean canSee(Player other) {
        // Always true here, whereas Bukkit returns false for a player hidden from this one with
        // hidePlayer.
        return true;
    }

    public Location getLocation() {
        // A new Location on every call, not where the player stands, as Bukkit would give.
        return new Location();
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        // Only prints the sound name; location, volume and pitch are ignored and nothing is
        // played.
        server.print(getName() + " sound", sound);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Spigot's extra player methods: chat components. */
    public final class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            server.print(getName() + (type == ChatMessageType.ACTION_BAR ? " action bar" : ""),
                    BaseComponent.toLegacyText(components));
        }
    }

    /** Opens the inventory and prints its title and filled slots. */
    public InventoryView openInventory(Inventory inventory) {
        open = new InventoryView(inventory);
        server.print(getName() + " menu", inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            String name = item.getItemMeta().getDisplayName();
            String skin = item.getItemMeta() instanceof SkullMeta skull && skull.getOwningPlayer() != null
                    ? " (skin of " + skull.getOwningPlayer().getName() + ")" : "";
            server.out().println("  slot " + slot + ": "
                    + (name == null ? item.getType().name() : ChatColor.stripColor(name)) + skin);
        }
        return open;
    }

    public void closeInventory() {
        if (open == null) return;
        open = null;
        server.out().println("[" + getName() + " menu closed]");
    }

    /** The open menu, or the player's own crafting view when none is open. */
    public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : new InventoryView(crafting);
    }

    @Override public EntityScheduler getScheduler() {
        // Always throws here, unlike Paper and Folia, where every entity returns its own
        // scheduler.
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }
}
