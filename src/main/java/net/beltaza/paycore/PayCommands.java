/*
 * Handles every command of the plugin, dispatched by the command's registered name, so all aliases
 * reach the same handler. Each handler checks, in order, permission, sender type, economy
 * availability and arguments, and answers through message keys with plugin.tell or plugin.refuse.
 * /eco turns give, take, set and clear into calls to apply, either on one looked-up account or on
 * every known name. Tab completion offers visible online names and subcommands, and admin entries
 * appear only for senders with the admin permission.
 */
package net.beltaza.paycore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.beltaza.paycore.lib.economy.EconomyHook;
import net.beltaza.paycore.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Every command of the plugin in one place.
 */
public final class PayCommands implements CommandExecutor, TabCompleter {

    private final PaycorePlugin plugin;

    public PayCommands(PaycorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handlers return true even on refusals, so Bukkit prints no usage text for them. Only an
        // unhandled name returns false.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "pay" -> pay(sender, args);
            case "balance" -> balance(sender, args);
            case "payments" -> toggle(sender, PayPrefs.BLOCKED, "payments");
            case "payalerts" -> toggle(sender, PayPrefs.SILENT, "payalerts");
            case "payconfirm" -> toggle(sender, PayPrefs.CONFIRM, "payconfirm");
            case "eco" -> eco(sender, args);
            default -> false;
        };
    }

    // --------------------------------------------------------------------------
    // /pay
    // --------------------------------------------------------------------------

    private boolean pay(CommandSender sender, String[] args) {
        // Reload counts only as the sole argument and is checked before the player-only check, so
        // the console can run it. "/pay reload 5" instead looks up a player called "reload".
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!plugin.allowed(sender, plugin.permissionAdmin())) {
                plugin.refuse(sender, "no-permission");
                return true;
            }
            plugin.reload();
            plugin.tell(sender, "reloaded");
            return true;
        }

        if (!(sender instanceof Player payer)) {
            plugin.tell(sender, "players-only");
            return true;
        }
        if (args.length < 2) {
            plugin.tell(payer, "usage-pay");
            return true;
        }

        PaycorePlugin.Target target = plugin.lookup(args[0]);
        if (target == null) {
            plugin.refuse(payer, "unknown-player", Map.of("player", args[0]));
            return true;
        }

        // Zero and negative amounts are refused here. With a suffix entry k=1000, "2.5k" gives
        // 2500.
        double amount = Amounts.parse(args[1], plugin.suffixes());
        // Every failure in parse returns exactly this constant, and any accepted amount is
        // positive, so the equality test is exact.
        if (amount == Amounts.INVALID) {
            plugin.refuse(payer, "invalid-amount", Map.of("input", args[1]));
            return true;
        }

        if (!plugin.wantsConfirmation(payer)) {
            plugin.transfer(payer, target, amount);
            return true;
        }

        // Check the payment before the confirmation window opens, so a refusal
        // is shown right away.
        double checked = plugin.validate(payer, target, amount);
        // The menu opens with the value validate returns, not the typed amount. A negative result
        // opens nothing.
        if (checked >= 0) {
            plugin.askFirst(payer, target, checked);
        }
        return true;
    }

    // --------------------------------------------------------------------------
    // /balance
    // --------------------------------------------------------------------------

    private boolean balance(CommandSender sender, String[] args) {
        // Checked before the sender type, so the console also gets "no-economy".
        if (!plugin.economy().available()) {
            plugin.refuse(sender, "no-economy");
            return true;
        }

        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                plugin.tell(sender, "players-only");
                return true;
            }
            if (!plugin.allowed(player, plugin.permissionBalance())) {
                plugin.refuse(player, "no-permission");
                return true;
            }
            plugin.tell(player, "balance-self", Map.of("balance",
                    PaycorePlugin.money(plugin.economy().balance(player))));
            return true;
        }

        // Unlike the own-balance form, this path works for the console too.
        if (!plugin.allowed(sender, plugin.permissionBalanceOthers())) {
            plugin.refuse(sender, "no-permission");
            return true;
        }

        PaycorePlugin.Target target = plugin.lookup(args[0]);
        if (target == null) {
            plugin.refuse(sender, "unknown-player", Map.of("player", args[0]));
            return true;
        }
        plugin.tell(sender, "balance-other", Map.of(
                "player", target.name(),
                "balance", PaycorePlugin.money(plugin.economy().balance(plugin.account(target)))));
        return true;
    }

    // --------------------------------------------------------------------------
    // /eco
    // --------------------------------------------------------------------------

    private boolean eco(CommandSender sender, String[] args) {
        // Permission comes first, then the economy, then the argument count, so an unpermitted
        // sender learns nothing more.
        if (!plugin.allowed(sender, plugin.permissionAdmin())) {
            plugin.refuse(sender, "no-permission");
            return true;
        }
        if (!plugin.economy().available()) {
            plugin.refuse(sender, "no-economy");
            return true;
        }
        if (args.length < 2) {
            plugin.tell(sender, "usage-eco");
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        // Clear needs only an action and a target, and the other three also need an amount.
        boolean clear = action.equals("clear");
        if (!clear && !action.equals("give") && !action.equals("take") && !action.equals("set")) {
            plugin.tell(sender, "usage-eco");
            return true;
        }
        if (!clear && args.length < 3) {
            plugin.tell(sender, "usage-eco");
            return true;
        }

        // Stays 0 for clear, and ecoAll reports it as the amount.
        double amount = 0;
        if (!clear) {
            // Zero is allowed for `set` only.
            amount = Amounts.parse(args[2], plugin.suffixes(), action.equals("set"));
            if (amount == Amounts.INVALID) {
                plugin.refuse(sender, "invalid-amount", Map.of("input", args[2]));
                return true;
            }
        }

        // "all" is checked before the player lookup.
        if (args[1].equalsIgnoreCase("all")) {
            // A player literally named "all" can therefore not be targeted one by one.
            return ecoAll(sender, action, amount);
        }

        PaycorePlugin.Target target = plugin.lookup(args[1]);
        if (target == null) {
            plugin.refuse(sender, "unknown-player", Map.of("player", args[1]));
            return true;
        }

        // Negative means the economy refused or threw.
        double applied = apply(plugin.account(target), action, amount);
        if (applied < 0) {
            plugin.refuse(sender, "eco-failed", Map.of("player", target.name()));
            return true;
        }

        // Re-read the balance after the change.
        double balance = plugin.economy().balance(plugin.account(target));
        Map<String, String> placeholders = Map.of(
                "player", target.name(),
                "amount", PaycorePlugin.money(applied),
                "balance", PaycorePlugin.money(balance));

        // Clear also reaches the default branch and is reported with the eco-set key and amount 0.
        plugin.tell(sender, switch (action) {
            case "give" -> "eco-given";
            case "take" -> "eco-taken";
            default -> "eco-set";
        }, placeholders);

        // Only an online player is notified.
        Player online = Bukkit.getPlayer(target.uuid());
        if (online != null) {
            plugin.tell(online, switch (action) {
                case "give" -> "eco-notify-given";
                case "take" -> "eco-notify-taken";
                default -> "eco-notify-set";
            }, placeholders);
        }
        return true;
    }

    /**
     * Applies the action to every account the plugin knows, if the config
     * allows it; clear has its own switch.
     */
    private boolean ecoAll(CommandSender sender, String action, double amount) {
        // Clear and the other actions each have their own config switch.
        boolean clear = action.equals("clear");
        if (clear && !plugin.ecoAllowClearAll()) {
            plugin.refuse(sender, "eco-clear-disabled");
            return true;
        }
        if (!clear && !plugin.ecoAllowAll()) {
            plugin.refuse(sender, "eco-all-disabled");
            return true;
        }

        int done = 0, refused = 0;
        // Refusals are counted, not stopped on, so one broken account does not end the loop.
        for (PlayerNames.Known known : plugin.names().all()) {
            if (apply(accountOf(known.uuid()), action, amount) < 0) {
                refused++;
            } else {
                done++;
            }
        }

        if (refused > 0) {
            plugin.getLogger().warning("/eco " + action + " all: the economy refused " + refused + " of "
                    + (done + refused) + " accounts.");
        }

        // The count is successful accounts only, and the amount is the requested one, not what
        // each account actually lost.
        plugin.tell(sender, switch (action) {
            case "give" -> "eco-all-given";
            case "take" -> "eco-all-taken";
            case "set" -> "eco-all-set";
            default -> "eco-all-cleared";
        }, Map.of("count", String.valueOf(done), "amount", PaycorePlugin.money(amount)));
        return true;
    }

    /** The online player if there is one, otherwise the offline player for the uuid. */
    private static OfflinePlayer accountOf(UUID player) {
        // The online player is used when one exists, and otherwise the offline player for the
        // uuid.
        Player online = Bukkit.getPlayer(player);
        return online != null ? online : Bukkit.getOfflinePlayer(player);
    }

    /**
     * Applies one action to one account. Returns the amount given, taken or set,
     * or -1 when the economy refused or failed.
     */
    private double apply(OfflinePlayer account, String action, double amount) {
        EconomyHook economy = plugin.economy();
        try {
            return switch (action) {
                case "give" -> economy.deposit(account, amount) ? amount : -1;
                case "take" -> {
                    // Take at most what is there and report what was taken.
                    double taken = Math.min(amount, economy.balance(account));
                    yield taken <= 0 ? 0 : economy.withdraw(account, taken) ? taken : -1;
                }
                default -> {
                    // Set 100 against balance 40 deposits 60, against 150 withdraws 50, and
                    // against 100 makes no call. All three return 100.
                    double wanted = action.equals("clear") ? 0 : amount;
                    double difference = wanted - economy.balance(account);
                    if (difference > 0) {
                        yield economy.deposit(account, difference) ? wanted : -1;
                    }
                    yield difference < 0 ? (economy.withdraw(account, -difference) ? wanted : -1) : wanted;
                }
            };
        } catch (RuntimeException brokenEconomy) {
            plugin.getLogger().log(Level.SEVERE,
                    "The economy threw during /eco " + action, brokenEconomy);
            return -1;
        }
    }

    // --------------------------------------------------------------------------
    // The three switches
    // --------------------------------------------------------------------------

    private boolean toggle(CommandSender sender, String key, String commandName) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return true;
        }
        if (!plugin.allowed(player, plugin.permissionToggle())) {
            plugin.refuse(player, "no-permission");
            return true;
        }

        // Returns the new stored value of the flag.
        boolean now = plugin.prefs().toggle(player.getUniqueId(), key);
        // The confirm flag means "on" when set; blocked and silent mean "off".
        boolean enabled = key.equals(PayPrefs.CONFIRM) ? now : !now;
        plugin.tell(player, commandName + (enabled ? "-on" : "-off"));
        return true;
    }

    // --------------------------------------------------------------------------
    // Tab completion
    // --------------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Computed once and used for both reload and the eco completions.
        boolean admin = plugin.allowed(sender, plugin.permissionAdmin());

        if (name.equals("pay")) {
            if (args.length == 1) {
                List<String> players = online(sender, args[0]);
                if (admin && "reload".startsWith(PaycorePlugin.lower(args[0]))) players.add("reload");
                return players;
            }
            return List.of();
        }
        if (name.equals("balance")) {
            return args.length == 1 && plugin.allowed(sender, plugin.permissionBalanceOthers())
                    ? online(sender, args[0]) : List.of();
        }
        if (name.equals("eco") && admin) {
            if (args.length == 1) return starting(List.of("give", "take", "set", "clear"), args[0]);
            if (args.length == 2) {
                List<String> players = online(sender, args[1]);
                // "all" is offered even when the config switches for all are off.
                if ("all".startsWith(PaycorePlugin.lower(args[1]))) players.add("all");
                return players;
            }
        }
        // Non-admins, and eco arguments beyond the second, get no suggestions.
        return List.of();
    }

    /** Names of the online players the sender can see, starting with the given text. */
    private List<String> online(CommandSender sender, String partial) {
        return Players.visibleNames(sender, partial);
    }

    private static List<String> starting(List<String> options, String partial) {
        // The options are lowercase, so lowering the typed text makes the match case-insensitive.
        String needle = PaycorePlugin.lower(partial);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(needle)) matches.add(option);
        }
        return matches;
    }

}
