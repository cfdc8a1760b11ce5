/*
 * Event fired by BungeecordEventFactory.authed, carrying only the possibly null player and the
 * UUID held by GSAuthEvent.
 */
package com.garnotia.minecraft.auth.bungeecord.event;

import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class GSAuthAuthenticatedEvent extends GSAuthEvent {

    public GSAuthAuthenticatedEvent(ProxiedPlayer player, UUID uuid) {
        super(player, uuid);
    }
}
