/*
 * Pins the plug-in's pay rules and failure handling. Each server test builds a Harness on a fresh
 * temporary folder with a chosen economy, runs console and chat lines through it, and matches the
 * printed text; stop disables the plug-in afterwards. Amount parsing is tested on Amounts
 * directly. FailingEconomy wraps MemoryEconomy so that single deposits, or every withdrawal, fail
 * partway through a payment.
 */
package net.beltaza.paycore;

import static net.beltaza.paycore.Harness.has;
import static net.beltaza.paycore.Harness.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.MemoryEconomy;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The rules and error paths that the jobs rest on. */
class RulesTest {

    @TempDir
    Path folder;

    /**
     * Left null in the parsing tests, which start no server; JUnit makes a new instance for each
     * test.
     */
    private Harness running;

    /** Alice with 100 and Bob, both online. */
    private Harness startWithPlayers(Economy economy) throws Exception {
        running = new Harness(folder, economy);
        running.run("join Alice", "join Bob", "eco give Alice 100");
        return running;
    }

    @AfterEach
    void stop() {
        if (running != null) running.server.stop();
    }

    /**
     * A row expecting -1 must be refused. Suffixes match either case ("1.5K" gives 1500 through
     * the 'k' entry). A comma before other than three digits is a decimal point ("1,5" gives 1.5),
     * while "1,234" is grouping. Several commas are all dropped ("1,2,3" gives 123). Signs,
     * exponents, NaN, zero and empty input all fail.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "1500 | 1500", "1500.5 | 1500.5", ".5 | 0.5", "10k | 10000", "1.5K | 1500", "2M | 2000000",
        "1,5 | 1.5", "1,234 | 1234", "1,234.5 | 1234.5", "1,2,3 | 123",
        "10x | -1", "k | -1", "-5 | -1", "+5 | -1", "1e3 | -1", "NaN | -1", "0 | -1", ",, | -1", "'' | -1"})
    void parsesAmounts(String input, double expected) {
        assertEquals(expected, Amounts.parse(input, Map.of('k', 1000.0, 'm', 1000000.0)), 0.0);
    }

    /**
     * The third argument decides zero: when allowed, "0" gives 0; when refused, it gives
     * Amounts.INVALID, just as the two-argument form refuses "0" in parsesAmounts.
     */
    @Test
    void zeroOnlyWhereAllowed() {
        assertEquals(0, Amounts.parse("0", Map.of(), true), 0.0);
        assertEquals(Amounts.INVALID, Amounts.parse("0", Map.of(), false), 0.0);
    }

    /**
     * Columns: a settings edit as old>new text (empty keeps the shipped file), the chat lines
     * joined by "; ", and the refusal Alice must see. "alice" must count as herself despite the
     * case, and the cooldown row is refused only on its second payment.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "'' | Alice: /pay alice 5 | You cannot pay yourself.",
        "'' | Bob: /payments; Alice: /pay Bob 5 | Bob does not accept payments.",
        "minimum: 1.0>minimum: 0.5 | Alice: /pay Bob 0.9 | The least you can pay is 0.50.",
        "maximum: 0.0>maximum: 50 | Alice: /pay Bob 60 | The most you can pay is 50.00.",
        "cooldown-seconds: 0>cooldown-seconds: 60 | Alice: /pay Bob 5; Alice: /pay Bob 5 | Wait 60 more second(s)",
        "'' | Alice: /pay Bob 500 | You cannot pay 500.00: your balance is 100.00."})
    void payRefusals(String setting, String lines, String refusal) throws Exception {
        Harness h = startWithPlayers(new MemoryEconomy());
        if (!setting.isEmpty()) {
            // Neither half may contain '>'; the reload makes the plug-in read the edited file.
            h.edit("settings.yml", setting.split(">")[0], setting.split(">")[1]);
            h.run("pay reload");
        }
        has(h.run(lines.split("; ")), refusal, "[Alice sound] block.note_block.bass");
        lacks(h.run("papi Bob %skpaycore_balance%"), "\n0.00", "\n5.00");
    }

    @Test
    void payIsRefusedUntilAnEconomyRegisters() throws Exception {
        Harness h = startWithPlayers(null);
        has(h.all(), "No Vault economy is registered yet.");
        has(h.run("Alice: /pay Bob 5"), "There is no economy on this server yet.");
        MemoryEconomy late = new MemoryEconomy();
        h.server.getServicesManager().register(Economy.class, late, null, ServicePriority.Normal);
        // Alice ends with 10 - 5 = 5.00, so the earlier give of 100, made while no economy
        // existed, went nowhere.
        has(h.run("eco give Alice 10", "Alice: /pay Bob 5"), "You paid 5.00 to Bob. Balance: 5.00");
    }

    /** An economy that refuses deposits to chosen players, or throws on every withdrawal. */
    private static final class FailingEconomy implements Economy {
        final MemoryEconomy real = new MemoryEconomy();
        /**
         * Matched by uuid, so tests add Server.offlineUuid of a name.
         */
        final Set<UUID> refuseDepositTo = ConcurrentHashMap.newKeySet();
        volatile boolean throwOnWithdraw;

        @Override public double getBalance(OfflinePlayer player) {
            return real.getBalance(player);
        }

        @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (throwOnWithdraw) throw new IllegalStateException("economy down");
            return real.withdrawPlayer(player, amount);
        }

        @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            // A refusal reports FAILURE with amount 0 and leaves the real balance untouched.
            return refuseDepositTo.contains(player.getUniqueId())
                    ? new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "refused")
                    : real.depositPlayer(player, amount);
        }
    }

    /**
     * Alice pays Bob 5 from 100. Refusing Bob: the 5 comes back, leaving 100.00. Refusing both: it
     * is withdrawn but lands nowhere, leaving 95.00. A throwing withdrawal moves nothing and
     * leaves 100.00, yet Alice is still told it could not be returned.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "Bob | Your payment of 5.00 to Bob failed and was returned to you. | 100.00",
        "Bob Alice | Your payment of 5.00 to Bob failed and could not be returned. | 95.00",
        "withdraw | Your payment of 5.00 to Bob failed and could not be returned. | 100.00"})
    void transferWhenTheEconomyFails(String failing, String message, String aliceAfter) throws Exception {
        FailingEconomy economy = new FailingEconomy();
        Harness h = startWithPlayers(economy);
        for (String name : failing.split(" ")) {
            if (name.equals("withdraw")) economy.throwOnWithdraw = true;
            else economy.refuseDepositTo.add(Server.offlineUuid(name));
        }
        String paid = h.run("Alice: /pay Bob 5");
        has(paid, message);
        lacks(paid, "You paid", "[Bob]");
        // Bob must hold 0.00 in every row.
        assertEquals(aliceAfter + "\n0.00\n", h.run("papi Alice %skpaycore_balance%", "papi Bob %skpaycore_balance%"));
    }

    @Test
    void ecoReportsAChangeTheEconomyRefused() throws Exception {
        FailingEconomy economy = new FailingEconomy();
        Harness h = startWithPlayers(economy);
        economy.refuseDepositTo.add(Server.offlineUuid("Bob"));
        // The refusal goes to the console, and Bob is told nothing.
        String refused = h.run("eco give Bob 5");
        has(refused, "[console] [Pay] The economy refused the change for Bob.");
        lacks(refused, "[Bob]");
    }

    @Test
    void configFillsARemovedKeyButNotARemovedSuffix() throws Exception {
        Harness h = startWithPlayers(new MemoryEconomy());
        // Dropping the indented minimum key must see it written back with its default on reload;
        // dropping the k suffix must not, so "1k" then fails while m stays.
        h.edit("settings.yml", "  minimum: 1.0\n", "");
        h.edit("settings.yml", "  k: 1000\n", "");
        has(h.run("pay reload", "Alice: /pay Bob 1k"), "1k is not a valid amount.");
        String settings = Files.readString(h.data.resolve("settings.yml"));
        has(settings, "minimum: 1.0", "m: 1000000");
        lacks(settings, "k: 1000");
    }
}
