/*
 * Connects BungeeCord's connection events to the platform-neutral authentication logic it
 * inherits. Each handler turns the BungeeCord event into neutral values, such as a UserIdentity, a
 * wrapped IPlayer, or a raw tag and payload, and then calls the matching superclass method.
 * Outcomes that only BungeeCord can carry out, such as cancelling a login with a reason or
 * cancelling a plugin message, go back as callbacks. These run only if the shared logic calls
 * them.
 */
package com.garnotia.minecraft.auth.bungeecord.listener;

import com.garnotia.minecraft.auth.bungeecord.Executables;
import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordPlayer;
import com.garnotia.minecraft.auth.bungeecord.platform.BungeecordBackendServerCommunicator;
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

import java.util.Optional;

import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * The main proxy listener for authentication
 */
public class GSAuthListener extends GSAuthListenerStandalone implements Listener {

    /**
     * Used only to wrap BungeeCord's ProxiedPlayer into the IPlayer the shared logic expects.
     */
    private final GSAuthBungeecord plugin;

    public GSAuthListener(IServer server, GSAuthBungeecord plugin, GSAuthPlugin core, SharedConfiguration config, BackendServerCommunicator communicator, IProfileService service, ILogger logger, BanManager banManager, EventFactory eventFactory, ILoginHandlerFactory loginHandlerFactory, PlaceholderService placeholderService, IOnboardingService onboardingService) {
        // Passes the BungeeCord communicator's IDENTIFIER so the shared logic uses the same
        // identifier as the backend communicator.
        super(server, core, config, communicator, service, logger, banManager, eventFactory, loginHandlerFactory, BungeecordBackendServerCommunicator.IDENTIFIER, placeholderService, onboardingService);
        this.plugin = plugin;
    }

    /**
     * Execute on player login
     */
    @EventHandler
    public void onLogin(LoginEvent event) {
        // LoginEvent fires before BungeeCord creates a ProxiedPlayer, so only the connection's
        // UUID and name are available to build the identity.
        UserIdentity identity = JavaUserIdentity.of(
                event.getConnection().getUniqueId(),
                event.getConnection().getName());

        // If the shared check rejects the player, the callback cancels the login and converts the
        // message component into BungeeCord's kick reason. Setting both is needed so the client is
        // refused and shown why.
        super.onLoginEarly(identity, Optional.empty(), component -> {
            event.setCancelled(true);
            event.setCancelReason(BungeecordPlayer.convert(component));
        });
    }

    /**
     * Execute on player login to proxy, but not downstream (potential) server
     */
    @EventHandler
    public void onLogin(PostLoginEvent event) {
        // By PostLoginEvent the ProxiedPlayer exists, so the full wrapped player can be handed on.
        IPlayer iplayer = plugin.wrapPlayer(event.getPlayer());
        super.onLogin(iplayer);
    }

    /**
     * Execute on plugin message
     */
    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        // The boolean is true only when the message came from a backend Server connection rather
        // than from a client. This lets the shared logic tell the two directions apart. The
        // callback cancels the event so BungeeCord does not forward the message.
        super.onPluginMessage(
                event.getTag(),
                event.getData(),
                event.getSender() instanceof Server,
                () -> event.setCancelled(true));
    }

    @EventHandler
    public void onPostServerConnect(ServerSwitchEvent event) {
        // Runs after the player is connected to a backend server, so the shared logic can act on
        // the now-established connection.
        super.onPostServerConnect(plugin.wrapPlayer(event.getPlayer()));
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        // Rebuilt from UUID and name instead of wrapping the player, so the disconnect cleanup
        // needs only the identity.
        UserIdentity identity = JavaUserIdentity.of(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        super.onDisconnect(identity);
    }

    @Override
    protected void sendDataToServer(IPlayer player) {
        // Uses the core and communicator inherited from the superclass.
        Executables.sendDataToServer(this.core, this.communicator, player);
    }

    @Override
    protected void sendDisabled(IPlayer player) {
        Executables.sendDisabled(this.core, this.communicator, player);
    }
}
