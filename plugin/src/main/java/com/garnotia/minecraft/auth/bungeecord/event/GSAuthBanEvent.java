/*
 * Event fired by BungeecordEventFactory.ban. Besides the possibly null player and the UUID, it
 * carries the BungeeCord sender that acted and the nowBanned flag, and it is fired with that flag
 * either true or false.
 */
package com.garnotia.minecraft.auth.bungeecord.event;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class GSAuthBanEvent extends GSAuthEvent {

    private final CommandSender banner;
    private final boolean nowBanned;

    public GSAuthBanEvent(ProxiedPlayer player, UUID uuid, CommandSender banner, boolean nowBanned) {
        super(player, uuid);
        this.banner = banner;
        this.nowBanned = nowBanned;
    }

    public CommandSender getBanner() {
        return banner;
    }

    public boolean isNowBanned() {
        return nowBanned;
    }
}
