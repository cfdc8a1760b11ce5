/*
 * Forwards Velocity login, disconnect and backend server connect events to the shared group-based
 * proxy listener. It wraps each Velocity player into the common player type before calling the
 * inherited handler.
 */
package com.garnotia.minecraft.auth.velocity.listener;

import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredGroupProxyListener;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.velocity.GSAuthVelocity;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;

public class GSAuthRequiredGroupListener extends GSAuthRequiredGroupProxyListener {
	/**
	 * Velocity plugin instance, used to wrap Velocity players into IPlayer.
	 */
	private final GSAuthVelocity plugin;
	
	public GSAuthRequiredGroupListener(IServer server, GSAuthVelocity plugin, IProfileService profileService, IPermissionAdapter permAdapter, IGSAuthRequiredCache requiredCache, BackendServerCommunicator communicator) {
		super(server, profileService, permAdapter, requiredCache, communicator);
		this.plugin = plugin;
	}
	
	/**
	 * EARLY order makes this run before handlers registered at normal order for the same
	 * LoginEvent.
	 */
	@Subscribe(order = PostOrder.EARLY)
	public void onLogin(LoginEvent e) {
		onLogin(plugin.wrapPlayer(e.getPlayer()));
	}

	@Subscribe
	public void onQuit(DisconnectEvent e) {
		// Uses the same wrapping as login, so the base class sees the player in the same form on
		// both events.
		onQuit(plugin.wrapPlayer(e.getPlayer()));
	}

	@Subscribe
	public void onServerSwitch(ServerPostConnectEvent e) {
		// Fires after the player has finished connecting to a backend server. Only the identity is
		// passed, not the wrapped player.
		onServerSwitch(plugin.wrapPlayer(e.getPlayer()).identity());
	}
}
