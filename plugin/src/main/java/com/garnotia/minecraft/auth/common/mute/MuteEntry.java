/*
 * Holds one mute record as a plain data object: the muted player's guild member id, UUID and name,
 * the same three for whoever applied the mute, start and end times, a category, a description, a
 * flag for child involvement, and whether the mute is still active. All values arrive through the
 * single constructor, and getters return them unchanged. The active flag is the only state that
 * can change after construction.
 */
package com.garnotia.minecraft.auth.common.mute;

import java.util.Date;
import java.util.UUID;

/**
 * Every field except active is final, so an entry's details are fixed once built and only its
 * active status can move.
 */
public class MuteEntry {

    private final int id;
    private final String organization;
    private final Date timestamp;
    private final Date timestampEnding;
    private final String guildMemberId;
    private final UUID playerUuid;
    private final String playerName;
    private final String muterGuildMemberId;
    private final UUID muterPlayerUuid;
    private final String muterPlayerName;
    private final String category;
    private final boolean wasChildInvolved;
    private final String description;
    /**
     * Not final, so that deactivate can clear it on an existing entry.
     */
    private boolean active;

    /**
     * Stores each argument as given, with no null checks, range checks or copying, so a Date
     * passed in is the same object the getters later return.
     */
    public MuteEntry(int id, String organization, Date timestamp, Date timestampEnding, String guildMemberId, UUID playerUuid, String playerName, String muterGuildMemberId, UUID muterPlayerUuid, String muterPlayerName, String category, boolean wasChildInvolved, String description, boolean active) {
        this.id = id;
        this.organization = organization;
        this.timestamp = timestamp;
        this.timestampEnding = timestampEnding;
        this.guildMemberId = guildMemberId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.muterGuildMemberId = muterGuildMemberId;
        this.muterPlayerUuid = muterPlayerUuid;
        this.muterPlayerName = muterPlayerName;
        this.category = category;
        this.wasChildInvolved = wasChildInvolved;
        this.description = description;
        this.active = active;
    }

    public int getId() {
        return id;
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

    public String getMuterGuildMemberId() {
        return muterGuildMemberId;
    }

    public UUID getMuterPlayerUuid() {
        return muterPlayerUuid;
    }

    public String getMuterPlayerName() {
        return muterPlayerName;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Named as a question rather than getX, matching the field it reads.
     */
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
     * Change is one-way: no method sets active back to true, and calling this on an entry that is
     * already inactive leaves it false.
     */
    public void deactivate() {
        this.active = false;
    }

    @Override
    public String toString() {
        // Null fields print as the text null; the Date fields use Date's own toString form.
        return "MuteEntry{" +
                "id=" + id +
                ", organization=" + organization+
                ", timestamp=" + timestamp +
                ", timestampEnding=" + timestampEnding +
                ", guildMemberId='" + guildMemberId + '\'' +
                ", playerUuid=" + playerUuid +
                ", playerName='" + playerName + '\'' +
                ", muterGuildMemberId='" + muterGuildMemberId + '\'' +
                ", muterPlayerUuid=" + muterPlayerUuid +
                ", muterPlayerName='" + muterPlayerName + '\'' +
                ", category='" + category + '\'' +
                ", wasChildInvolved=" + wasChildInvolved +
                ", description='" + description + '\'' +
                ", active=" + active +
                '}';
    }
}
