// Stand-in for Bukkit's org.bukkit.command.CommandSender: anything that runs commands and receives messages.
package org.bukkit.command;

public interface CommandSender {
	String getName();

	void sendMessage(String message);

	boolean hasPermission(String permission);

	boolean isOp();

	void setOp(boolean op);
}
