/*
 * Maps one row of the players table: a generated id, a unique non-null player UUID, a non-null
 * name, and an optional guild member id that callers can later link or clear through the setter.
 */
package com.garnotia.minecraft.auth.common.db.repo.player;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Optional;
import java.util.UUID;

@DatabaseTable(tableName = "players")
public class		PlayerEntry {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String guildMemberId;

    @DatabaseField(canBeNull = false, unique = true)
    private UUID playerUuid;

    @DatabaseField(canBeNull = false)
    private String playerName;

    /**
     * ORMLite builds instances through this no-argument constructor when it reads rows.
     */
    PlayerEntry() {
    }

    public PlayerEntry(String guildMemberId, UUID playerUuid, String playerName) {
        this.guildMemberId = guildMemberId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
    }


    public int getId() {
        return id;
    }

    /**
     * The column may be null, so a missing link comes back as an empty Optional.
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
}
