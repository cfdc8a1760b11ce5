/*
 * Immutable result that pairs a guild member id with a verified flag; awaitGuildVerify can
 * complete with it for that member.
 */
package com.garnotia.minecraft.auth.common.shared.model.impl.webhook;

public class GuildVerify {
    private final String guildMemberId;
    private final boolean verified;

    public GuildVerify(String guildMemberId, boolean verified) {
        this.guildMemberId = guildMemberId;
        this.verified = verified;
    }

    public String getGuildMemberId() {
        return guildMemberId;
    }

    public boolean isVerified() {
        return verified;
    }
}
