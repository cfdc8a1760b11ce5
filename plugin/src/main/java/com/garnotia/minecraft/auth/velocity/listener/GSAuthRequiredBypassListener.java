/*
 * Routes Velocity chat and command events to the shared proxy bypass listener, which decides
 * whether a player's message or command is blocked. Each call receives a callback that, when
 * invoked, sets the Velocity event's result to denied.
 */
package com.garnotia.minecraft.auth.velocity.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredBypassProxyListener;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.velocity.GSAuthVelocity;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

public class GSAuthRequiredBypassListener extends GSAuthRequiredBypassProxyListener {
	/**
	 * Velocity plugin instance, used to wrap Velocity players and command sources into IPlayer.
	 */
	private final GSAuthVelocity plugin;
	
	public GSAuthRequiredBypassListener(GSAuthVelocity plugin, ProxyConfiguration config, IProfileService profileService, IGSAuthRequiredCache requiredCache, LanguageConfiguration lang) {
		super(config, profileService, requiredCache, lang);
		this.plugin = plugin;
	}
	
	@Subscribe
	public void onChat(PlayerChatEvent e) {
		IPlayer player = plugin.wrapPlayer(e.getPlayer());
		// Chat text starting with a slash is checked through onCommand with its full text, slash
		// included. Anything else goes through the chat check.
		if (e.getMessage().startsWith("/")) {

			onCommand(player, e.getMessage(), () -> e.setResult(PlayerChatEvent.ChatResult.denied()));
		} else {
			onChat(player, () -> e.setResult(PlayerChatEvent.ChatResult.denied()));
		}
	}

	/**
	 * Velocity hands commands typed by a player to this event, without the leading slash, instead
	 * of to the chat event.
	 */
	@Subscribe
	public void onCommandExecute(CommandExecuteEvent e) {
		// Non-player command sources, such as the console, are never checked.
		if (!(e.getCommandSource() instanceof Player)) return;
		// Velocity's command string lacks the slash, so it is added back to match the form onChat
		// passes. For example, "register abc" is checked as "/register abc".
		onCommand(plugin.wrapPlayer(e.getCommandSource()), "/" + e.getCommand(), () -> e.setResult(CommandExecuteEvent.CommandResult.denied()));
	}
}
