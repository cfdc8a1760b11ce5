/*
 * Connects BungeeCord's connection lifecycle and plugin-message traffic to the shared standalone
 * listener logic it extends. Each handler turns the BungeeCord event into the inputs the base
 * expects: either an identity built from UUID and name, or a player wrapped by the plugin. Any
 * cancel action is passed as a callback, so whether the event is cancelled is left to the base.
 * The two overrides route outgoing data through Executables, using the core and communicator held
 * by the base.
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
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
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

public class GSAuthListener extends GSAuthListenerStandalone implements Listener {

    private final GSAuthBungeecord plugin;

    public GSAuthListener(
            IServer server,
            GSAuthBungeecord plugin,
            GSAuthPlugin core,
            SharedConfiguration config,
            MessageConfiguration messages,
            BackendServerCommunicator communicator,
            IProfileService service,
            ILogger logger,
            BanManager banManager,
            EventFactory eventFactory,
            ILoginHandlerFactory loginHandlerFactory,
            PlaceholderService placeholderService,
            IOnboardingService onboardingService
    ) {
        // BungeecordBackendServerCommunicator.IDENTIFIER is handed to the base here, so the base
        // always receives that identifier rather than one chosen by whoever builds this listener.
        super(
                server,
                core,
                config,
                messages,
                communicator,
                service,
                logger,
                banManager,
                eventFactory,
                loginHandlerFactory,
                BungeecordBackendServerCommunicator.IDENTIFIER,
                placeholderService,
                onboardingService
        );
        this.plugin = plugin;

    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        // LoginEvent fires before a ProxiedPlayer exists, so the identity comes from the pending
        // connection's UUID and name instead of from a wrapped player.
        UserIdentity identity = JavaUserIdentity.of(event.getConnection().getUniqueId(), event.getConnection().getName());
        // No extra data is supplied. If the base invokes the callback with a message component,
        // the login is cancelled and that component, converted for BungeeCord, becomes the
        // disconnect reason.
        super.onLoginEarly(identity, Optional.empty(), component -> {
            event.setCancelled(true);
            event.setCancelReason(BungeecordPlayer.convert(component));
        });
    }

    @EventHandler
    public void onLogin(PostLoginEvent event) {
        // PostLoginEvent follows LoginEvent once the player object exists, so here the base
        // receives a fully wrapped player rather than just an identity.
        IPlayer iplayer = plugin.wrapPlayer(event.getPlayer());
        super.onLogin(iplayer);
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        // Forwards the tag, the raw bytes, and whether the message came from a backend server (a
        // Server sender) rather than the client. The base may cancel the message through the
        // callback, which stops BungeeCord from relaying it further.
        super.onPluginMessage(event.getTag(), event.getData(), event.getSender() instanceof Server, () -> event.setCancelled(true));
    }

    @EventHandler
    public void onPostServerConnect(ServerSwitchEvent event) {
        super.onPostServerConnect(plugin.wrapPlayer(event.getPlayer()));
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        // The disconnect path builds an identity from UUID and name instead of wrapping the
        // player.
        UserIdentity identity = JavaUserIdentity.of(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        super.onDisconnect(identity);
    }

    @Override
    protected void sendDataToServer(IPlayer player) {
        Executables.sendDataToServer(core, communicator, player);
    }

    @Override
    protected void sendDisabled(IPlayer player) {
        Executables.sendDisabled(core, communicator, player);
    }

}
