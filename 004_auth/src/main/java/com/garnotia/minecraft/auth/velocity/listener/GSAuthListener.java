/*
 * Adapts Velocity proxy events to the platform-neutral GSAuthListenerStandalone. Each subscribed
 * handler turns the Velocity event into the shared types, either an IPlayer wrapped by the plugin
 * or a UserIdentity, and then calls the matching superclass method. Where the shared logic must
 * change the event's outcome, it gets a callback: one denies the login with a message, the other
 * marks a plugin message as handled. The two overrides at the end route the superclass's
 * backend-server messages through Executables, using the inherited core and communicator.
 */
package com.garnotia.minecraft.auth.velocity.listener;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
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
     * Needed only to wrap Velocity Player objects into IPlayer.
     */
    private final GSAuthVelocity plugin;

    public GSAuthListener(
            IServer server,
            GSAuthVelocity plugin,
            GSAuthPlugin core,
            SharedConfiguration config,
            BackendServerCommunicator communicator,
            IProfileService service,
            ILogger logger,
            BanManager banManager,
            EventFactory eventFactory,
            ILoginHandlerFactory loginHandlerFactory,
            PlaceholderService placeholderService,
            IOnboardingService onboardingService
    ) {
        // The communicator identifier's id string is passed to the shared listener, together with
        // the same services the standalone listener expects.
        super(server, core, config, communicator, service,logger, banManager, eventFactory, loginHandlerFactory,
                VelocityBackendServerCommunicator.IDENTIFIER.getId(), placeholderService, onboardingService);
        this.plugin = plugin;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        IPlayer player = plugin.wrapPlayer(event.getPlayer());

        // Runs the early checks first, with a callback that turns any rejection message into a
        // denied login result on this event, and then runs the main login handling for the same
        // wrapped player.
        super.onLoginEarly(player.identity(), Optional.of(player), component -> event.setResult(ResultedEvent.ComponentResult.denied(component)));
        super.onLogin(player);
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Forwards the channel id, the raw bytes, and whether the message came from a backend
        // server connection rather than a client. The callback lets the shared code mark the
        // message as handled, which stops Velocity from forwarding it.
        super.onPluginMessage(event.getIdentifier().getId(), event.getData(), event.getSource() instanceof ServerConnection, () -> event.setResult(PluginMessageEvent.ForwardResult.handled()));
    }

    @Subscribe
    public void onPostServerConnect(ServerPostConnectEvent event) {
        super.onPostServerConnect(plugin.wrapPlayer(event.getPlayer()));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Builds the identity straight from the Velocity player's UUID and username instead of
        // wrapping the player, as the other handlers do.
        UserIdentity identity = JavaUserIdentity.of(event.getPlayer().getUniqueId(), event.getPlayer().getUsername());
        super.onDisconnect(identity);
    }

    @Override
    protected void sendDataToServer(IPlayer player) {
        // Delegates to Executables with the inherited core and communicator, so the actual message
        // format lives there.
        Executables.sendDataToServer(core, communicator, player);
    }

    @Override
    protected void sendDisabled(IPlayer player) {
        Executables.sendDisabled(core, communicator, player);
    }
}
