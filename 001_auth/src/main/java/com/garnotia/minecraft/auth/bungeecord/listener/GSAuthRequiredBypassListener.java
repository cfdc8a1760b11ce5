/*
 * Filters chat and commands typed through the proxy. Only player-sent messages are considered;
 * each one is wrapped as an IPlayer and handed to the base's command or chat check, along with a
 * callback that cancels the BungeeCord event if invoked.
 */
package com.garnotia.minecraft.auth.bungeecord.listener;

import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredBypassProxyListener;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class GSAuthRequiredBypassListener extends GSAuthRequiredBypassProxyListener implements Listener {

    private final GSAuthBungeecord plugin;

    public GSAuthRequiredBypassListener(GSAuthBungeecord plugin, ProxyConfiguration config, IProfileService profileService, IGSAuthRequiredCache requiredCache) {
        super(config, profileService, requiredCache);
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(ChatEvent e) {
        // ChatEvent senders are connections in general, so anything that is not a ProxiedPlayer is
        // let through untouched.
        if (!(e.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        IPlayer player = plugin.wrapPlayer((ProxiedPlayer) e.getSender());
        // isCommand sends slash-prefixed input to the base's onCommand and everything else to its
        // two-argument onChat, which this one-argument handler overloads.
        if (e.isCommand()) {
            onCommand(player, () -> e.setCancelled(true));
        } else {
            onChat(player, () -> e.setCancelled(true));
        }
    }
}
