/*
 * Base for the BungeeCord sender wrappers, keeping the raw CommandSender so code such as
 * BungeecordServer.dispatchCommand can unwrap it again.
 */
package com.garnotia.minecraft.auth.bungeecord.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.ISender;

import net.md_5.bungee.api.CommandSender;

public abstract class BungeecordSender implements ISender {
	private final CommandSender commandSender;

	public BungeecordSender(CommandSender commandSender) {
		this.commandSender = commandSender;
	}

	public CommandSender getCommandSender() {
		return commandSender;
	}
}
