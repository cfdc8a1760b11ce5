package com.garnotia.minecraft.auth.velocity.event;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

/**
 * One event type covers both muting and unmuting, and isNowMuted tells them apart. The player may
 * be null, and the muter is the issuing source.
 */
public class GSAuthMuteEvent extends GSAuthEvent {

    private final CommandSource muter;
    private final boolean nowMuted;

    public GSAuthMuteEvent(Player player, UUID uuid, CommandSource muter, boolean nowMuted) {
        super(player, uuid);
        this.muter = muter;
        this.nowMuted = nowMuted;
    }

    public CommandSource getMuter() {
        return muter;
    }

    public boolean isNowMuted() {
        return nowMuted;
    }
}
