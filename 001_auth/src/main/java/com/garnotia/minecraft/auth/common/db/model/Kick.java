/*
 * Persists one kick record through ORMLite in the garnotia_kicks table, with both the kicked
 * player and the reporter identified by UUID and name. Instances are filled either by the full
 * constructor or by ORMLite through the no-argument constructor, and are read only through
 * getters, so a loaded row cannot be changed in place. The three columns without canBeNull=false
 * (uniqueServerId, guildMemberId, reporterGuildMemberId) are returned as Optional, while every
 * other reference getter returns the field directly. The V6_V7 migration creates the matching
 * table, so column names and nullability here must stay in step with that DDL.
 */
package com.garnotia.minecraft.auth.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The DAO's table name comes from this annotation, and V6_V7 builds its CREATE TABLE from that
 * name, so renaming it here changes which table the migration creates.
 */
@DatabaseTable(tableName = "garnotia_kicks")
public class Kick {
    /**
     * Filled by the table's AUTO_INCREMENT key when ORMLite inserts the row, and written back into
     * this field.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private boolean submitted;
    @DatabaseField(canBeNull = false)
    private String organization;
    /**
     * Nullable column, exposed as Optional by getUniqueServerId.
     */
    @DatabaseField
    private String uniqueServerId;
    @DatabaseField(canBeNull = false)
    private Date timestamp;
    /**
     * Nullable but indexed, so lookups by guild member avoid a full scan; V6_V7 declares the
     * matching keys.
     */
    @DatabaseField(index = true)
    private String guildMemberId;
    /**
     * Indexed for lookups by player; V6_V7 stores it as varchar(48) text rather than binary.
     */
    @DatabaseField(canBeNull = false, index = true)
    private UUID playerUuid;
    @DatabaseField(canBeNull = false)
    private String playerName;
    @DatabaseField
    private String reporterGuildMemberId;
    @DatabaseField(canBeNull = false)
    private UUID reporterPlayerUuid;
    @DatabaseField(canBeNull = false)
    private String reporterPlayerName;
    @DatabaseField(canBeNull = false)
    private String category;
    @DatabaseField(canBeNull = false)
    private boolean wasChildInvolved;
    @DatabaseField(canBeNull = false)
    private String reason;

    /**
     * Package-private no-argument constructor that ORMLite uses to instantiate rows reflectively
     * before setting each field.
     */
    Kick() {
    }

    /**
     * Stores every argument as given with no null checks; the canBeNull=false columns are enforced
     * only by the database when the row is written.
     */
    public Kick(final int id,
       final boolean submitted,
       final String organization,
       final String uniqueServerId,
       final Date timestamp,
       final String guildMemberId,
       final UUID playerUuid,
       final String playerName,
       final String reporterGuildMemberId,
       final UUID reporterPlayerUuid,
       final String reporterPlayerName,
       final String category,
       final boolean wasChildInvolved,
       final String reason) {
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
        return this.id;
    }

    public boolean isSubmitted() {
        return this.submitted;
    }

    public String getOrganization() {
        return this.organization;
    }

    /**
     * Empty when the column holds NULL, for example on rows saved without a server id.
     */
    public Optional<String> getUniqueServerId() {
        return Optional.ofNullable(this.uniqueServerId);
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public Optional<String> getGuildMemberId() {
        return Optional.ofNullable(this.guildMemberId);
    }

    public UUID getPlayerUuid() {
        return this.playerUuid;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public Optional<String> getReporterGuildMemberId() {
        return Optional.ofNullable(this.reporterGuildMemberId);
    }

    public UUID getReporterPlayerUuid() {
        return this.reporterPlayerUuid;
    }

    public String getReporterPlayerName() {
        return this.reporterPlayerName;
    }

    public String getCategory() {
        return this.category;
    }

    public boolean isWasChildInvolved() {
        return this.wasChildInvolved;
    }

    public String getReason() {
        return this.reason;
    }

    /**
     * Compares every persisted field including id, so two kicks with identical data but different
     * ids are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        Kick kick = (Kick) o;
        return (this.id == kick.id) && (this.submitted == kick.submitted) && (this.wasChildInvolved == kick.wasChildInvolved)
                && Objects.equals(this.organization, kick.organization)
                && Objects.equals(this.uniqueServerId, kick.uniqueServerId)
                && Objects.equals(this.timestamp, kick.timestamp)
                && Objects.equals(this.guildMemberId, kick.guildMemberId)
                && Objects.equals(this.playerUuid, kick.playerUuid)
                && Objects.equals(this.playerName, kick.playerName)
                && Objects.equals(this.reporterGuildMemberId, kick.reporterGuildMemberId)
                && Objects.equals(this.reporterPlayerUuid, kick.reporterPlayerUuid)
                && Objects.equals(this.reporterPlayerName, kick.reporterPlayerName)
                && Objects.equals(this.category, kick.category)
                && Objects.equals(this.reason, kick.reason);
    }

    /**
     * Hashes exactly the fields equals compares, which keeps equal kicks hashing alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.submitted, this.organization, this.uniqueServerId, this.timestamp,
                this.guildMemberId, this.playerUuid, this.playerName, this.reporterGuildMemberId, this.reporterPlayerUuid,
                this.reporterPlayerName, this.category, this.wasChildInvolved, this.reason);
    }

    /**
     * String fields are wrapped in single quotes; a null string prints as 'null' inside the
     * quotes.
     */
    @Override
    public String toString() {
        return "Kick{" +
                "id=" + this.id +
                ", submitted=" + this.submitted +
                ", organization='" + this.organization + '\'' +
                ", uniqueServerId='" + this.uniqueServerId + '\'' +
                ", timestamp=" + this.timestamp +
                ", guildMemberId='" + this.guildMemberId + '\'' +
                ", playerUuid=" + this.playerUuid +
                ", playerName='" + this.playerName + '\'' +
                ", reporterGuildMemberId='" + this.reporterGuildMemberId + '\'' +
                ", reporterPlayerUuid=" + this.reporterPlayerUuid +
                ", reporterPlayerName='" + this.reporterPlayerName + '\'' +
                ", category='" + this.category + '\'' +
                ", wasChildInvolved=" + this.wasChildInvolved +
                ", reason='" + this.reason + '\'' +
                '}';
    }
}
