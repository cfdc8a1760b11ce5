/*
 * Bridges BungeeCord connection events to the shared standalone authentication listener. Early
 * login builds an identity from the pending connection, optionally with its IP. Later events wrap
 * the ProxiedPlayer through the plugin before calling the matching superclass method. Cancellation
 * of an event is handed to the superclass as a callback, so the shared code decides whether to
 * block without touching BungeeCord types. Sending data or a disabled notice to a backend server
 * is delegated to Executables with the shared core and communicator.
 */
package com.garnotia.minecraft.auth.bungeecord.listener;

import com.garnotia.minecraft.auth.bungeecord.Executables;
import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.bungeecord.platform.BungeecordBackendServerCommunicator;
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

import java.util.Optional;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.event.EventHandler;

/**
 * Adapts BungeeCord events to the platform-independent standalone listener. Each handler converts
 * the event into identities or wrapped players and delegates to the superclass.
 *
 * The main proxy listener for authentication
 */
public class GSAuthListener extends GSAuthListenerStandalone implements Listener {

    /**
     * Provides IP lookup for identities and wraps ProxiedPlayer instances into IPlayer.
     */
    private final GSAuthBungeecord plugin;

    public GSAuthListener(IServer server, GSAuthBungeecord plugin, GSAuthPlugin core, SharedConfiguration config, MessageConfiguration messages, LanguageConfiguration lang, BackendServerCommunicator communicator, IProfileService service, IPlayerStorage playerStorage, ILogger logger, BanManager banManager, EventFactory eventFactory, ILoginHandlerFactory loginHandlerFactory, PlaceholderService placeholderService, IOnboardingService onboardingService) {
        // The BungeeCord communicator identifier is passed to the superclass along with the shared
        // services.
        super(server, core, config, messages, lang, communicator, service, playerStorage, logger, banManager, eventFactory, loginHandlerFactory, BungeecordBackendServerCommunicator.IDENTIFIER, placeholderService, onboardingService);
        this.plugin = plugin;
    }

    /**
     * Execute on player login
     */
    @EventHandler
    public void onLogin(final LoginEvent event) {
        // Stays null unless IP-based punishments are enabled, or when the plugin finds no address
        // for the socket.
        String hostAddress = null;
        if (config.isIpBasedPunishments()) {
            hostAddress = plugin.getHostAddress(event.getConnection().getSocketAddress()).orElse(null);
        }

        // No ProxiedPlayer exists yet at LoginEvent, so the identity comes from the pending
        // connection's UUID and name.
        final UserIdentity identity = JavaUserIdentity.of(event.getConnection().getUniqueId(), event.getConnection().getName(), hostAddress);

        // The callback cancels the login with the given component as the reason; it only runs if
        // the superclass invokes it.
        super.onLoginEarly(identity, Optional.empty(), component -> {
            event.setCancelled(true);
            // The Adventure component is turned into JSON and parsed back into BungeeCord's own
            // chat components, which is the type setCancelReason accepts.
            event.setCancelReason(ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(component)));
        });
    }

    /**
     * Execute on player login to proxy, but not downstream (potential) server
     *
     * By PostLoginEvent the ProxiedPlayer exists and can be wrapped.
     */
    @EventHandler
    public void onLogin(final PostLoginEvent event) {
        final IPlayer iplayer = plugin.wrapPlayer(event.getPlayer());
        super.onLogin(iplayer);
    }

    /**
     * Execute on plugin message
     */
    @EventHandler
    public void onPluginMessage(final PluginMessageEvent event) {
        // The third argument is true only when the message arrived from a backend server
        // connection rather than from the client. The callback cancels the event so it is not
        // forwarded further.
        super.onPluginMessage(event.getTag(), event.getData(), event.getSender() instanceof Server, () -> event.setCancelled(true));
    }

    @EventHandler
    public void onPostServerConnect(final ServerSwitchEvent event) {
        // ServerSwitchEvent fires once the player is on the new backend server, so getServer is
        // set for the wrapped player.
        super.onPostServerConnect(plugin.wrapPlayer(event.getPlayer()));
    }

    @EventHandler
    public void onDisconnect(final PlayerDisconnectEvent event) {
        // A fresh wrapper is built just to obtain the identity, including the IP only when the
        // configuration enables it.
        final UserIdentity identity = plugin.wrapPlayer(event.getPlayer()).identity();
        super.onDisconnect(identity);
    }

    @Override
    protected void sendDataToServer(final IPlayer player) {
        // Both overrides pass the shared core and communicator so the messages reach the player's
        // backend server.
        Executables.sendDataToServer(core, communicator, player);
    }

    @Override
    protected void sendDisabled(final IPlayer player) {
        Executables.sendDisabled(core, communicator, player);
    }

}
