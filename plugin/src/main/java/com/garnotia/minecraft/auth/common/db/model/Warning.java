/*
 * Holds one warning record as an ORMLite-mapped row whose columns are the annotated fields. One
 * public constructor sets every column, and ORMLite uses the package-private no-argument one when
 * it reads rows. The only mutators are submitted() and deactivate(), and each changes a single
 * flag in memory. equals, hashCode and toString cover every field except uniqueServerId.
 */
package com.garnotia.minecraft.auth.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * ORMLite maps this class to garnotia_warnings. Its columns and constraints match the ban model,
 * and every canBeNull = false column must be set before insert.
 */
@DatabaseTable(tableName = "garnotia_warnings")
public class Warning {

    /**
     * ORMLite writes the generated key here after a create call; by default the constructor's id
     * argument is not sent on insert.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * submitted() can only raise this to true, and no method in this class lowers it.
     */
    @DatabaseField(canBeNull = false)
    private boolean submitted;

    @DatabaseField(canBeNull = false)
    private String organization;

    @DatabaseField
    private String uniqueServerId;

    @DatabaseField(canBeNull = false)
    private Date timestamp;

    /**
     * Nullable, and getTimestampEnding returns it unwrapped, so callers must handle null.
     */
    @DatabaseField()
    private Date timestampEnding;

    @DatabaseField(index = true)
    private String guildMemberId;

    /**
     * Indexed but not unique, so one player can have many warning rows.
     */
    @DatabaseField(canBeNull = false, index = true)
    private UUID playerUuid;

    @DatabaseField(canBeNull = false)
    private String playerName;

    /**
     * Nullable; getReporterGuildMemberId wraps it in an Optional.
     */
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
    private String description;

    /**
     * deactivate() clears it, and nothing here sets it back to true.
     */
    @DatabaseField(canBeNull = false)
    private boolean active;

    /**
     * ORMLite calls this by reflection for each row it reads, and then fills the fields itself.
     */
    Warning() {
    }

    /**
     * Assigns every column from the arguments without checks. A null for a canBeNull = false
     * column surfaces only when the row is inserted, or later as a NullPointerException in equals.
     */
    public Warning(int id, boolean submitted, String organization, String uniqueServerId, Date timestamp, Date timestampEnding, String guildMemberId, UUID playerUuid, String playerName, String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String category, boolean wasChildInvolved, String description, boolean active) {
        this.id = id;
        this.submitted = submitted;
        this.organization = organization;
        this.uniqueServerId = uniqueServerId;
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
     * Changes only this object; the row keeps its stored value until the object is written back
     * through ORMLite, and calling it again has no further effect.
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

    /**
     * Empty when the warning was stored without a guild member id.
     */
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
     * Like submitted(), this changes the flag in memory only and is idempotent.
     */
    public void deactivate() {
        this.active = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes instead of using instanceof means a subclass instance never equals a
        // plain Warning.
        if (o == null || getClass() != o.getClass()) return false;
        Warning warning = (Warning) o;
        // Primitives are compared first. Non-null columns use a direct equals call and throw
        // NullPointerException if this object holds null there, while nullable ones go through
        // Objects.equals.
        return id == warning.id &&
                submitted == warning.submitted &&
                wasChildInvolved == warning.wasChildInvolved &&
                active == warning.active &&
                organization.equals(warning.organization) &&
                timestamp.equals(warning.timestamp) &&
                Objects.equals(timestampEnding, warning.timestampEnding) &&
                Objects.equals(guildMemberId, warning.guildMemberId) &&
                playerUuid.equals(warning.playerUuid) &&
                playerName.equals(warning.playerName) &&
                Objects.equals(reporterGuildMemberId, warning.reporterGuildMemberId) &&
                reporterPlayerUuid.equals(warning.reporterPlayerUuid) &&
                reporterPlayerName.equals(warning.reporterPlayerName) &&
                category.equals(warning.category) &&
                description.equals(warning.description);
    }

    @Override
    public int hashCode() {
        // Hashes the fields equals compares, so equal warnings hash alike; a field added to one
        // method needs adding to the other.
        return Objects.hash(
                id, submitted, organization, timestamp,
                timestampEnding, guildMemberId, playerUuid,
                playerName, reporterGuildMemberId, reporterPlayerUuid,
                reporterPlayerName, category, wasChildInvolved,
                description, active
        );
    }

    @Override
    public String toString() {
        return "Warning{" +
                "id=" + id +
                ", submitted=" + submitted +
                ", organization='" + organization + '\'' +
                ", timestamp=" + timestamp +
                ", timestampEnding=" + timestampEnding +
                ", guildMemberId='" + guildMemberId + '\'' +
                ", playerUuid=" + playerUuid +
                ", playerName='" + playerName + '\'' +
                ", reporterGuildMemberId='" + reporterGuildMemberId + '\'' +
                ", reporterPlayerUuid=" + reporterPlayerUuid +
                ", reporterPlayerName='" + reporterPlayerName + '\'' +
                ", category='" + category + '\'' +
                ", wasChildInvolved=" + wasChildInvolved +
                ", description='" + description + '\'' +
                ", active=" + active +
                '}';
    }
}
