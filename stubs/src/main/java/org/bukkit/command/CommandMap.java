// Stand-in for Bukkit's org.bukkit.command.CommandMap: runs a command line against the known commands.
package org.bukkit.command;

public interface CommandMap {
	boolean dispatch(CommandSender sender, String commandLine);
}
