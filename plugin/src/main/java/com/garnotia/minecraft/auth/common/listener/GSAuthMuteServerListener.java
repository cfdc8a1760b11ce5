/*
 * Extends the proxy mute listener with sign-edit and book-edit checks on a game server. These
 * edits are cancelled only when the server configuration enables blocking books and signs and the
 * player is muted, either by identity or through a linked guild member id. The same blocking join
 * lookups as the parent are used.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.configuration.ServerConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.mute.MuteManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

public class GSAuthMuteServerListener extends GSAuthMuteProxyListener {

    /**
     * This field hides the parent's ProxyConfiguration field; it holds the same object, typed as
     * ServerConfiguration so that isBlockBooksSignsOnMute can be called.
     */
    protected final ServerConfiguration config;

    public GSAuthMuteServerListener(IPlayerStorage playerStorage, MuteManager muteManager, ServerConfiguration config) {
        super(playerStorage, muteManager, config);
        this.config = config;
    }

    public void onSignChange(UserIdentity identity, Runnable eventCanceller) {
        var guildMemberId = this.playerStorage.get(identity).join()
                .flatMap(PlayerEntry::getGuildMemberId);

        // The config flag is checked first, so when the flag is off no mute lookup runs; the
        // player-entry lookup above still runs. The parentheses keep the flag applied to both mute
        // checks.
        if (this.config.isBlockBooksSignsOnMute() && (this.muteManager.isUserMuted(identity).join() || guildMemberId.isPresent() &&
                this.muteManager.isUserMuted(guildMemberId.get()).join())) {
            eventCanceller.run();
        }
    }

    public void onPlayerEditBook(UserIdentity identity, Runnable eventCanceller) {
        var guildMemberId = this.playerStorage.get(identity).join()
                .flatMap(PlayerEntry::getGuildMemberId);

        // Uses the same rule as onSignChange: the flag must be on, and either the identity or the
        // guild member id must be muted.
        if (this.config.isBlockBooksSignsOnMute() && (this.muteManager.isUserMuted(identity).join() || guildMemberId.isPresent() &&
                this.muteManager.isUserMuted(guildMemberId.get()).join())) {
            eventCanceller.run();
        }
    }
}
