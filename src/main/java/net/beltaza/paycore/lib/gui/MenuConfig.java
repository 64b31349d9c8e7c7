/*
 * Parses a menu layout section into a title, a row count clamped to a chest's size and an ordered
 * map of item specs. Items it cannot use are logged and skipped. Menus then call render to place
 * the built items into their inventory, and use actionAt or slotsOfAction to map clicks back to an
 * item's action. Item order follows the config's key order, which decides which item wins when two
 * share a slot.
 */
package net.beltaza.paycore.lib.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;

/**
 * A menu layout read from the config: a title, a number of rows and the items,
 * each keyed by an id. An item the layout cannot use is logged with its key and
 * left out, so one typo does not take the whole menu down.
 */
public final class MenuConfig {

    private final String title;
    private final int rows;
    private final Map<String, ItemSpec> items;

    private MenuConfig(String title, int rows, Map<String, ItemSpec> items) {
        this.title = title;
        this.rows = rows;
        this.items = items;
    }

    /** Reads the layout at {@code path} of the root; a missing section gives an empty menu. */
    public static MenuConfig load(ConfigurationSection root, String path, Logger log) {
        ConfigurationSection section = root.getConfigurationSection(path);
        if (section == null) {
            log.warning("No menu layout at " + path + " - the menu stays empty.");
            // Three rows with no items, so a menu built on this still opens.
            return new MenuConfig("", 3, Map.of());
        }
        // A chest has one to six rows.
        int rows = Math.max(1, Math.min(6, section.getInt("rows", 3)));
        // LinkedHashMap keeps the config order that render and actionAt depend on.
        Map<String, ItemSpec> items = new LinkedHashMap<>();
        ConfigurationSection itemSection = section.getConfigurationSection("items");
        // A missing items section iterates nothing; only the direct children are read, and each
        // child is one item id.
        for (String id : itemSection == null ? List.<String>of() : itemSection.getKeys(false)) {
            ConfigurationSection entry = itemSection.getConfigurationSection(id);
            // A child that is a plain value rather than a section is dropped without a log. The
            // key passed on is the full path for the warning, such as menu.items.close.
            ItemSpec item = entry == null ? null : item(entry, rows, path + ".items." + id, log);
            if (item != null) items.put(id, item);
        }
        return new MenuConfig(section.getString("title", ""), rows, items);
    }

    private static ItemSpec item(ConfigurationSection entry, int rows, String key, Logger log) {
        // matchMaterial accepts names in any case, such as stone for STONE; one it cannot match
        // gives null, and the whole item is dropped.
        Material material = Material.matchMaterial(entry.getString("material", ""));
        if (material == null) {
            log.warning(key + ": unknown material '" + entry.getString("material", "") + "' - left out.");
            return null;
        }
        // An absent slots key gives an empty list, so such an item is kept but drawn nowhere.
        List<Integer> slots = entry.getIntegerList("slots");
        // One bad slot drops the whole item, not just that slot. With 3 rows the valid range is 0
        // to 26, so slot 27 is rejected.
        for (int slot : slots) {
            if (slot < 0 || slot >= rows * 9) {
                log.warning(key + ": slot " + slot + " is outside the " + rows + " rows - left out.");
                return null;
            }
        }
        return new ItemSpec(material, entry.getString("name", null), entry.getStringList("lore"),
                slots, entry.getString("action", null));
    }

    public String title() {
        return title;
    }

    public int rows() {
        return rows;
    }

    /** Puts every item into each of its slots, built with the placeholders. */
    public void render(Inventory inventory, Map<String, String> placeholders) {
        for (ItemSpec item : items.values()) {
            for (int slot : item.slots()) {
                // A new stack is built for every slot, so slots never share one ItemStack, and a
                // later item overwrites an earlier one in a shared slot.
                inventory.setItem(slot, item.build(placeholders));
            }
        }
    }

    /** The item of that id, or null. */
    public ItemSpec item(String id) {
        return items.get(id);
    }

    /** The slots whose item has that action. */
    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (ItemSpec item : items.values()) {
            if (Objects.equals(item.action(), action)) slots.addAll(item.slots());
        }
        return slots;
    }

    /** The action of the item in that slot, or null. A later item in the same slot wins, as it is drawn last. */
    public String actionAt(int slot) {
        String action = null;
        for (ItemSpec item : items.values()) {
            // There is no break, so the last matching item decides, which is the one render drew
            // last.
            if (item.slots().contains(slot)) action = item.action();
        }
        return action;
    }
}
