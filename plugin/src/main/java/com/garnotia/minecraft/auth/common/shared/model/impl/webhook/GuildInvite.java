/*
 * Immutable holder for the invite data that awaitGuildInvite can complete with for a player UUID:
 * a code, a guild member id, an internal UUID, and an age-group label with its confidence.
 */
package com.garnotia.minecraft.auth.common.shared.model.impl.webhook;

import java.util.UUID;

public class GuildInvite {
    private final String code;
    private final String guildMemberId;
    private final UUID internalId;
    private final String ageGroupLabel;
    private final String ageGroupConfidence;

    /**
     * No argument is checked or converted. Nulls are kept, and the confidence stays a string.
     */
    public GuildInvite(String code, String guildMemberId, UUID internalId, String ageGroupLabel, String ageGroupConfidence) {
        this.code = code;
        this.guildMemberId = guildMemberId;
        this.internalId = internalId;
        this.ageGroupLabel = ageGroupLabel;
        this.ageGroupConfidence = ageGroupConfidence;
    }

    public String getCode() {
        return code;
    }

    public String getGuildMemberId() {
        return guildMemberId;
    }

    public UUID getInternalId() {
        return internalId;
    }

    public String getAgeGroupLabel() {
        return ageGroupLabel;
    }

    public String getAgeGroupConfidence() {
        return ageGroupConfidence;
    }
}
