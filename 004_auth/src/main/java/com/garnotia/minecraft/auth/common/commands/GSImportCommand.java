/*
 * Console-only command that imports data from a named integration and tab-completes integration
 * plugin names. Execute checks the sender, requires one argument, looks the integration up through
 * the plugin's integration manager and starts its asynchronous import.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.integration.Integration;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class GSImportCommand implements ICommand {

	private final GSAuthPlugin core;

	public GSImportCommand(GSAuthPlugin core) {
		this.core = core;
	}

	@Override
	public String getName() {
		return "gsimport";
	}

	@Override
	public List<String> getAliases() {
		return List.of();
	}

	@Override
	public String getPermission() {
		// The permission is empty; access is limited instead by the console checks in execute and
		// complete.
		return "";
	}

	@Override
	public void execute(ISender sender, String[] args) {
		// Any sender that is not the console is refused before the arguments are read.
		if (!(sender instanceof IConsole)) {
			sender.sendMessage(Component.text("[GSAuth] You are not permitted to use this command!").color(NamedTextColor.RED));
			return;
		}

		// Exactly one argument, the integration name, is accepted; no arguments or two words print
		// the usage line.
		if (args.length != 1) {
			sender.sendMessage(Component.text("/gsimport <integration>").color(NamedTextColor.RED));
			return;
		}

		Optional<Integration> integration = core.getIntegrationManager().getIntegration(args[0]);
		if (!integration.isPresent()) {
			sender.sendMessage(Component.text("[GSAuth] Integration '" + args[0] + "' not loaded/found!").color(NamedTextColor.RED));
			return;
		}

		// The message is chained with thenRun, so it is sent only after the import future
		// completes normally. A failed import prints its error instead.
		integration.get().importData().thenRun(() -> sender.sendMessage("[GSAuth] Data imported from " + integration.get().getPluginName() + ". Uninstall " + integration.get().getPluginName() + " to prevent potential conflicts.")).exceptionally(throwable -> {
			throwable.printStackTrace();
			return null;
		});
	}

	@Override
	public List<String> complete(ISender sender, String[] args) {
		if (!(sender instanceof IConsole))
			return List.of();

		switch (args.length) {
			// Case 0 lists every integration name, while case 1 keeps names whose lowercase form
			// starts with the lowercased argument, so "ab" matches "Abc". Results are sorted
			// case-insensitively.
			case 0:
			case 1:
				return core.getIntegrationManager().getIntegrations().stream()
						.map(Integration::getPluginName)
						.filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
						.sorted(String.CASE_INSENSITIVE_ORDER)
						.collect(Collectors.toList());
			// Past the first argument nothing is suggested, matching the single argument execute
			// accepts.
			default:
				return List.of();
		}
	}
}
