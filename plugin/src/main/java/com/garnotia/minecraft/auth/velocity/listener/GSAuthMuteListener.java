package com.garnotia.minecraft.auth.velocity.listener;

import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;

public class GSAuthMuteListener extends com.garnotia.minecraft.auth.common.listener.GSAuthMuteListener {
	public GSAuthMuteListener(IPlayerStorage playerStorage, MuteManager muteManager) {
		super(playerStorage, muteManager);
	}
	
	@Subscribe
	public void onChat(PlayerChatEvent e) {
		// Messages starting with "/" are commands, so the mute check only applies to plain chat.
		// The callback denies the message.
		if (!e.getMessage().startsWith("/")) {
			UserIdentity identity = JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getUsername());
			super.onChat(identity, () -> e.setResult(PlayerChatEvent.ChatResult.denied()));
		}
	}
}
