/*
 * Defines the gsreload command, which reloads the plugin core and then confirms to the sender,
 * with no aliases and no tab completion.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.permissions.Permission;

import java.util.List;

public class GSReloadCommand extends ICommand {

	public GSReloadCommand(GSAuthPlugin core) {
		super(core);
	}

	@Override
	public String getName() {
		return "gsreload";
	}

	@Override
	public List<String> getAliases() {
		return List.of();
	}

	@Override
	public String getPermission() {
		return Permission.RELOAD.toString();
	}

	@Override
	public void execute(ISender sender, String[] args) {
		// Runs with no sender or argument check. Its only gate is the gsauth.reload node from
		// getPermission.
		core.reload();
		// getLang is read only after reload returns, so the confirmation text comes from whatever
		// language state the reload leaves in place, prefixed by withPrefix.
		sender.sendMessage(withPrefix(core.getLang().getCommandReloaded()));
	}

	@Override
	public List<String> complete(ISender sender, String[] args) {
		return List.of();
	}

}
