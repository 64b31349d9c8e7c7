/*
 * Holds one parsed menu item and turns it into a fresh ItemStack on demand. MenuConfig creates it
 * and reads its slots and action, while build fills the name and lore from a given placeholder map
 * on every call, so the same spec can show different values for each viewer.
 */
package net.beltaza.paycore.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.paycore.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One item of a menu layout as the config describes it: what it looks like,
 * where it stands and what a click on it does.
 */
public final class ItemSpec {

    private final Material material;
    private final String name;
    private final List<String> lore;
    private final List<Integer> slots;
    private final String action;

    ItemSpec(Material material, String name, List<String> lore, List<Integer> slots, String action) {
        this.material = material;
        this.name = name;
        // Copied into unmodifiable lists, so the layout cannot change after parsing and slots()
        // can be handed out directly.
        this.lore = List.copyOf(lore);
        this.slots = List.copyOf(slots);
        this.action = action;
    }

    List<Integer> slots() {
        return slots;
    }

    String action() {
        return action;
    }

    /** A new stack, with the name and lore filled with the placeholders and colour codes turned. */
    public ItemStack build(Map<String, String> placeholders) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Materials such as air have no meta, so the bare stack is returned.
        if (meta == null) return item;
        if (name != null) meta.setDisplayName(Text.chat(Text.apply(name, placeholders)));
        List<String> lines = new ArrayList<>();
        for (String line : lore) lines.add(Text.chat(Text.apply(line, placeholders)));
        meta.setLore(lines);
        item.setItemMeta(meta);
        return item;
    }
}
