/*
 * Shows the confirmation inventory for one pending payment, with a fixed target and a fixed
 * amount, and fills the configured layout with the target name, the amount, the viewer's balance
 * and the balance after paying. A click in the top inventory is mapped to its configured action.
 * "confirm" closes the window and hands the payment to plugin.transfer, and "cancel" closes it and
 * tells the payer. The settled flag lets only the first accepted click act.
 */
package net.beltaza.paycore;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.paycore.lib.gui.ItemSpec;
import net.beltaza.paycore.lib.gui.Menu;
import net.beltaza.paycore.lib.gui.MenuConfig;
import net.beltaza.paycore.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The "are you sure?" window for a payment. Title, rows, items and button
 * actions come from the plugin's confirm menu config.
 */
public final class ConfirmMenu extends Menu {

    private final PaycorePlugin plugin;
    private final MenuConfig config;
    private final PaycorePlugin.Target target;
    private final double amount;
    /**
     * Set when the menu object is constructed, and the confirm delay is measured from this moment.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Set before the window is closed or the transfer runs, so any later click is ignored and the
     * payment cannot be made twice.
     */
    private boolean settled;

    public ConfirmMenu(Player player, PaycorePlugin plugin, PaycorePlugin.Target target, double amount) {
        super(player);
        this.plugin = plugin;
        this.config = plugin.confirmMenuConfig();
        this.target = target;
        this.amount = amount;
    }

    @Override protected String title() {
        return Text.apply(config.title(), placeholders());
    }

    @Override protected int rows() {
        return config.rows();
    }

    private Map<String, String> placeholders() {
        // The balance is read again on every call, and title() and draw() each call this method.
        double balance = plugin.economy().balance(viewer);
        Map<String, String> values = new HashMap<>();
        values.put("player", target.name());
        values.put("amount", PaycorePlugin.money(amount));
        values.put("balance", PaycorePlugin.money(balance));
        // Clamped at zero, so a balance of 30 and an amount of 50 show 0, not -20.
        values.put("balance_after", PaycorePlugin.money(Math.max(0, balance - amount)));
        return values;
    }

    @Override protected void draw() {
        Map<String, String> values = placeholders();
        config.render(getInventory(), values);

        ItemSpec head = config.item("target_head");
        // The target's skin is only put on the head when skins are shown.
        if (head == null || !plugin.showSkins()) return;

        for (int slot : config.slotsOfAction("target_head")) {
            // A new item is built for each slot. Its owner is set only when the built meta is a
            // SkullMeta, so a non-head item is placed unchanged.
            ItemStack item = head.build(values);
            if (item.getItemMeta() instanceof SkullMeta meta) {
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(target.uuid()));
                item.setItemMeta(meta);
            }
            getInventory().setItem(slot, item);
        }
    }

    @Override protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        if (settled) return;

        String action = config.actionAt(event.getSlot());
        if (action == null) return;

        switch (action) {
            case "confirm" -> {
                // Clicks right after opening are ignored.
                if (System.currentTimeMillis() - openedAt < plugin.confirmClickDelayMillis()) return;
                settled = true;
                plugin.sounds().play(viewer, "click");
                viewer.closeInventory();
                plugin.transfer(viewer, target, amount);
            }
            case "cancel" -> {
                // Cancel has no click delay, unlike confirm.
                settled = true;
                viewer.closeInventory();
                plugin.tell(viewer, "pay-cancelled");
                plugin.sounds().play(viewer, "cancel");
            }
            default -> { }
        }
    }

}
