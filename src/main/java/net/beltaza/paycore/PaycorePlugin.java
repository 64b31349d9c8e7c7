package net.beltaza.paycore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.paycore.lib.config.ConfigFile;
import net.beltaza.paycore.lib.economy.EconomyHook;
import net.beltaza.paycore.lib.gui.MenuConfig;
import net.beltaza.paycore.lib.gui.MenuListener;
import net.beltaza.paycore.lib.gui.Menus;
import net.beltaza.paycore.lib.platform.Scheduler;
import net.beltaza.paycore.lib.storage.Storage;
import net.beltaza.paycore.lib.storage.StorageFactory;
import net.beltaza.paycore.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Player-to-player payments on top of the server's economy: validation,
 * transfers with refund on failure, the confirm dialog and the settings they use.
 */
public final class PaycorePlugin extends PaycoreBase {
    private Storage storage;

    /**
     * Single-threaded, always: queued writes run one at a time in the order they
     * were submitted, so two saves can never interleave.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKPaycore-Save"));

    private PayPrefs prefs;
    private PlayerNames names;
    private Sounds sounds;
    private Scheduler.Task saveTask;

    // ------------------------------------------------------------------ dialogs

    /** menu-confirm.yml, loaded separately from settings.yml. */
    private ConfigFile confirmMenuFile;

    /** The confirm dialog's layout. */
    private MenuConfig confirmMenuConfig;

    // ------------------------------------------------------- cached config
    // Read once per reload in applySettings() and handed out as plain fields.

    private boolean payEnabled;
    private double minimumAmount;
    private double maximumAmount;
    private boolean wholeAmounts;
    private boolean allowSelf;
    private boolean allowOffline;
    private long payCooldownMillis;
    private Map<Character, Double> suffixes = Map.of();
    private boolean confirmDefaultOn;
    private long confirmClickDelayMillis;
    private boolean showSkins;
    private boolean ecoAllowAll;
    private boolean ecoAllowClearAll;

    private String permissionPay;
    private String permissionBalance;
    private String permissionBalanceOthers;
    private String permissionToggle;
    private String permissionAdmin;

    /** Per-player pay cooldown: the instant each player last completed a transfer. */
    private final Map<UUID, Long> lastPaidAt = new ConcurrentHashMap<>();

    /**
     * Every player that is mid-transfer. A payment is several steps that are not
     * atomic - take from one account, credit another, maybe refund - so a second
     * transfer from the same player is refused until the first has finished.
     */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();

    @Override
    protected void start() {
        confirmMenuFile = new ConfigFile(this, "menu-confirm.yml").load(true);
        // Settings are read before prefs exist, so confirmDefaultOn already holds the config value
        // when it is handed to prefs below.
        applySettings();

        storage = StorageFactory.build(this, config().yaml().getConfigurationSection("storage"));
        prefs = new PayPrefs(this, storage, writer);
        // The default is applied before the stored switches are loaded.
        prefs.confirmDefault(confirmDefaultOn);
        names = new PlayerNames(this, storage, writer);
        // Loading comes after confirmDefault(), as the comment above requires.
        prefs.load();
        names.load();

        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion class is only touched once this check passes, so a
            // missing PlaceholderAPI can never fail to load the plugin.
            if (PaycorePlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skpaycore_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        PayCommands commands = new PayCommands(this);
        bind("pay", commands);
        bind("balance", commands);
        bind("eco", commands);
        bind("payments", commands);
        bind("payalerts", commands);
        bind("payconfirm", commands);

        // The interval is floored at 30 s, with a default of 300 s. seconds * 20 turns it into
        // server ticks, so 300 s becomes 6000 ticks. Each save is queued behind any pending writes
        // on the writer thread.
        long seconds = Math.max(30, config().yaml().getInt("data.save-interval-seconds", 300));
        saveTask = Scheduler.timer(this,
                () -> submit(storage::flush), seconds * 20L, seconds * 20L);

        if (!economy().available()) {
            getLogger().warning("No Vault economy is registered yet. /pay and /balance will refuse "
                    + "politely until one is - this plugin has no balances of its own, and that is on purpose.");
        }
        getLogger().info("Ready: " + names.size() + " known players, " + prefs.size()
                + " with switches set" + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    /** Binds one command to the shared handler. A missing entry is a plugin.yml
     * problem, not a crash - said out loud instead of a null pointer. */
    private void bind(String name, PayCommands commands) {
        if (getCommand(name) == null) {
            getLogger().warning("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        getCommand(name).setExecutor(commands);
        getCommand(name).setTabCompleter(commands);
    }

    @Override
    protected void stop() {
        closeOpenMenus();

        // The timer is cancelled before the writer shuts down, so it stops producing flushes that
        // would only be rejected.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        // Stop accepting writes and let the queued ones drain before the final flush.
        writer.shutdown();
        try {
            // After the 10 s timeout shutdown carries on regardless. The final save below then
            // runs on this thread while a queued write may still be running.
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                getLogger().warning("A pending save did not finish within 10s.");
            }
        } catch (InterruptedException ex) {
            // This restores the interrupt flag. The final save below still runs.
            Thread.currentThread().interrupt();
        }
        // These can still be null if start() failed before assigning them.
        if (prefs != null) {
            prefs.saveAll();
        }
        if (storage != null) {
            storage.flush();
            storage.close();
        }
        HandlerList.unregisterAll(this);
    }

    /** Closes every confirm dialog that is still open. */
    private void closeOpenMenus() {
        Menus.closeAll(this, holder -> holder instanceof ConfirmMenu);
    }

    /**
     * Re-reads both config files and re-applies every setting from them.
     */
    public void reload() {
        // Open dialogs are closed before the layout they were built from is replaced.
        closeOpenMenus();
        config().load(true);
        confirmMenuFile.load(true);
        applySettings();
        // The server-wide confirm default may have changed with the config.
        prefs.confirmDefault(confirmDefaultOn);
    }

    /** Copies every hot-path setting out of settings.yml and menu-confirm.yml once. */
    private void applySettings() {
        ConfigurationSection c = config().yaml();

        payEnabled = c.getBoolean("pay.enabled", true);
        // The minimum is never below 0.01, so a configured 0 or negative value becomes 0.01.
        minimumAmount = Math.max(0.01, c.getDouble("pay.minimum", 1.0));
        maximumAmount = c.getDouble("pay.maximum", 0.0);
        // A maximum of 0 or less means no cap. It is stored as Double.MAX_VALUE, which the
        // placeholders show as "-".
        if (maximumAmount <= 0.0) {
            maximumAmount = Double.MAX_VALUE;
        }
        wholeAmounts = c.getBoolean("pay.whole-amounts-only", true);
        allowSelf = c.getBoolean("pay.allow-self", false);
        allowOffline = c.getBoolean("pay.allow-offline", true);
        // A negative cooldown counts as none. Seconds become milliseconds, so 5 becomes 5000.
        payCooldownMillis = Math.max(0, c.getInt("pay.cooldown-seconds", 0)) * 1000L;

        Map<Character, Double> suffixMap = new HashMap<>();
        ConfigurationSection suffixSection = c.getConfigurationSection("amount-suffixes");
        if (suffixSection != null) {
            for (String key : suffixSection.getKeys(false)) {
                if (key.isEmpty()) {
                    continue;
                }
                double multiplier = suffixSection.getDouble(key, 0);
                if (multiplier > 0) {
                    // Only the first character of each key is used, lowercased. "K" and "k"
                    // therefore land on the same suffix and the later key overwrites the earlier
                    // one. Multipliers of 0 or less are skipped.
                    suffixMap.put(Character.toLowerCase(key.charAt(0)), multiplier);
                }
            }
        }
        // The whole map is replaced at once and cannot be modified, so callers of suffixes() see
        // either the old set or the new one.
        suffixes = Map.copyOf(suffixMap);

        confirmDefaultOn = c.getBoolean("confirm.default-on", false);
        // A negative click delay becomes 0.
        confirmClickDelayMillis = Math.max(0, c.getInt("confirm.click-delay-millis", 300));
        showSkins = c.getBoolean("confirm.show-player-skins", true);

        ecoAllowAll = c.getBoolean("eco.allow-all", false);
        ecoAllowClearAll = c.getBoolean("eco.allow-clear-all", false);

        permissionPay = c.getString("permissions.pay", "skpaycore.pay");
        permissionBalance = c.getString("permissions.balance", "skpaycore.balance");
        permissionBalanceOthers = c.getString("permissions.balance-others", "skpaycore.balance.others");
        permissionToggle = c.getString("permissions.toggle", "skpaycore.toggle");
        permissionAdmin = c.getString("permissions.admin", "skpaycore.admin");

        // Sounds and the dialog layout are rebuilt on every reload, not patched in place.
        sounds = new Sounds(c.getConfigurationSection("sounds"));

        confirmMenuConfig = MenuConfig.load(
                confirmMenuFile.yaml(), "menu.layout", getLogger());
    }

    // ----------------------------------------------------------------- wiring

    @Override
    public EconomyHook economy() {
        return super.economy();
    }

    @Override
    public ConfigFile config() {
        return super.config();
    }

    public PayPrefs prefs() {
        return prefs;
    }

    public PlayerNames names() {
        return names;
    }

    public Sounds sounds() {
        return sounds;
    }

    public MenuConfig confirmMenuConfig() {
        return confirmMenuConfig;
    }

    /** The grace period between opening the dialog and it accepting a click, in ms. */
    public long confirmClickDelayMillis() {
        return confirmClickDelayMillis;
    }

    /** Whether the dialog renders the recipient's own skin, or the generic head. */
    public boolean showSkins() {
        return showSkins;
    }

    public boolean ecoAllowAll() {
        return ecoAllowAll;
    }

    public boolean ecoAllowClearAll() {
        return ecoAllowClearAll;
    }

    public Map<Character, Double> suffixes() {
        return suffixes;
    }

    public double minimumAmount() {
        return minimumAmount;
    }

    public double maximumAmount() {
        return maximumAmount;
    }

    public String permissionPay() {
        return permissionPay;
    }

    public String permissionBalance() {
        return permissionBalance;
    }

    public String permissionBalanceOthers() {
        return permissionBalanceOthers;
    }

    public String permissionToggle() {
        return permissionToggle;
    }

    public String permissionAdmin() {
        return permissionAdmin;
    }

    /** A missing or empty permission lets everyone through. */
    public boolean allowed(CommandSender sender, String permission) {
        // Setting a permission to an empty string in settings.yml turns that check off for everyone.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /**
     * Queues work on the single writer thread, in the order it was asked for.
     * The final flush happens in {@link #stop()}.
     */
    private void submit(Runnable action) {
        try {
            // A rejected task is dropped without a log line. That only happens after stop() has
            // shut the writer down.
            writer.execute(action);
        } catch (RejectedExecutionException gone) {
            // The writer has been shut down; the plugin is disabling.
        }
    }

    /**
     * Sends a message and, when settings.yml has an action-bars entry for the key,
     * the same text as an action bar. A blank action bar entry stays silent.
     */
    public void tell(CommandSender to, String key, Map<String, String> placeholders) {
        message(to, key, placeholders);
        if (to instanceof Player p) {
            String bar = config().yaml().getString("action-bars." + key, "");
            // A missing action-bar entry defaults to an empty string, so only the chat message is
            // sent.
            if (bar != null && !bar.isEmpty()) {
                Text.actionBar(p, Text.apply(bar, placeholders));
            }
        }
    }

    public void tell(CommandSender to, String key) {
        tell(to, key, Map.of());
    }

    /** A refusal - message plus the error cue. */
    public void refuse(CommandSender to, String key, Map<String, String> placeholders) {
        tell(to, key, placeholders);
        if (to instanceof Player p) {
            sounds.play(p, "error");
        }
    }

    public void refuse(CommandSender to, String key) {
        refuse(to, key, Map.of());
    }

    // ------------------------------------------------------------- recipients

    /** Money is always shown the same way. */
    public static String money(double amount) {
        // This is the same formatting as EconomyHook.format, kept here so every message renders
        // money identically.
        return EconomyHook.format(amount);
    }

    /** Locale-safe lowercase, for names/players that may not be ASCII. */
    public static String lower(String value) {
        // Null becomes an empty string, so callers never need a null check.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /** Who a typed name could refer to. */
    public record Target(UUID uuid, String name, boolean online) {
    }

    /** An online player wins over the offline index - they exist right now. */
    public Target lookup(String typed) {
        // An online match wins even when the offline index maps the same name to another UUID.
        // Returns null when neither source knows the name.
        Player online = Bukkit.getPlayerExact(typed);
        if (online != null) {
            return new Target(online.getUniqueId(), online.getName(), true);
        }
        PlayerNames.Known known = names.find(typed);
        if (known != null) {
            return new Target(known.uuid(), known.name(), false);
        }
        return null;
    }

    /** The online player if there is one, otherwise the offline account. */
    public OfflinePlayer account(Target target) {
        Player online = Bukkit.getPlayer(target.uuid());
        return online != null ? online : Bukkit.getOfflinePlayer(target.uuid());
    }

    // ------------------------------------------------------------- validation

    /**
     * Whether a payment of this size may happen right now. Shared by {@code /pay}
     * and the dialog, so the two can never disagree about what is allowed.
     *
     * @return the rounded amount on success, or -1 after telling the sender why
     */
    public double validate(Player from, Target to, double amount) {
        if (!payEnabled) {
            refuse(from, "pay-disabled");
            return -1;
        }
        if (!allowed(from, permissionPay)) {
            refuse(from, "no-permission");
            return -1;
        }
        if (!allowSelf && to.uuid().equals(from.getUniqueId())) {
            refuse(from, "pay-self");
            return -1;
        }
        if (!allowOffline && Bukkit.getPlayer(to.uuid()) == null) {
            refuse(from, "pay-offline", Map.of("player", to.name()));
            return -1;
        }
        if (prefs.blocked(to.uuid())) {
            refuse(from, "pay-blocked", Map.of("player", to.name()));
            return -1;
        }

        double value = amount;
        // NaN compares false against every number, so without this check it would slip past the
        // minimum, maximum and balance checks below. Infinities are refused here too.
        if (!Double.isFinite(value) || value <= 0) {
            refuse(from, "invalid-amount", Map.of("input", String.valueOf(amount)));
            return -1;
        }
        // Flooring happens before the limit checks and the floored value is what gets moved. With
        // a minimum of 1, an input of 1.9 pays 1, and 0.5 becomes 0 and is refused as too low
        // rather than invalid.
        if (wholeAmounts) {
            value = Math.floor(value);
        }
        if (value < minimumAmount) {
            refuse(from, "amount-too-low", Map.of("minimum", money(minimumAmount)));
            return -1;
        }
        if (value > maximumAmount) {
            refuse(from, "amount-too-high", Map.of("maximum", money(maximumAmount)));
            return -1;
        }

        long waiting = cooldownLeft(from.getUniqueId());
        if (waiting > 0) {
            refuse(from, "pay-cooldown",
                    Map.of("seconds", String.valueOf((waiting + 999) / 1000)));
            return -1;
        }

        if (!economy().available()) {
            refuse(from, "no-economy");
            return -1;
        }
        // This balance check only picks the message. withdraw() can still refuse, and transfer()
        // handles that separately.
        if (economy().balance(from) < value) {
            refuse(from, "not-enough-money", Map.of(
                    "amount", money(value), "balance", money(economy().balance(from))));
            return -1;
        }
        return value;
    }

    private long cooldownLeft(UUID from) {
        if (payCooldownMillis <= 0) {
            return 0;
        }
        Long last = lastPaidAt.get(from);
        if (last == null) {
            return 0;
        }
        long since = System.currentTimeMillis() - last;
        // Example: with a 5000 ms cooldown and the last payment 3200 ms ago, 1800 ms remain.
        return since >= payCooldownMillis ? 0 : payCooldownMillis - since;
    }

    // ---------------------------------------------------------------- transfer

    /**
     * Moves money. Never touches a balance directly: it withdraws from one
     * account and deposits into the other through the hook, and if the second
     * half fails the first is undone.
     *
     * @return true when the payment happened
     */
    public boolean transfer(Player from, Target to, double amount) {
        // Validation runs before the in-flight slot is taken. A refused payment never occupies the
        // slot.
        double value = validate(from, to, amount);
        if (value < 0) {
            return false;
        }

        // Taken first, released in the finally no matter what - including an
        // exception thrown out of the economy.
        UUID sender = from.getUniqueId();
        // add() returns false when the sender is already present, so this one call both claims the
        // slot and rejects a second concurrent transfer.
        if (!inFlight.add(sender)) {
            refuse(from, "pay-busy");
            return false;
        }
        try {
            OfflinePlayer payee = account(to);

            // A provider's withdraw() reports refusal by returning false, but one
            // can also throw.
            boolean taken;
            try {
                taken = economy().withdraw(from, value);
            } catch (RuntimeException ex) {
                // Whether the debit happened is unknown, so the log line asks for
                // the balance to be checked by hand.
                getLogger().log(Level.SEVERE, "The economy threw while taking " + value
                        + " from " + from.getName() + " - the payment to " + to.name()
                        + " was abandoned. Check that balance by hand.", ex);
                refuse(from, "pay-stuck", Map.of("player", to.name(), "amount", money(value)));
                return false;
            }
            if (!taken) {
                refuse(from, "not-enough-money", Map.of(
                        "amount", money(value), "balance", money(economy().balance(from))));
                return false;
            }

            // Now money has moved, so a failed or throwing deposit is refunded.
            boolean credited;
            try {
                credited = economy().deposit(payee, value);
            } catch (RuntimeException ex) {
                credited = false;
                getLogger().log(Level.SEVERE, "The economy threw while crediting " + value
                        + " to " + to.name(), ex);
            }
            if (!credited) {
                refund(from, to, value);
                return false;
            }

            // The cooldown starts only on a credited payment. Refused, refunded or stuck attempts
            // leave the last timestamp untouched.
            lastPaidAt.put(sender, System.currentTimeMillis());
            announce(from, to, value);
            return true;
        } finally {
            inFlight.remove(sender);
        }
    }

    /** The credit failed, so the debit is undone - or, if even that fails, the
     * stranded amount is logged loudly for an admin to return by hand. */
    private void refund(Player from, Target to, double value) {
        boolean refunded;
        try {
            // The refund goes back into the sender's own account, through the same hook.
            refunded = economy().deposit(from, value);
        } catch (RuntimeException ex) {
            refunded = false;
            getLogger().log(Level.SEVERE, "The economy threw while refunding " + value
                    + " to " + from.getName(), ex);
        }
        if (refunded) {
            getLogger().severe("The economy refused to credit " + money(value)
                    + " to " + to.name() + " - " + from.getName() + " was refunded in full.");
            refuse(from, "pay-refunded", Map.of("player", to.name(), "amount", money(value)));
        } else {
            getLogger().severe("MONEY IS STUCK: took " + value + " from "
                    + from.getName() + " (" + from.getUniqueId() + ") for " + to.name()
                    + " (" + to.uuid() + "), and the economy refused both the deposit"
                    + " AND the refund. Give it back by hand.");
            refuse(from, "pay-stuck", Map.of("player", to.name(), "amount", money(value)));
        }
    }

    /** Tells both sides and plays the cues; the recipient only if online and not silenced. */
    private void announce(Player from, Target to, double value) {
        tell(from, "pay-sent", Map.of(
                "player", to.name(), "amount", money(value), "balance", money(economy().balance(from))));
        sounds.play(from, "pay-sent");

        // The recipient is told only if they are online at this moment and have not silenced
        // alerts. The sender is always told.
        Player online = Bukkit.getPlayer(to.uuid());
        if (online != null && !prefs.silent(to.uuid())) {
            Scheduler.atEntity(this, online, () -> {
                tell(online, "pay-received", Map.of(
                        "player", from.getName(), "amount", money(value),
                        "balance", money(economy().balance(online))));
                sounds.play(online, "pay-received");
            });
        }
    }

    // ------------------------------------------------------------------ dialog

    /** Opens the confirm dialog for a payment. */
    public void askFirst(Player from, Target to, double amount) {
        new ConfirmMenu(from, this, to, amount).open();
        sounds.play(from, "menu-open");
    }

    /** Whether this player is asked before money leaves them. */
    public boolean wantsConfirmation(Player player) {
        return prefs.confirms(player.getUniqueId());
    }
}
