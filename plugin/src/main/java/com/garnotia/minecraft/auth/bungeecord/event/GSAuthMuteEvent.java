/*
 * Event fired by BungeecordEventFactory.mute. It adds the acting BungeeCord sender and the
 * nowMuted flag to the possibly null player and UUID, and it is fired for both values of that
 * flag.
 */
package com.garnotia.minecraft.auth.bungeecord.event;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class GSAuthMuteEvent extends GSAuthEvent {

    private final CommandSender muter;
    private final boolean nowMuted;

    public GSAuthMuteEvent(ProxiedPlayer player, UUID uuid, CommandSender muter, boolean nowMuted) {
        super(player, uuid);
        this.muter = muter;
        this.nowMuted = nowMuted;
    }

    public CommandSender getMuter() {
        return muter;
    }

    public boolean isNowMuted() {
        return nowMuted;
    }
}
