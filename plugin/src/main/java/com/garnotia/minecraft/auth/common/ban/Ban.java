/*
 * Holds one ban record: the banned player (guild member id, UUID and name), the reporter's
 * matching identifiers, start and end timestamps, organization, category, a child-involvement flag
 * and a description. All fields are fixed at construction except two status flags. Those flags can
 * only move one way: submitted goes from false to true through submitted(), and active goes from
 * true to false through deactivate().
 */
package com.garnotia.minecraft.auth.common.ban;

import java.util.Date;
import java.util.UUID;

public class Ban {

    private final int id;
    /**
     * The only way to change this after construction is submitted(), so once true it stays true
     * for the life of the object.
     */
    private boolean submitted;
    private final String organization;
    private final Date timestamp;
    private final Date timestampEnding;
    private final String guildMemberId;
    private final UUID playerUuid;
    private final String playerName;
    private final String reporterGuildMemberId;
    private final UUID reporterPlayerUuid;
    private final String reporterPlayerName;
    private final String category;
    private final boolean wasChildInvolved;
    private final String description;
    /**
     * The only way to change this after construction is deactivate(), so a ban built inactive, or
     * later deactivated, can never become active again.
     */
    private boolean active;
    
    
    /**
     * Arguments are taken positionally, so timestamp must come before timestampEnding, and the
     * reporter fields must follow the banned-player fields in the same guild id, UUID, name order.
     */
    public Ban(int id, boolean submitted, String organization, Date timestamp, Date timestampEnding, String guildMemberId, UUID playerUuid, String playerName, String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String category, boolean wasChildInvolved, String description, boolean active) {
        this.id = id;
        this.submitted = submitted;
        this.organization = organization;
        this.timestampEnding = timestampEnding;
        this.timestamp = timestamp;
        this.guildMemberId = guildMemberId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.reporterGuildMemberId = reporterGuildMemberId;
        this.reporterPlayerUuid = reporterPlayerUuid;
        this.reporterPlayerName = reporterPlayerName;
        this.category = category;
        this.wasChildInvolved = wasChildInvolved;
        this.description = description;
        this.active = active;
    }
    
    public int getId() {
        return id;
    }
    
    public boolean isSubmitted() {
        return submitted;
    }
    
    /**
     * Idempotent: calling it on an already submitted ban leaves the state unchanged.
     */
    public void submitted() {
        this.submitted = true;
    }

    public String getOrganization() {
        return organization;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Date getTimestampEnding() {
        return timestampEnding;
    }

    public String getGuildMemberId() {
        return guildMemberId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getReporterGuildMemberId() {
        return reporterGuildMemberId;
    }

    public UUID getReporterPlayerUuid() {
        return reporterPlayerUuid;
    }

    public String getReporterPlayerName() {
        return reporterPlayerName;
    }

    public String getCategory() {
        return category;
    }

    public boolean wasChildInvolved() {
        return wasChildInvolved;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }
    
    /**
     * Idempotent, like submitted(), and there is no matching method that sets the flag back to
     * true.
     */
    public void deactivate() {
        this.active = false;
    }
    
    @Override
    public String toString() {
        // submitted, active and timestampEnding are not printed, so two bans that differ only in
        // those fields produce the same text.
        return "Ban{" +
                "id=" + id +
                ", organization=" + organization +
                ", timestamp=" + timestamp +
                ", guildMemberId='" + guildMemberId + '\'' +
                ", playerUuid=" + playerUuid +
                ", playerName='" + playerName + '\'' +
                ", reporterGuildMemberId='" + reporterGuildMemberId + '\'' +
                ", reporterPlayerUuid=" + reporterPlayerUuid +
                ", reporterPlayerName='" + reporterPlayerName + '\'' +
                ", category='" + category + '\'' +
                ", was_child_involved=" + wasChildInvolved +
                ", description='" + description + '\'' +
                '}';
    }
}
