/*
 * Holds one ban record as an ORMLite-mapped row whose columns are the annotated fields. The three
 * public constructors chain. The widest calls the narrowest and then sets uniqueServerId,
 * playerHostAddress and ipBan. The middle one calls the widest with a null host address and ipBan
 * false. Apart from ORMLite filling fields, the only mutators are submitted() and deactivate(),
 * and each changes one flag in memory. equals and hashCode are built on one shared set of fields.
 */
package com.garnotia.minecraft.auth.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * ORMLite maps this class to the garnotia_bans table. Every canBeNull = false column must be set
 * before the row is created, or the database rejects the insert.
 */
@DatabaseTable(tableName = "garnotia_bans")
public class Ban {

    /**
     * ORMLite fills this with the database-generated key after a create call; by default the value
     * passed to a constructor is not sent on insert.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * submitted() can only set this to true, and no method in this class sets it back to false.
     */
    @DatabaseField(canBeNull = false)
    private boolean submitted;

    @DatabaseField(canBeNull = false)
    private String organization;

    /**
     * Nullable, and set only by the two wider constructors.
     */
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
     * Indexed but not unique, so one player UUID may appear in many ban rows.
     */
    @DatabaseField(canBeNull = false, index = true)
    private UUID playerUuid;

    @DatabaseField(canBeNull = false)
    private String playerName;

    /**
     * The address the player last joined from, stored with the ban; ipBan bans everyone joining
     * from it.
     */
    @DatabaseField
    private String playerHostAddress;

    /**
     * Primitive, so it stays false under the narrowest constructor, and the middle one passes
     * false for it.
     */
    @DatabaseField(canBeNull = false)
    private boolean ipBan;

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
     * deactivate() clears it, and no method in this class sets it back to true.
     */
    @DatabaseField(canBeNull = false)
    private boolean active;

    /**
     * ORMLite calls this no-argument constructor by reflection to build objects for query results,
     * and then sets the fields itself.
     */
    Ban() {
    }

    /**
     * Sets every column except uniqueServerId, playerHostAddress and ipBan, which keep their
     * defaults of null, null and false.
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

    public Ban(int id, boolean submitted, String organization, String uniqueServerId, Date timestamp, Date timestampEnding, String guildMemberId, UUID playerUuid, String playerName, String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String category, boolean wasChildInvolved, String description, boolean active) {
        // Passes null for the host address and false for ipBan to the widest constructor, so only
        // uniqueServerId is added over the narrowest form.
        this(id, submitted, organization, uniqueServerId, timestamp, timestampEnding, guildMemberId, playerUuid, playerName, null, false, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, wasChildInvolved, description, active);
    }

    public Ban(int id, boolean submitted, String organization, String uniqueServerId, Date timestamp, Date timestampEnding, String guildMemberId, UUID playerUuid, String playerName, String playerHostAddress, boolean ipBan, String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String category, boolean wasChildInvolved, String description, boolean active) {
        // The narrowest constructor runs first because a this(...) call has to be the first
        // statement; the three extra columns are assigned after it returns.
        this(id, submitted, organization, timestamp, timestampEnding, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, wasChildInvolved, description, active);
        this.uniqueServerId = uniqueServerId;
        this.playerHostAddress = playerHostAddress;
        this.ipBan = ipBan;
    }

    public int getId() {
        return id;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Changes only this object; the stored row keeps its old flag until the object is written back
     * through ORMLite, and repeated calls have no further effect.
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
     * Wraps the nullable column, so a ban stored without a guild member id gives an empty Optional
     * instead of null.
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

    /**
     * Returns null when the ban was built without a host address, as the two narrower constructors
     * do.
     */
    public String getPlayerHostAddress() {
        return playerHostAddress;
    }

    public boolean isIpBan() {
        return ipBan;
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
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain Ban.
        if (o == null || getClass() != o.getClass()) return false;
        Ban ban = (Ban) o;
        // Primitive fields are compared first. The canBeNull = false columns use a direct equals
        // call and throw NullPointerException if this object holds null there, while nullable
        // columns go through Objects.equals. uniqueServerId, playerHostAddress and ipBan are not
        // compared.
        return id == ban.id &&
                submitted == ban.submitted &&
                wasChildInvolved == ban.wasChildInvolved &&
                active == ban.active &&
                organization.equals(ban.organization) &&
                timestamp.equals(ban.timestamp) &&
                Objects.equals(timestampEnding, ban.timestampEnding) &&
                Objects.equals(guildMemberId, ban.guildMemberId) &&
                playerUuid.equals(ban.playerUuid) &&
                playerName.equals(ban.playerName) &&
                Objects.equals(reporterGuildMemberId, ban.reporterGuildMemberId) &&
                reporterPlayerUuid.equals(ban.reporterPlayerUuid) &&
                reporterPlayerName.equals(ban.reporterPlayerName) &&
                category.equals(ban.category) &&
                description.equals(ban.description);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal bans hash alike; a field added to
        // one method needs adding to the other.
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
        // Prints the same fields that equals compares, with string values quoted.
        return "Ban{" +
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
