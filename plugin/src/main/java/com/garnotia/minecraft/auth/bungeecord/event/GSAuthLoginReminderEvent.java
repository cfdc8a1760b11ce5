/*
 * Event fired by BungeecordEventFactory.loginRemind, holding only the possibly null player and the
 * UUID.
 */
package com.garnotia.minecraft.auth.bungeecord.event;

import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class GSAuthLoginReminderEvent extends GSAuthEvent {

    public GSAuthLoginReminderEvent(ProxiedPlayer player, UUID uuid) {
        super(player, uuid);
    }
}
