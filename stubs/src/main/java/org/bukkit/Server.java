/*
 * Unlike a Bukkit server, it has no main thread of its own: console lines, the events they fire
 * and the due scheduled tasks all run on whichever thread calls console and tick.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.md_5.bungee.api.ChatColor;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Minecraft server (not a game server): it loads the plug-in
 * that plugin.yml on the class path names, plays players from console lines and
 * prints what they are sent. {@link #main} reads the lines from standard input;
 * tests call {@link #console} and {@link #tick} themselves. The console lines:
 * {@code join|quit|op <name>}, {@code <name>: /<command> [args]},
 * {@code <name>: tab /<command> [args]}, {@code <name>: click <slot>},
 * {@code papi <name> <text>}, {@code stop}, and anything else as a console command.
 */
public final class Server {

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    /** Every player seen, online or not, by lower-case name, in name order. */
    private final Map<String, Player> players = new ConcurrentSkipListMap<>();
    /** Commands by name and alias. */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private Map<String, Map<String, Object>> permissions = Map.of();
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) {
            print("console", message);
        }

        @Override public boolean hasPermission(String permission) {
            return true;
        }

        @Override public String getName() {
            return "console";
        }
    };

    /** A server whose plug-ins live in folder/plugins, printing to out; PlaceholderAPI is present. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
        JavaPlugin placeholderApi = new JavaPlugin() { };
        placeholderApi.init(this, new PluginDescriptionFile("PlaceholderAPI", "2", "-"), new File(folder, "plugins/PlaceholderAPI"));
        pluginManager.enablePlugin(placeholderApi);
    }

    /** Starts the plug-in in the working directory, with an economy, and runs the console. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.getServicesManager().register(Economy.class, new MemoryEconomy(), null, ServicePriority.Normal);
        server.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        // Twenty ticks a second, with at most one console line before each.
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null && line.trim().equals("stop")) break;
            try {
                if (line != null) server.console(line);
            } catch (RuntimeException broken) {
                broken.printStackTrace();
            }
            TimeUnit.NANOSECONDS.sleep(Math.max(0, nextTick - System.nanoTime()));
            server.tick();
            nextTick += 50_000_000L;
        }
        server.stop();
    }

    /** Reads plugin.yml from the class path, creates the plug-in, binds its commands and enables it. */
    public void enable() throws Exception {
        PluginDescriptionFile description;
        try (InputStream yml = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(yml);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        permissions = description.getPermissions();
        description.getCommands().forEach((name, entry) -> {
            Map<String, Object> values = entry == null ? Map.of() : entry;
            PluginCommand command = new PluginCommand(name, plugin, (String) values.get("usage"));
            commands.put(name, command);
            Object aliases = values.getOrDefault("aliases", List.of());
            for (Object alias : aliases instanceof List<?> list ? list : List.of(aliases)) {
                commands.put(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            }
        });
        pluginManager.enablePlugin(plugin);
    }

    /** Disables the plug-in. */
    public void stop() {
        // Only the loaded plug-in is disabled and the PlaceholderAPI one stays enabled, while a
        // Bukkit shutdown disables every plug-in.
        if (plugin != null) pluginManager.disablePlugin(plugin);
    }

    /** One server tick: the scheduled tasks that are due. */
    public void tick() {
        // Due tasks wait for the next call, however late it comes; a Bukkit server ticks twenty
        // times a second by itself.
        scheduler.tick();
    }

    /** Runs one console line. */
    public void console(String line) {
        String[] words = line.trim().split(" ", 3);
        String verb = words[0];
        if (verb.endsWith(":") && words.length > 1) {
            Player player = getPlayerExact(verb.substring(0, verb.length() - 1));
            String action = line.substring(line.indexOf(':') + 1).stripLeading();
            if (player == null) {
                out.println("[server] " + verb + " no such player online");
            } else if (action.startsWith("tab /")) {
                run(player, action.substring(5), true);
            } else if (action.startsWith("/")) {
                run(player, action.substring(1), false);
            } else if (action.startsWith("click ")) {
                click(player, Integer.parseInt(action.substring(6).trim()));
            }
            return;
        }
        switch (words.length > 1 ? verb : "") {
            case "join" -> {
                Player player = players.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), key -> new Player(this, words[1]));
                player.setOnline(true);
                out.println("[server] " + player.getName() + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                // No PlayerQuitEvent is fired here, though Bukkit fires one on every quit.
                Player player = getPlayerExact(words[1]);
                if (player != null) {
                    player.closeInventory();
                    player.setOnline(false);
                }
            }
            case "op" -> {
                Player player = players.get(words[1].toLowerCase(Locale.ROOT));
                if (player != null) player.setOp(true);
            }
            case "papi" -> {
                // A name never seen in this run is the offline account that name has on an offline-mode server.
                OfflinePlayer known = players.get(words[1].toLowerCase(Locale.ROOT));
                OfflinePlayer player = known != null ? known : new OfflinePlayer(offlineUuid(words[1]), words[1]);
                out.println(PlaceholderAPI.setPlaceholders(player, words.length > 2 ? words[2] : ""));
            }
            default -> run(console, line.trim(), false);
        }
    }

    /** A command line without its slash; for tab, a trailing space is an empty last argument. */
    private void run(CommandSender sender, String text, boolean tab) {
        String[] parts = tab ? text.split(" ", -1) : text.trim().split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + parts[0]);
        } else if (tab) {
            print(sender.getName() + " tab", String.join(", ", command.tabComplete(sender, parts[0], args)));
        } else {
            command.execute(sender, parts[0], args);
        }
    }

    private void click(Player player, int slot) {
        InventoryView view = player.getOpenInventory();
        // Slots outside the top inventory fire nothing here; Bukkit also fires the event for
        // clicks in the player's own inventory.
        if (slot >= 0 && slot < view.getTopInventory().getSize()) {
            pluginManager.callEvent(new InventoryClickEvent(view, view.getTopInventory(), slot));
        }
    }

    /** The online player of that name, case ignored, or null. */
    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    /** One output line, {@code [who] text}, colour codes removed. */
    public void print(String who, String text) {
        out.println("[" + who + "] " + ChatColor.stripColor(text));
    }

    public PrintStream out() {
        return out;
    }

    /** A plug-in's logger, printing each record with its level. */
    public Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) out.println("  " + record.getThrown());
            }

            @Override public void flush() {
            }

            @Override public void close() {
            }
        });
        return logger;
    }

    /**
     * A permission declared in plugin.yml answers by its default (true, false,
     * op, not op); any other is for operators only.
     */
    public boolean permitted(String permission, boolean op) {
        Map<String, Object> entry = permissions.get(permission);
        Object value = entry == null ? null : entry.get("default");
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Only the spelling "not op" counts as not-op here. Bukkit also accepts forms such as
            // "notop" and "!op", which this stub treats as op.
            case "not op" -> !op;
            default -> op;
        };
    }

    /** The uuid an offline-mode server gives that name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    OfflinePlayer knownPlayer(UUID uuid) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(uuid)) return player;
        }
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        // A snapshot here; Bukkit's collection is a live, unmodifiable view.
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // Throws here; on Paper and Folia this returns the global region scheduler.
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }
}
