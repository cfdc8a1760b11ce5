// Stand-in for Bukkit's org.bukkit.command.SimpleCommandMap: commands by lower-case label in knownCommands; dispatch and tab completion.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

	/** Labels the sender may use that start with the line, or, after a space, the command's tabComplete of the arguments. */
	public List<String> tabComplete(CommandSender sender, String cmdLine) {
		int space = cmdLine.indexOf(' ');
		if (space < 0) {
			return knownCommands.entrySet().stream().filter(e -> e.getKey().startsWith(cmdLine.toLowerCase(Locale.ROOT)) && e.getValue().testPermissionSilent(sender))
					.map(Map.Entry::getKey).sorted().toList();
		}
		String label = cmdLine.substring(0, space).toLowerCase(Locale.ROOT);
		Command command = knownCommands.get(label);
		if (command == null || !command.testPermissionSilent(sender)) {
			return List.of();
		}
		return command.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
	}
}
