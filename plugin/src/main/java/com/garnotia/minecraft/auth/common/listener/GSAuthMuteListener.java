/*
 * Cancels chat for a player muted either under their game identity or under the guild member id
 * stored for them, waiting synchronously on both the storage and mute lookups.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Optional;

public class GSAuthMuteListener
{
    private final IPlayerStorage playerStorage;
    private final MuteManager muteManager;
    
    public GSAuthMuteListener(final IPlayerStorage playerStorage, final MuteManager muteManager) {
        this.playerStorage = playerStorage;
        this.muteManager = muteManager;
    }
    
    public void onChat(final UserIdentity identity, final Runnable eventCanceller) {
        final Optional<String> guildMemberId = this.playerStorage.get(identity).join().flatMap(PlayerEntry::getGuildMemberId);
        // The identity check runs first and short-circuits; the guild check only happens when a
        // linked id exists.
        if (this.muteManager.isUserMuted(identity).join() || (guildMemberId.isPresent() && this.muteManager.isUserMuted(guildMemberId.get()).join())) {
            eventCanceller.run();
        }
    }
}
