/*
 * Starts the plug-in in a fresh server rooted at a temporary folder and captures everything
 * printed in memory, so tests can run console lines and check what came out. run slices the output
 * from an offset taken before its lines, so each call returns only its own output, while all
 * returns everything since start.
 */
package net.beltaza.paycore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.bukkit.plugin.ServicePriority;

/** The plug-in in a stand-in server in a folder of its own, as the server's main would start it. */
final class Harness {

    final Path folder;
    final Path data;
    final Server server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Autoflush is on, so every printed line is in the buffer before run reads it.
     */
    private final PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);

    /** Starts the plug-in; a null economy starts it with none registered. */
    Harness(Path folder, Economy economy) throws Exception {
        this.folder = folder;
        // The plug-in's data folder, where the tests look for settings.yml and the storage file.
        this.data = folder.resolve("plugins/SKPaycore");
        server = new Server(folder.toFile(), out);
        // Registered before enable, so the plug-in finds an economy while it starts.
        if (economy != null) server.getServicesManager().register(Economy.class, economy, null, ServicePriority.Normal);
        server.enable();
    }

    /** Runs each console line followed by one tick, and returns what they printed. */
    String run(String... lines) {
        // The buffer's size before these lines, so only their output is returned.
        int from = output.size();
        for (String line : lines) {
            server.console(line);
            server.tick();
        }
        return output.toString(StandardCharsets.UTF_8).substring(from);
    }

    String all() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Replaces text in a file of the plug-in's folder. */
    void edit(String file, String from, String to) throws IOException {
        Path path = data.resolve(file);
        String text = Files.readString(path);
        // Fails the test when the text to replace is absent, so a changed default file cannot make
        // an edit silently do nothing.
        assertTrue(text.contains(from), from + " not in " + file);
        Files.writeString(path, text.replace(from, to));
    }

    static void has(String printed, String... expected) {
        for (String line : expected) assertTrue(printed.contains(line), "expected '" + line + "' in:\n" + printed);
    }

    static void lacks(String printed, String... unexpected) {
        for (String line : unexpected) assertTrue(!printed.contains(line), "did not expect '" + line + "' in:\n" + printed);
    }
}
