/*
 * Bridges Velocity proxy events into the shared standalone listener. Each subscribed handler
 * converts the Velocity player or event data into the common IPlayer or UserIdentity types and
 * calls the matching inherited method. Some calls also pass lambdas that let the base class deny a
 * login or stop a plugin message from being forwarded. Sending player data or a disable notice to
 * the backend is delegated to Executables, using the inherited core and communicator.
 */
package com.garnotia.minecraft.auth.velocity.listener;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.listener.GSAuthListenerStandalone;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.garnotia.minecraft.auth.velocity.Executables;
import com.garnotia.minecraft.auth.velocity.GSAuthVelocity;
import com.garnotia.minecraft.auth.velocity.platform.VelocityBackendServerCommunicator;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.ServerConnection;

import java.util.Optional;

public class GSAuthListener extends GSAuthListenerStandalone {
	/**
	 * Velocity plugin instance, used here only to wrap Velocity players into IPlayer.
	 */
	private final GSAuthVelocity plugin;
	
	public GSAuthListener(IServer server, GSAuthVelocity plugin, GSAuthPlugin core, SharedConfiguration config, MessageConfiguration messages, LanguageConfiguration lang, BackendServerCommunicator communicator, IProfileService service, IPlayerStorage playerStorage, ILogger logger, BanManager banManager, EventFactory eventFactory, ILoginHandlerFactory loginHandlerFactory, PlaceholderService placeholderService, IOnboardingService onboardingService) {
		// The base class receives the Velocity backend communicator's channel id as a plain
		// string, together with the shared services.
		super(server, core, config, messages, lang, communicator, service, playerStorage, logger, banManager, eventFactory, loginHandlerFactory, VelocityBackendServerCommunicator.IDENTIFIER.getId(), placeholderService, onboardingService);
		this.plugin = plugin;
	}
	
	@Subscribe
	public void onLogin(LoginEvent event) {
		// Wrapped once so both the early and the main login step see the same IPlayer.
		IPlayer player = plugin.wrapPlayer(event.getPlayer());
		// The early step runs first and gets a callback: if it calls it with a component, the
		// Velocity login result becomes denied with that component as the disconnect message.
		// onLogin is then called with the same player whether or not the callback was used.
		super.onLoginEarly(player.identity(), Optional.of(player), component -> event.setResult(ResultedEvent.ComponentResult.denied(component)));
		super.onLogin(player);
	}
	
	@Subscribe
	public void onPluginMessage(PluginMessageEvent event) {
		// The third argument is true only when the message came from a backend server connection.
		// The callback marks the message handled, which in Velocity stops it from being forwarded
		// onward.
		super.onPluginMessage(event.getIdentifier().getId(), event.getData(), event.getSource() instanceof ServerConnection, () -> event.setResult(PluginMessageEvent.ForwardResult.handled()));
	}
	
	@Subscribe
	public void onPostServerConnect(ServerPostConnectEvent event) {
		// Fires after the player has finished connecting to a backend server.
		super.onPostServerConnect(plugin.wrapPlayer(event.getPlayer()));
	}

	@Subscribe
	public void onDisconnect(DisconnectEvent event) {
		// The identity is built directly from the UUID and username rather than through
		// wrapPlayer.
		UserIdentity identity = JavaUserIdentity.of(event.getPlayer().getUniqueId(), event.getPlayer().getUsername());
		super.onDisconnect(identity);
	}
	
	@Override
	protected void sendDataToServer(IPlayer player) {
		// The actual sending lives in Executables; this override only supplies the inherited core
		// and communicator.
		Executables.sendDataToServer(core, communicator, player);
	}
	
	@Override
	protected void sendDisabled(IPlayer player) {
		// Same delegation as sendDataToServer, for the disabled notice.
		Executables.sendDisabled(core, communicator, player);
	}
}
