/*
 * Holds one mute record as an ORMLite-mapped row whose columns are the annotated fields. A single
 * public constructor sets every column, and ORMLite uses the package-private no-argument one when
 * it reads rows back. The only mutator is deactivate(), which clears active in memory. equals,
 * hashCode and toString all cover every field except uniqueServerId.
 */
package com.garnotia.minecraft.auth.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * ORMLite maps this class to the garnotia_mutes table. Unlike a ban it has no submitted flag,
 * and the muter fields take the place of the reporter fields.
 */
@DatabaseTable(tableName = "garnotia_mutes")
public class MuteEntry {

    /**
     * ORMLite writes the database-generated key here after a create call; by default the
     * constructor's id argument is not sent on insert.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    private String organization;

    @DatabaseField
    private String uniqueServerId;

    @DatabaseField(canBeNull = false)
    private Date timestamp;

    /**
     * Nullable, and getTimestampEnding returns it unwrapped, so callers must handle null.
     */
    @DatabaseField
    private Date timestampEnding;

    @DatabaseField(index = true)
    private String guildMemberId;

    /**
     * Indexed but not unique, so a player UUID can have several mute rows, active or not.
     */
    @DatabaseField(canBeNull = false, index = true)
    private UUID playerUuid;

    @DatabaseField(canBeNull = false)
    private String playerName;

    /**
     * Nullable; getMuterGuildMemberId wraps it in an Optional.
     */
    @DatabaseField
    private String muterGuildMemberId;

    @DatabaseField(canBeNull = false)
    private UUID muterPlayerUuid;

    @DatabaseField(canBeNull = false)
    private String muterPlayerName;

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
     * ORMLite calls this by reflection to create objects for query results, and then sets the
     * fields itself.
     */
    MuteEntry() {
    }

    /**
     * Assigns every column straight from the arguments with no checks; a null for any canBeNull =
     * false column is rejected only when the row is inserted.
     */
    public MuteEntry(int id, String organization, String uniqueServerId, Date timestamp, Date timestampEnding, String guildMemberId, UUID playerUuid, String playerName, String muterGuildMemberId, UUID muterPlayerUuid, String muterPlayerName, String category, boolean wasChildInvolved, String description, boolean active) {
        this.id = id;
        this.organization = organization;
        this.uniqueServerId = uniqueServerId;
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

    /**
     * Empty when the mute was stored without a guild member id.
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

    public Optional<String> getMuterGuildMemberId() {
        return Optional.ofNullable(muterGuildMemberId);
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
     * Changes only this object; the row keeps active set until the object is written back through
     * ORMLite, and repeated calls change nothing further.
     */
    public void deactivate() {
        this.active = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof keeps a subclass instance from ever
        // equalling a plain MuteEntry.
        if (o == null || getClass() != o.getClass()) return false;
        MuteEntry mute = (MuteEntry) o;
        // Primitives are compared first. Non-null columns use a direct equals call and throw
        // NullPointerException if this object holds null there, while nullable ones go through
        // Objects.equals.
        return id == mute.id &&
                wasChildInvolved == mute.wasChildInvolved &&
                active == mute.active &&
                organization.equals(mute.organization) &&
                timestamp.equals(mute.timestamp) &&
                Objects.equals(timestampEnding, mute.timestampEnding) &&
                Objects.equals(guildMemberId, mute.guildMemberId) &&
                playerUuid.equals(mute.playerUuid) &&
                playerName.equals(mute.playerName) &&
                Objects.equals(muterGuildMemberId, mute.muterGuildMemberId) &&
                muterPlayerUuid.equals(mute.muterPlayerUuid) &&
                muterPlayerName.equals(mute.muterPlayerName) &&
                category.equals(mute.category) &&
                description.equals(mute.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal entries hash alike; keep the two lists
        // in step when adding a field.
        return Objects.hash(
                id, organization, timestamp,
                timestampEnding, guildMemberId, playerUuid,
                playerName, muterGuildMemberId, muterPlayerUuid,
                muterPlayerName, category, wasChildInvolved,
                description, active
        );
    }

    @Override
    public String toString() {
        // Unlike the other strings here, organization is printed without quotes.
        return "MuteEntry{" +
                "id=" + id +
                ", organization=" + organization +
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
