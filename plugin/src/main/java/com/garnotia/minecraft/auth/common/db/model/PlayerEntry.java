/*
 * Holds one player's row in an ORMLite-mapped table, linking the player UUID to a name, an
 * optional guild member id, a host address and two age-group fields. It is built either from a
 * UserIdentity or from explicit ids. Afterwards every column except the id and the UUID can be
 * changed through setters, in memory only until the object is written back. No equals is defined,
 * so two instances compare by reference.
 */
package com.garnotia.minecraft.auth.common.db.model;

import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Optional;
import java.util.UUID;

/**
 * ORMLite maps this class to garnotia_players. The unique constraint on playerUuid allows at
 * most one row per player UUID.
 */
@DatabaseTable(tableName = "garnotia_players")
public class PlayerEntry {

    /**
     * Filled by ORMLite with the generated key after insert; neither constructor sets it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private String guildMemberId;

    /**
     * Has no setter, so the UUID is fixed once the object is built.
     */
    @DatabaseField(canBeNull = false, unique = true)
    private UUID playerUuid;

    @DatabaseField(canBeNull = false, index = true)
    private String playerName;

    /**
     * Null unless the player joined while IP-based punishments were enabled.
     */
    @DatabaseField
    private String hostAddress;

    @DatabaseField
    private String ageGroupLabel;

    @DatabaseField
    private String ageGroupConfidence;

    PlayerEntry() {
    }

    /**
     * Copies the UUID, name and host address. guildMemberId and the age-group fields stay null.
     */
    public PlayerEntry(UserIdentity identity) {
        // identity must not be null, since its accessors are called on it directly.
        this.playerUuid = identity.playerUuid();
        this.playerName = identity.playerName();
        this.hostAddress = identity.playerHostAddress();
    }

    /**
     * Leaves hostAddress and both age-group fields null.
     */
    public PlayerEntry(String guildMemberId, UUID playerUuid, String playerName) {
        this.guildMemberId = guildMemberId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
    }

    public int getId() {
        return id;
    }

    /**
     * Empty until a guild member id is set or read from the row.
     */
    public Optional<String> getGuildMemberId() {
        return Optional.ofNullable(guildMemberId);
    }

    public void setGuildMemberId(String guildMemberId) {
        this.guildMemberId = guildMemberId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getAgeGroupLabel() {
        return ageGroupLabel;
    }

    public void setAgeGroupLabel(String ageGroupLabel) {
        this.ageGroupLabel = ageGroupLabel;
    }

    public String getAgeGroupConfidence() {
        return ageGroupConfidence;
    }

    public void setAgeGroupConfidence(String ageGroupConfidence) {
        this.ageGroupConfidence = ageGroupConfidence;
    }
}
