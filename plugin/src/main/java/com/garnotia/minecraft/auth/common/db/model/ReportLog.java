/*
 * Holds one report-log row for ORMLite: who was reported, who reported them, under which
 * organization and type, and when. The row can also carry an optional duration, a category and a
 * description. Construct it with either public constructor; the shorter one leaves the duration
 * null. After the row is inserted, submitted() marks it in memory, and a DAO update is needed to
 * store that flag.
 */
package com.garnotia.minecraft.auth.common.db.model;

import com.garnotia.minecraft.auth.common.db.persister.DurationPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.time.Duration;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

/**
 * ORMLite maps this class to garnotia_reportlog. It does not override equals or hashCode, so
 * comparisons use object identity.
 */
@DatabaseTable(tableName = "garnotia_reportlog")
public class ReportLog {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    private boolean submitted;

    @DatabaseField(canBeNull = false)
    private String organization;

    /**
     * Nullable, unlike organization, so a report can be stored without a server id.
     */
    @DatabaseField
    private String uniqueServerId;

    @DatabaseField(canBeNull = false)
    private String type;

    @DatabaseField(canBeNull = false)
    private Date timestamp;

    /**
     * Stored through DurationPersister rather than a built-in ORMLite type; the column may be
     * null, as it is for every report built with the shorter constructor.
     */
    @DatabaseField(persisterClass = DurationPersister.class)
    private Duration duration;

    @DatabaseField(index = true)
    private String guildMemberId;

    @DatabaseField(canBeNull = false, index = true)
    private UUID playerUuid;

    @DatabaseField(canBeNull = false)
    private String playerName;

    @DatabaseField(index = true)
    private String reporterGuildMemberId;

    /**
     * The reporter's UUID and name are required and the UUID is indexed, while the reporter's
     * guild member id may be null.
     */
    @DatabaseField(canBeNull = false, index = true)
    private UUID reporterPlayerUuid;

    @DatabaseField(canBeNull = false)
    private String reporterPlayerName;

    /**
     * Nullable here, unlike the required category and description on bans and warnings.
     */
    @DatabaseField()
    private String category;

    @DatabaseField()
    private String description;

    /**
     * ORMLite needs this constructor to build instances when it reads rows.
     */
    ReportLog() {
    }

    /**
     * type comes before organization in this parameter list, which is the reverse of the field
     * order. Two adjacent String arguments swapped at a call site would still compile.
     */
    public ReportLog(int id, boolean submitted, String type, String organization, String uniqueServerId, Date timestamp, String guildMemberId, UUID playerUuid, String playerName, String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String category, String description) {
        // Passes null in the duration slot, just after timestamp, and forwards every other
        // argument in the same order.
        this(id, submitted, type, organization, uniqueServerId, timestamp, null, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, description);
    }

    /**
     * Copies each argument into its field without checking it, so a null type, organization,
     * timestamp, player UUID, player name, reporter UUID or reporter name only fails later, when
     * the row is inserted.
     */
    public ReportLog(int id, boolean submitted, String type, String organization, String uniqueServerId, Date timestamp, Duration duration, String guildMemberId, UUID playerUuid, String playerName, String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String category, String description) {
        this.id = id;
        this.uniqueServerId = uniqueServerId;
        this.duration = duration;
        this.submitted = submitted;
        this.organization = organization;
        this.type = type;
        this.timestamp = timestamp;
        this.guildMemberId = guildMemberId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.reporterGuildMemberId = reporterGuildMemberId;
        this.reporterPlayerUuid = reporterPlayerUuid;
        this.reporterPlayerName = reporterPlayerName;
        this.category = category;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Changes only the in-memory flag, and a DAO update is needed to store it. This class gives no
     * way to clear it.
     */
    public void submitted() {
        this.submitted = true;
    }

    public String getOrganization() {
        return organization;
    }

    public String getType() {
        return type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * A null column comes back as an empty Optional, so callers never see null here.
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

    /**
     * Returned as stored, so a report without a category yields null rather than an empty
     * Optional; the same holds for getDescription.
     */
    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The text leaves out uniqueServerId and duration, so two reports that differ only in
        // those print the same.
        return "ReportLog{" +
                "id=" + id +
                ", submitted=" + submitted +
                ", organization='" + organization + '\'' +
                ", type='" + type + '\'' +
                ", timestamp=" + timestamp +
                ", guildMemberId='" + guildMemberId + '\'' +
                ", playerUuid=" + playerUuid +
                ", playerName='" + playerName + '\'' +
                ", reporterGuildMemberId='" + reporterGuildMemberId + '\'' +
                ", reporterPlayerUuid=" + reporterPlayerUuid +
                ", reporterPlayerName='" + reporterPlayerName + '\'' +
                ", category='" + category + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
