/*
 * Handles player quits on a server behind a proxy. It tells the core the player has left, then, if
 * the configuration asks for it, removes operator status from a departing operator and logs that.
 */
package com.garnotia.minecraft.auth.paper.listener;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.configuration.ServerLanguageConfiguration;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class GSAuthListenerWithProxy implements Listener {

    private final GSAuthPlugin core;
    private final ServerConfiguration config;
    private final ServerLanguageConfiguration lang;
    private final ILogger logger;

    public GSAuthListenerWithProxy(GSAuthPlugin core, ServerConfiguration config, ServerLanguageConfiguration lang, ILogger logger) {
        this.core = core;
        this.config = config;
        this.lang = lang;
        this.logger = logger;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Builds the identity from the player's UUID and current name.
        JavaUserIdentity identity = JavaUserIdentity.of(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        core.playerLeave(identity);

        // Both conditions must hold, so a player who is not an operator is never logged or
        // changed.
        if(config.isDeopOnLogout() && event.getPlayer().isOp()) {
            // The {player} placeholder in the language string is replaced with the player's name.
            logger.info(lang.getLogPlayerDeoping().replace("{player}", event.getPlayer().getName()));
            event.getPlayer().setOp(false);
        }
    }

}
