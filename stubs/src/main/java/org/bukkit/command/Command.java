// Stand-in for Bukkit's org.bukkit.command.Command: a named command with permission (tested as Bukkit does) and aliases.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
	private final String name;
	private String permission;
	private List<String> aliases = new ArrayList<>();

	protected Command(String name) {
		this.name = name;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	/** Bukkit's test: passes without a permission or when the target holds one of its ';'-separated nodes, else tells the target. */
	public boolean testPermission(CommandSender target) {
		if (testPermissionSilent(target)) {
			return true;
		}
		target.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
		return false;
	}

	public Command setAliases(List<String> aliases) {
		this.aliases = new ArrayList<>(aliases);
		return this;
	}

	/** Whether the sender has the command's permission (one of its ";"-separated nodes), or the command has none. */
	public boolean testPermissionSilent(CommandSender target) {
		if (permission == null || permission.isEmpty()) {
			return true;
		}
		for (String p : permission.split(";")) {
			if (target.hasPermission(p)) {
				return true;
			}
		}
		return false;
	}

	public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

	public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException;
}
