/*
 * Connects Velocity login and disconnect events to the shared not-authenticated listener. For each
 * event it builds a UserIdentity from the player's UUID and username and passes it to the
 * inherited handler.
 */
package com.garnotia.minecraft.auth.velocity.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;

public class GSAuthNotAuthedListener extends com.garnotia.minecraft.auth.common.listener.GSAuthNotAuthedListener {
	
	public GSAuthNotAuthedListener(IServer server, IPlugin plugin, IProfileService profileService, IPermissionAdapter permAdapter) {
		super(server, plugin, profileService, permAdapter);
	}
	
	/**
	 * EARLY order makes this run before handlers registered at normal order for the same
	 * LoginEvent.
	 */
	@Subscribe(order = PostOrder.EARLY)
	public void onLogin(LoginEvent e) {
		UserIdentity identity = JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getUsername());
		super.onLogin(identity);
	}
	
	@Subscribe
	public void onQuit(DisconnectEvent e) {
		// Built the same way as at login, so both calls identify the player by the same UUID and
		// name.
		UserIdentity identity = JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getUsername());
		super.onQuit(identity);
	}
}
