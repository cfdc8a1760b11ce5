/*
 * Adapts BungeeCord's console sender to the common IConsole interface; plain strings are sent
 * unchanged, without the '&' colour translation the player wrapper applies, while Adventure
 * components go through a JSON round trip.
 */
package com.garnotia.minecraft.auth.bungeecord.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.IConsole;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeecordConsole extends BungeecordSender implements IConsole {
	private final CommandSender console;

	public BungeecordConsole(CommandSender console) {
		super(console);
		this.console = console;
	}

	@Override
	public void sendMessage(String message) {
		console.sendMessage(new TextComponent(message));
	}

	@Override
	public void sendMessage(Component message) {
		// Same JSON bridge as BungeecordPlayer.convert.
		console.sendMessage(ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(message)));
	}
}
