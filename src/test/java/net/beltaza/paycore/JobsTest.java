/*
 * Drives the whole plug-in through console lines, one test per feature: paying, the confirm menu,
 * reload, balance, eco, the per-player switches, tab completion, placeholders and carrying over
 * old data. Each test starts a new server in its own temporary folder, and the server is stopped
 * after each test. Lines like "Alice: /pay Bob 10" run as that player and the others run at the
 * console; expected output is matched by substring.
 */
package net.beltaza.paycore;

import static net.beltaza.paycore.Harness.has;
import static net.beltaza.paycore.Harness.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.milkbowl.vault.economy.MemoryEconomy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plug-in, through the stand-in server's console. */
class JobsTest {

    @TempDir
    Path folder;

    /**
     * A new economy for each test, but a second start within one test reuses it, so balances carry
     * across a restart.
     */
    private final MemoryEconomy economy = new MemoryEconomy();
    private Harness running;

    private Harness start() throws Exception {
        // Kept in running so that stop() shuts down the latest server, including a restarted one.
        return running = new Harness(folder, economy);
    }

    @AfterEach
    void stop() {
        running.server.stop();
    }

    /** Alice with 100 and Bob, both online. */
    private Harness startWithPlayers() throws Exception {
        Harness h = start();
        h.run("join Alice", "join Bob", "eco give Alice 100");
        return h;
    }

    @Test
    void startsBindsTheCommandsAndSavesOnStop() throws Exception {
        Harness h = start();
        has(h.all(), "Ready:");
        assertTrue(Files.isRegularFile(h.data.resolve("settings.yml")));
        assertTrue(Files.isRegularFile(h.data.resolve("menu-confirm.yml")));
        // Each command answers with a message of its own handler, not the usage of an unbound command.
        String answers = h.run("pay", "balance", "eco", "payments", "payalerts", "payconfirm");
        // Splitting on the console prefix gives one more piece than there are matches, so six
        // [Pay] answers mean every command reached its handler.
        assertEquals(6, answers.split("\\[console\\] \\[Pay\\]", -1).length - 1, answers);

        h.run("join Alice", "Alice: /payments");
        // Stopping writes the storage out, so Alice's turned-off payments switch and her name are
        // in the file.
        h.server.stop();
        String stored = Files.readString(h.data.resolve("data/storage.yml"));
        has(stored, "blocked: 'true'", "name: Alice");
    }

    @Test
    void paysOnlineAndOfflinePlayers() throws Exception {
        Harness h = startWithPlayers();
        // Alice now holds 2,000; paying 1.5k takes 1,500.00 and leaves 500.00.
        h.run("eco give Alice 1900");
        has(h.run("Alice: /pay Bob 1.5k"),
                "[Alice] [Pay] You paid 1,500.00 to Bob. Balance: 500.00",
                "[Bob] [Pay] You received 1,500.00 from Alice. Balance: 1,500.00");

        h.run("quit Bob");
        // Lower-case bob still finds Bob while he is offline; no message goes to him, and his
        // balance becomes 1,500 + 100 = 1,600.00.
        String offline = h.run("Alice: /pay bob 100");
        has(offline, "You paid 100.00 to Bob. Balance: 400.00");
        lacks(offline, "[Bob]");
        has(h.run("papi Bob %skpaycore_balance%"), "1,600.00");
    }

    @Test
    void confirmDialogPaysOnceOnConfirmAndNothingOnCancel() throws Exception {
        Harness h = startWithPlayers();
        h.run("Alice: /payconfirm");
        has(h.run("Alice: /pay Bob 10"), "[Alice menu] Pay 10.00 to Bob?",
                "slot 11: Confirm", "slot 13: Bob (skin of Bob)", "slot 15: Cancel");
        // Too soon after opening: ignored.
        lacks(h.run("Alice: click 11"), "You paid");
        // Waits out the short guard after opening, so this click counts.
        Thread.sleep(350);
        has(h.run("Alice: click 11"), "[Alice menu closed]", "You paid 10.00 to Bob. Balance: 90.00");
        // The menu closed on the first confirm, so a further click pays nothing.
        lacks(h.run("Alice: click 11"), "You paid");

        h.run("Alice: /pay Bob 10");
        Thread.sleep(350);
        String cancelled = h.run("Alice: click 15");
        has(cancelled, "Payment cancelled.");
        lacks(cancelled, "You paid");
        // Only the confirmed 10 was taken from the 100.
        has(h.run("Alice: /balance"), "Balance: 90.00");
    }

    @Test
    void reloadAppliesAChangedSetting() throws Exception {
        Harness h = startWithPlayers();
        // The new minimum applies only after the reload.
        h.edit("settings.yml", "minimum: 1.0", "minimum: 50");
        has(h.run("pay reload"), "[console] [Pay] Settings reloaded.");
        has(h.run("Alice: /pay Bob 10"), "The least you can pay is 50.00.");
    }

    @Test
    void balanceOfOneselfAndOfOthersWithPermission() throws Exception {
        Harness h = startWithPlayers();
        has(h.run("Alice: /bal"), "[Alice] [Pay] Balance: 100.00");
        has(h.run("Bob: /balance Alice"), "[Bob] [Pay] You do not have permission");
        h.run("op Bob");
        // Checking another player's balance needs a permission that op grants.
        has(h.run("Bob: /balance alice"), "[Bob] [Pay] Alice's balance: 100.00");
    }

    @Test
    void ecoOnOnePlayerAndOnAll() throws Exception {
        Harness h = startWithPlayers();
        has(h.run("eco give Bob 1k"), "Gave 1,000.00 to Bob. Balance: 1,000.00", "[Bob] [Pay] You were given 1,000.00");
        // More than the balance takes what is there.
        has(h.run("eco take Alice 250"), "Took 100.00 from Alice. Balance: 0.00");
        // Checked through the placeholder as well, so the economy itself holds 40 and not just the
        // message.
        has(h.run("eco set Alice 40", "papi Alice %skpaycore_balance%"), "Set Alice's balance to 40.00.", "\n40.00");
        has(h.run("eco set Bob 300", "papi Bob %skpaycore_balance%"), "Set Bob's balance to 300.00.", "\n300.00");
        has(h.run("eco clear Bob", "papi Bob %skpaycore_balance%"), "Set Bob's balance to 0.00.", "\n0.00");

        // Acting on all players is off by default, and the two settings edited below turn it on.
        has(h.run("eco give all 10"), "/eco on all players is turned off.");
        has(h.run("eco clear all"), "/eco clear all is turned off.");
        h.edit("settings.yml", "allow-all: false", "allow-all: true");
        h.edit("settings.yml", "allow-clear-all: false", "allow-clear-all: true");
        has(h.run("pay reload", "eco give all 10"), "Gave 10.00 to 2 player(s).");
        // "up to" because take never goes below zero, as the Alice case above shows.
        has(h.run("eco take all 20"), "Took up to 20.00 from 2 player(s).");
        has(h.run("eco set all 5"), "Set 2 balance(s) to 5.00.");
        has(h.run("eco clear all", "papi Alice %skpaycore_balance%"), "Cleared 2 balance(s).", "\n0.00");
    }

    @Test
    void switchesFlipChangePayingAndSurviveARestart() throws Exception {
        Harness h = startWithPlayers();
        // Each switch command flips its state and answers with the new one.
        has(h.run("Bob: /payments"), "You no longer accept payments.");
        has(h.run("Alice: /pay Bob 5"), "Bob does not accept payments.");
        has(h.run("Bob: /payments"), "You accept payments again.");
        has(h.run("Bob: /payalerts"), "Payment alerts are off.");
        String silent = h.run("Alice: /pay Bob 5");
        has(silent, "You paid 5.00 to Bob.");
        // With alerts off Bob gets no message, though the payment still goes through.
        lacks(silent, "[Bob]");
        has(h.run("Alice: /payconfirm"), "You will confirm each payment.");
        has(h.run("Alice: /pay Bob 5"), "[Alice menu]");
        h.server.stop();

        Harness again = start();
        // A new server on the same folder reads the switches back: Bob is accepting true and
        // alerts false, Alice is confirming true.
        has(again.run("papi Bob %skpaycore_accepting% %skpaycore_alerts%", "papi Alice %skpaycore_confirming%"),
                "true false", "\ntrue");
    }

    @Test
    void tabCompletion() throws Exception {
        Harness h = startWithPlayers();
        // Without op, /pay offers only names, and /balance and /eco offer nothing.
        has(h.run("Alice: tab /pay "), "[Alice tab] Alice, Bob\n");
        has(h.run("Alice: tab /balance "), "[Alice tab] \n");
        has(h.run("Alice: tab /eco "), "[Alice tab] \n");
        h.run("op Alice");
        has(h.run("Alice: tab /pay re"), "[Alice tab] reload\n");
        has(h.run("Alice: tab /bal b"), "[Alice tab] Bob\n");
        has(h.run("Alice: tab /eco "), "[Alice tab] give, take, set, clear\n");
        // After op, "all" is offered after the names as an eco target.
        has(h.run("Alice: tab /eco give "), "[Alice tab] Alice, Bob, all\n");
    }

    @Test
    void aJoinedPlayerCanBePaidOfflineAfterARestart() throws Exception {
        Harness h = startWithPlayers();
        // Carol only has to have joined once to be known after the restart.
        h.run("join Carol", "quit Carol");
        h.server.stop();

        Harness again = start();
        has(again.all(), "Known players: 3.");
        has(again.run("join Alice", "Alice: /pay Carol 30"), "You paid 30.00 to Carol.");
    }

    @Test
    void placeholders() throws Exception {
        Harness h = startWithPlayers();
        h.run("Bob: /payalerts");
        // Bob has no money (0.00, raw 0.0), an economy is present, 2 players are known, the
        // minimum is 1.00, the missing maximum shows as -, and his alerts are off after the
        // toggle.
        has(h.run("papi Bob %skpaycore_balance% %skpaycore_balance_raw% %skpaycore_economy% %skpaycore_known_players% "
                        + "%skpaycore_minimum% %skpaycore_maximum% %skpaycore_accepting% %skpaycore_alerts% %skpaycore_confirming%",
                "papi Alice %skpaycore_balance%"),
                "0.00 0.0 true 2 1.00 - true false false\n", "\n100.00\n");
    }

    @Test
    void oldPayOptionsAreCarriedOverOnce() throws Exception {
        // A name-based UUID for Bob; the refused payment below shows that the server gives Bob
        // this same id.
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        Path old = folder.resolve("plugins/SKPaycore/data/pay-options.yml");
        Files.createDirectories(old.getParent());
        // One valid entry and one that is not a UUID, so only one switch is carried over.
        Files.writeString(old, "blocked:\n  - " + bob + "\n  - not-a-uuid\n");

        Harness h = startWithPlayers();
        has(h.all(), "Carried 1 switch(es) for 1 player(s) over");
        assertFalse(Files.exists(old));
        // The old file is renamed, not deleted, so the carry-over does not run again on the next
        // start.
        assertTrue(Files.exists(old.resolveSibling("pay-options.yml.migrated")));
        has(h.run("Alice: /pay Bob 5"), "Bob does not accept payments.");

        h.run("Bob: /payments");
        h.server.stop();
        // Bob turned payments back on, and after a restart the stored switch, not the old file,
        // decides.
        has(start().run("join Alice", "papi Bob %skpaycore_accepting%"), "\ntrue");
    }
}
