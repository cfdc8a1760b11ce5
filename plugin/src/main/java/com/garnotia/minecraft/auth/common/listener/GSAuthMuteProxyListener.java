/*
 * Cancels chat and private messages from muted players through the Runnable the caller supplies.
 * It looks up the player's stored entry to find a linked guild member id. The message is blocked
 * if either the player identity or that guild member id is muted. Every lookup blocks the calling
 * thread with join.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.configuration.ProxyConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

public class GSAuthMuteProxyListener {

    protected final IPlayerStorage playerStorage;
    protected final MuteManager muteManager;
    protected final ProxyConfiguration config;

    public GSAuthMuteProxyListener(IPlayerStorage playerStorage, MuteManager muteManager, ProxyConfiguration config) {
        this.playerStorage = playerStorage;
        this.muteManager = muteManager;
        this.config = config;
    }

    public void onChat(UserIdentity identity, Runnable eventCanceller) {

        // This join blocks until the lookup finishes; the result is empty when there is no stored
        // entry or no guild member id.
        var guildMemberId = this.playerStorage.get(identity).join()
                .flatMap(PlayerEntry::getGuildMemberId);

        // Because && binds tighter than ||, the guild-member check runs only when the identity is
        // not muted and a guild member id is present.
        if (this.muteManager.isUserMuted(identity).join() || guildMemberId.isPresent() &&
                this.muteManager.isUserMuted(guildMemberId.get()).join()) {
            eventCanceller.run();
        }
    }

    /**
     * Uses the same mute rule as onChat: a match on either the identity or the linked guild member
     * id cancels the event.
     */
    public void onSendPrivateMessage(UserIdentity identity, Runnable eventCanceller) {
        var guildMemberId = this.playerStorage.get(identity).join()
                .flatMap(PlayerEntry::getGuildMemberId);

        if (this.muteManager.isUserMuted(identity).join() || guildMemberId.isPresent() &&
                this.muteManager.isUserMuted(guildMemberId.get()).join()) {
            eventCanceller.run();
        }
    }
}
