/*
 * Feeds ordinary chat from proxied players into the shared mute check. Command input and senders
 * that are not players are ignored. Cancellation is handed to the superclass as a callback that
 * cancels the BungeeCord event.
 */
package com.garnotia.minecraft.auth.bungeecord.listener;

import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.listener.GSAuthMuteProxyListener;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Mute Listener
 */
public class GSAuthMuteListener extends GSAuthMuteProxyListener implements Listener {

    private final GSAuthBungeecord plugin;

    public GSAuthMuteListener(IPlayerStorage playerStorage, MuteManager muteManager, final GSAuthBungeecord plugin, final ProxyConfiguration config) {
        super(playerStorage, muteManager, config);
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(ChatEvent e) {
        // Senders that are not players are left alone.
        if (!(e.getSender() instanceof ProxiedPlayer)) return;

        final ProxiedPlayer player = (ProxiedPlayer) e.getSender();

        // Commands pass through unchecked; only plain chat messages reach the mute check.
        if (!e.isCommand()) {
            // The identity may include the player's IP, depending on the configuration.
            UserIdentity identity = plugin.wrapPlayer(player).identity();
            super.onChat(identity, () -> e.setCancelled(true));
        }
    }
}
