package com.garnotia.minecraft.auth.bungeecord.listener;

import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredBypassProxyListener;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Routes BungeeCord chat events into the common auth-required bypass checks.
 */
public class GSAuthRequiredBypassListener extends GSAuthRequiredBypassProxyListener implements Listener {
    private final GSAuthBungeecord plugin;

    public GSAuthRequiredBypassListener(GSAuthBungeecord plugin, ProxyConfiguration config, IProfileService profileService, IGSAuthRequiredCache requiredCache, LanguageConfiguration lang) {
        super(config, profileService, requiredCache, lang);
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(ChatEvent e) {
        // Only players are checked; other senders pass through untouched.
        if (!(e.getSender() instanceof ProxiedPlayer)) return;
        IPlayer player = plugin.wrapPlayer((ProxiedPlayer) e.getSender());

        // BungeeCord flags a message as a command when it starts with "/". Each branch gets its
        // own callback that cancels this event.
        // Commands and plain chat are judged separately. The common logic cancels the event only
        // through the supplied callback.
        if (e.isCommand()) {
            onCommand(player, e.getMessage(), () -> e.setCancelled(true));
        } else {
            onChat(player, () -> e.setCancelled(true));
        }
    }
}
