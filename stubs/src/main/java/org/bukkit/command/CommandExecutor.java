package org.bukkit.command;

/** Stand-in for Bukkit's CommandExecutor. False shows the command's usage. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
