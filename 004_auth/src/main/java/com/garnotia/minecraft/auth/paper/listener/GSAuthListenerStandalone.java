/*
 * Connects Paper player events to the shared standalone authentication listener. The async
 * pre-login step runs the early checks and can refuse the connection. The join step wraps the
 * Bukkit player and runs the main login flow. The quit step runs disconnect handling and can
 * optionally remove operator status. Two proxy-only hooks are overridden as empty.
 */
package com.garnotia.minecraft.auth.paper.listener;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.ban.BanManager;
import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.placeholder.PlaceholderService;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;
import com.garnotia.minecraft.auth.paper.abstraction.PaperPlayer;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GSAuthListenerStandalone extends com.garnotia.minecraft.auth.common.listener.GSAuthListenerStandalone implements Listener {

    private final GSAuthPaper plugin;
    private final ServerConfiguration config;

    public GSAuthListenerStandalone(IServer server, GSAuthPaper plugin, GSAuthPlugin core, ServerConfiguration config, IProfileService service, ILogger logger, BanManager banManager, EventFactory eventFactory, ILoginHandlerFactory loginHandlerFactory, PlaceholderService placeholderService, IOnboardingService onboardingService) {
        // Two constructor slots are given null; the config is also kept here for the deop check on
        // logout.
        super(server, core, config, null, service, logger, banManager, eventFactory, loginHandlerFactory, null, placeholderService, onboardingService);

        this.plugin = plugin;
        this.config = config;
    }

    @EventHandler
    public void onLogin(AsyncPlayerPreLoginEvent event) {
        // The identity comes from the UUID and name on the pre-login event, before any Player
        // object exists.
        final UserIdentity identity = JavaUserIdentity.of(event.getUniqueId(), event.getName());

        // No extra data is supplied. If the early checks reject the login, the callback refuses it
        // with KICK_BANNED and turns the component into a '§' legacy string for the event's
        // message.
        onLoginEarly(identity, Optional.empty(), component -> event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, PaperPlayer.convertToString(component)));
    }

    @EventHandler
    public void onLogin(PlayerJoinEvent event) {
        // The Bukkit player is wrapped through the plugin so the shared logic receives an IPlayer.
        onLogin(plugin.wrapPlayer(event.getPlayer()));
    }

    @EventHandler
    public void onDisconnect(final PlayerQuitEvent event) {
        handleDisconnect(event.getPlayer());
    }

    /**
     * Package-private, so code in this package can run the same cleanup without a quit event.
     */
    void handleDisconnect(Player player) {
        final JavaUserIdentity identity = JavaUserIdentity.of(player.getUniqueId(), player.getName());

        onDisconnect(identity);

        // Operator status is cleared only when the configuration asks for it and the player is an
        // operator, so the log line appears only for actual changes.
        if (config.isDeopOnLogout() && player.isOp()) {
            logger.info("Deoping player " + player.getName());

            player.setOp(false);
        }
    }

    // These methods only apply to proxy
    @Override
    protected void sendDataToServer(IPlayer player) {

    }

    @Override
    protected void sendDisabled(IPlayer player) {

    }
}
