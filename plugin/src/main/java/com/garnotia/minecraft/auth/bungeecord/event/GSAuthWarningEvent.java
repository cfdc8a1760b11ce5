/*
 * Event fired by BungeecordEventFactory.warn, adding the BungeeCord sender who issued the warning
 * to the possibly null player and target UUID.
 */
package com.garnotia.minecraft.auth.bungeecord.event;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class GSAuthWarningEvent extends GSAuthEvent {

    private final CommandSender warner;

    public GSAuthWarningEvent(ProxiedPlayer player, UUID uuid, CommandSender warner) {
        super(player, uuid);
        this.warner = warner;
    }

    public CommandSender getWarner() {
        return warner;
    }
}
