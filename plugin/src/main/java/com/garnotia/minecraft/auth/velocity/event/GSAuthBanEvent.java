/*
 * Extends the GSAuthEvent player-and-UUID pair with the command source behind a ban change and a
 * flag saying whether the player is banned afterwards.
 */
package com.garnotia.minecraft.auth.velocity.event;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

public class GSAuthBanEvent extends GSAuthEvent {

    private final CommandSource banner;
    private final boolean nowBanned;

    /**
     * Banner and flag are stored as given, with no null check; player and uuid are passed straight
     * to GSAuthEvent.
     */
    public GSAuthBanEvent(Player player, UUID uuid, CommandSource banner, boolean nowBanned) {
        super(player, uuid);
        this.banner = banner;
        this.nowBanned = nowBanned;
    }

    public CommandSource getBanner() {
        return banner;
    }

    public boolean isNowBanned() {
        return nowBanned;
    }
}
