// Stand-in for Bukkit's org.bukkit.command.Command: a named command with permission and aliases.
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

	public Command setAliases(List<String> aliases) {
		this.aliases = new ArrayList<>(aliases);
		return this;
	}

	public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

	public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException;
}
