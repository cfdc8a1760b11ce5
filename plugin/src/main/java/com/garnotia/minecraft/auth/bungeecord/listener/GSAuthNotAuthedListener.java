/*
 * Binds the shared not-authenticated listener to BungeeCord events. On post-login and on
 * disconnect it wraps the player through the inherited plugin reference and passes only the
 * identity to the superclass.
 */
package com.garnotia.minecraft.auth.bungeecord.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.IPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Not Authed Listener.
 *
 * BungeeCord binding of the shared listener with the same simple name. The superclass is written
 * fully qualified because the two names clash.
 */
public class GSAuthNotAuthedListener extends com.garnotia.minecraft.auth.common.listener.GSAuthNotAuthedListener implements Listener {

    /**
     * All arguments go straight to the superclass; this subclass keeps no state of its own.
     */
    public GSAuthNotAuthedListener(IServer server, IPlugin plugin, IProfileService profileService, IPermissionAdapter permAdapter) {
        super(server, plugin, profileService, permAdapter);
    }

    /**
     * In BungeeCord, LOW priority runs before handlers at NORMAL priority, so the superclass sees
     * the login ahead of those handlers.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onLogin(final PostLoginEvent e) {
        final IPlayer player = plugin.wrapPlayer(e.getPlayer());
        super.onLogin(player.identity());
    }

    @EventHandler
    public void onQuit(final PlayerDisconnectEvent e) {
        // The player is wrapped again here rather than reused from login, so the identity reflects
        // the current configuration.
        final IPlayer player = plugin.wrapPlayer(e.getPlayer());
        super.onQuit(player.identity());
    }

}
