// Stand-in for Bukkit's org.bukkit.command.SimpleCommandMap: commands by lower-case label in knownCommands.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
	protected final Map<String, Command> knownCommands = new HashMap<>();

	@Override
	public boolean dispatch(CommandSender sender, String commandLine) {
		String[] parts = commandLine.trim().split(" +");
		String label = parts[0].toLowerCase(Locale.ROOT);
		Command command = knownCommands.get(label);
		if (command == null) {
			return false;
		}
		command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
		return true;
	}
}
