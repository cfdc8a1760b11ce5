/*
 * Applies the shared mute check to Velocity chat. Each plain chat message is turned into the
 * sender's identity through the plugin's player wrapper and passed to the common listener,
 * together with a callback that can deny the event.
 */
package com.garnotia.minecraft.auth.velocity.listener;

import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.listener.GSAuthMuteProxyListener;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.velocity.GSAuthVelocity;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;

public class GSAuthMuteListener extends GSAuthMuteProxyListener {
	/**
	 * Used only to wrap the Velocity player, because the inherited check works on identities and
	 * not on platform players.
	 */
	private final GSAuthVelocity plugin;

	public GSAuthMuteListener(IPlayerStorage playerStorage, MuteManager muteManager, GSAuthVelocity plugin, ProxyConfiguration config) {
		super(playerStorage, muteManager, config);
		this.plugin = plugin;
	}
	
	@Subscribe
	public void onChat(PlayerChatEvent e) {
		// Messages starting with "/" are commands, so the mute check only applies to plain chat.
		// The callback denies the message.
		if (!e.getMessage().startsWith("/")) {
			UserIdentity identity = plugin.wrapPlayer(e.getPlayer()).identity();
			// The shared check decides whether the message is blocked: this listener changes the
			// event result only through the callback.
			super.onChat(identity, () -> e.setResult(PlayerChatEvent.ChatResult.denied()));
		}
	}
}
