package net.beltaza.paycore;

import java.util.Map;

import net.beltaza.paycore.lib.SKModule;
import net.beltaza.paycore.lib.config.ConfigFile;
import net.beltaza.paycore.lib.economy.EconomyHook;
import net.beltaza.paycore.lib.platform.Startup;
import net.beltaza.paycore.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * The base class of the plugin: loads the config, hooks the economy and runs
 * the startup, disabling the plugin if it fails.
 */
public abstract class PaycoreBase extends SKModule {

    private ConfigFile config;
    private EconomyHook economy;

    // --------------------------------------------------------------------------
    // Frame
    // --------------------------------------------------------------------------

    /** Plugin startup, after config and economy exist. Throws on error; the plugin then disables itself. */
    protected abstract void start() throws Exception;

    protected void stop() {}

    @Override
    public final void onEnable() {
        // The config and economy are set up before start(), so start() can use both.
        config = new ConfigFile(this, "settings.yml").load(true, "amount-suffixes");
        economy = new EconomyHook(this);
        economy.hook();

        try {
            start();
            // Only reached when start() returned normally.
            Startup.announce(this);
        } catch (Exception broken) {
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/" + config.realPath());
            // The trace goes to the console after the path hint, so the hint tells the owner which
            // file to look at.
            broken.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    // --------------------------------------------------------------------------
    // Services
    // --------------------------------------------------------------------------

    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }

    /**
     * The {@code prefix} from settings.yml, empty when nothing stands there.
     */
    protected String prefix() {
        String value = config.yaml().getString("prefix", "");
        // Callers always get a string, never null.
        return value == null ? "" : value;
    }

    /**
     * Sends a message from the config, with the prefix, placeholders filled in
     * and colour codes turned. A missing or empty message sends nothing.
     */
    protected void message(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = config.yaml().getString("messages." + key, "");
        // An empty message in the config switches that message off.
        if (text == null || text.isEmpty()) return;
        // The prefix is joined before placeholders are filled, so placeholders in the prefix work
        // too. Colour turning comes last, so it also covers text put in by placeholders.
        sender.sendMessage(Text.chat(Text.apply(prefix() + text, placeholders)));
    }

    protected void message(CommandSender sender, String key) {
        message(sender, key, Map.of());
    }

}
