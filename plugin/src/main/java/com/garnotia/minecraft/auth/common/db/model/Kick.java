/*
 * Holds one kick as a row for ORMLite, with every column as a private field. Each field is filled
 * by the constructor or by ORMLite and read through a getter; there are no setters. The three
 * nullable ids are returned as Optional, while the other getters return their fields directly.
 * Equality and hashing cover every column, including the generated id.
 */
package com.garnotia.minecraft.auth.common.db.model;

import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.db.persister.CategoryPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * ORMLite entity for one kick, stored in the garnotia_kicks table.
 *
 * A kick record mapped by ORMLite. It has no end time, no active flag and no host address, unlike
 * Ban.
 */
@DatabaseTable(tableName = "garnotia_kicks")
public class Kick {
    /**
     * ORMLite lets the database generate this key on insert and writes the result back into the
     * object.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * This required flag separates submitted kicks from those that getUnsubmittedKicks is meant to
     * return.
     */
    @DatabaseField(canBeNull = false)
    private boolean submitted;
    @DatabaseField(canBeNull = false)
    private String organization;
    @DatabaseField
    private String uniqueServerId;
    /**
     * This column is required, and getTimestamp hands out this same Date object, so a caller that
     * mutates it changes the record.
     */
    @DatabaseField(canBeNull = false)
    private Date timestamp;
    /**
     * Indexed because kicks are looked up by guild member id. The column is nullable for players
     * without an id.
     *
     * Nullable and indexed. The v6 -> v7 table declares two indexes on this column and two on
     * playerUuid.
     */
    @DatabaseField(index = true)
    private String guildMemberId;
    /**
     * This column is required and indexed, and KickCache rebuilds identity keys from this UUID
     * together with playerName.
     */
    @DatabaseField(canBeNull = false, index = true)
    private UUID playerUuid;
    @DatabaseField(canBeNull = false)
    private String playerName;
    /**
     * Nullable like the other ids, and returned as an Optional.
     * Nullable. The reporter's UUID and name below are required.
     */
    @DatabaseField
    private String reporterGuildMemberId;
    @DatabaseField(canBeNull = false)
    private UUID reporterPlayerUuid;
    @DatabaseField(canBeNull = false)
    private String reporterPlayerName;
    /**
     * Values are read and written through CategoryPersister rather than through ORMLite's built-in
     * type mapping.
     */
    @DatabaseField(canBeNull = false, persisterClass = CategoryPersister.class)
    private Category category;
    @DatabaseField(canBeNull = false)
    private boolean wasChildInvolved;
    @DatabaseField(canBeNull = false)
    private String reason;

    /**
     * ORMLite uses this package-private no-argument constructor to create instances before filling
     * their fields from a row.
     */
    Kick() {
    }

    /**
     * Stores every argument as given, with no checks; a null for a canBeNull = false column is
     * rejected only by the database's not-null constraint when the row is written. uniqueServerId,
     * guildMemberId and reporterGuildMemberId may be null, and their getters wrap them.
     */
    public Kick(int id, boolean submitted, String organization, String uniqueServerId, Date timestamp, String guildMemberId, UUID playerUuid, String playerName, String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, Category category, boolean wasChildInvolved, String reason) {
        this.id = id;
        this.submitted = submitted;
        this.organization = organization;
        this.uniqueServerId = uniqueServerId;
        this.timestamp = timestamp;
        this.guildMemberId = guildMemberId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.reporterGuildMemberId = reporterGuildMemberId;
        this.reporterPlayerUuid = reporterPlayerUuid;
        this.reporterPlayerName = reporterPlayerName;
        this.category = category;
        this.wasChildInvolved = wasChildInvolved;
        this.reason = reason;
    }

    public int getId() {
        return id;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public String getOrganization() {
        return organization;
    }

    public Optional<String> getUniqueServerId() {
        return Optional.ofNullable(uniqueServerId);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Optional<String> getGuildMemberId() {
        return Optional.ofNullable(guildMemberId);
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public Optional<String> getReporterGuildMemberId() {
        return Optional.ofNullable(reporterGuildMemberId);
    }

    public UUID getReporterPlayerUuid() {
        return reporterPlayerUuid;
    }

    public String getReporterPlayerName() {
        return reporterPlayerName;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isWasChildInvolved() {
        return wasChildInvolved;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because classes are compared with getClass, an instance of a subclass never equals a
        // Kick.
        if (o == null || getClass() != o.getClass()) return false;
        Kick kick = (Kick) o;
        // All fourteen fields take part, so two kicks with the same content but different ids are
        // unequal.
        return id == kick.id && submitted == kick.submitted && wasChildInvolved == kick.wasChildInvolved && Objects.equals(organization, kick.organization) && Objects.equals(uniqueServerId, kick.uniqueServerId) && Objects.equals(timestamp, kick.timestamp) && Objects.equals(guildMemberId, kick.guildMemberId) && Objects.equals(playerUuid, kick.playerUuid) && Objects.equals(playerName, kick.playerName) && Objects.equals(reporterGuildMemberId, kick.reporterGuildMemberId) && Objects.equals(reporterPlayerUuid, kick.reporterPlayerUuid) && Objects.equals(reporterPlayerName, kick.reporterPlayerName) && Objects.equals(category, kick.category) && Objects.equals(reason, kick.reason);
    }

    @Override
    public int hashCode() {
        // Hashes the same fourteen fields as equals, which keeps the two consistent; because id is
        // included, the hash changes when ORMLite writes the generated id.
        return Objects.hash(id, submitted, organization, uniqueServerId, timestamp, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, wasChildInvolved, reason);
    }

    @Override
    public String toString() {
        // The category is printed through its own toString inside quotes, and a nullable field
        // that is absent prints as null.
        return "Kick{" +
                "id=" + id +
                ", submitted=" + submitted +
                ", organization='" + organization + '\'' +
                ", uniqueServerId='" + uniqueServerId + '\'' +
                ", timestamp=" + timestamp +
                ", guildMemberId='" + guildMemberId + '\'' +
                ", playerUuid=" + playerUuid +
                ", playerName='" + playerName + '\'' +
                ", reporterGuildMemberId='" + reporterGuildMemberId + '\'' +
                ", reporterPlayerUuid=" + reporterPlayerUuid +
                ", reporterPlayerName='" + reporterPlayerName + '\'' +
                ", category='" + category + '\'' +
                ", wasChildInvolved=" + wasChildInvolved +
                ", reason='" + reason + '\'' +
                '}';
    }
}
