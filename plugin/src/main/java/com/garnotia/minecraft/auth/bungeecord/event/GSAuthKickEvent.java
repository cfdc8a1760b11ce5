/*
 * Event fired by BungeecordEventFactory.kick, adding the BungeeCord sender that issued the kick to
 * the possibly null player and target UUID.
 */
package com.garnotia.minecraft.auth.bungeecord.event;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class GSAuthKickEvent extends GSAuthEvent {
    private final CommandSender kicker;

    public GSAuthKickEvent(ProxiedPlayer player, UUID uuid, CommandSender kicker) {
        super(player, uuid);
        this.kicker = kicker;
    }

    public CommandSender getKicker() {
        return kicker;
    }

}
