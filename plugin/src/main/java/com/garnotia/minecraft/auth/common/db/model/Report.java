/*
 * Maps one row of the "garnotia_reports" table through ORMLite annotations, describing a report a
 * reporter filed against a player: the organization, a timestamp, a category, a child-involvement
 * flag, a description, and whether the report has been submitted. Rows are built with the full
 * constructor or by ORMLite when it reads the table. After that, the only field that can change is
 * the submission flag, through submitted(). That change stays in memory until the report is
 * written back with an update. The two guild member ids may be null, so their getters return
 * Optional.
 */
package com.garnotia.minecraft.auth.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

@DatabaseTable(tableName = "garnotia_reports")
public class Report {

    /**
     * Filled in by the database when the row is created, and written back into this object by
     * ORMLite, so a freshly constructed report's id only becomes meaningful after insertion.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Set once by the constructor and afterwards only turned on by submitted(). Unsubmitted
     * reports are found by querying this column for false.
     */
    @DatabaseField(canBeNull = false)
    private boolean submitted;
    @DatabaseField(canBeNull = false)
    private String organization;
    @DatabaseField(canBeNull = false)
    private Date timestamp;

    /**
     * May be null, and its getter wraps it in Optional. It is indexed because reports are looked
     * up by this column.
     */
    @DatabaseField(index = true)
    private String guildMemberId;
    /**
     * Indexed because reports are also queried by player UUID.
     */
    @DatabaseField(canBeNull = false, index = true)
    private UUID playerUuid;
    @DatabaseField(canBeNull = false)
    private String playerName;

    /**
     * Unlike the reporter's UUID and name, this id may be null, and its getter returns Optional.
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
     * ORMLite needs a no-argument constructor to create instances when loading rows. The fields
     * are then filled from the columns.
     */
    Report() {
    }

    public Report(int id, boolean submitted, String organization, Date timestamp, String guildMemberId, UUID playerUuid, String playerName, String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String category, boolean wasChildInvolved, String description) {
        this.id = id;
        this.submitted = submitted;
        this.organization = organization;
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
    }

    public int getId() {
        return id;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * This is a one-way switch with no way back to false. The database row keeps its old value
     * until the report is updated through storage.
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

    /**
     * Optional.ofNullable turns a missing id into an empty Optional instead of null.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Report report = (Report) o;
        // Compares every field, including the generated id, so a report before insertion (id 0)
        // differs from the same report read back with its assigned id. Objects.equals is used only
        // for the two guild member ids, the fields that may be null.
        return id == report.id && submitted == report.submitted && wasChildInvolved == report.wasChildInvolved && organization.equals(report.organization) && timestamp.equals(report.timestamp) && Objects.equals(guildMemberId, report.guildMemberId) && playerUuid.equals(report.playerUuid) && playerName.equals(report.playerName) && Objects.equals(reporterGuildMemberId, report.reporterGuildMemberId) && reporterPlayerUuid.equals(report.reporterPlayerUuid) && reporterPlayerName.equals(report.reporterPlayerName) && category.equals(report.category) && description.equals(report.description);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the same fields as equals, so equal reports always share a hash code.
        return Objects.hash(id, submitted, wasChildInvolved, organization, timestamp, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, description);
    }

    @Override
    public String toString() {
        return "Report{" +
                "id=" + id +
                ", submitted=" + submitted +
                ", organization=" + organization +
                ", timestamp=" + timestamp +
                ", guildMemberId='" + guildMemberId + '\'' +
                ", playerUuid=" + playerUuid +
                ", playerName='" + playerName + '\'' +
                ", reporterGuildMemberId='" + reporterGuildMemberId + '\'' +
                ", reporterPlayerUuid=" + reporterPlayerUuid +
                ", reporterPlayerName='" + reporterPlayerName + '\'' +
                ", category='" + category + '\'' +
                ", wasChildInvolved=" + wasChildInvolved +
                ", description='" + description + '\'' +
                '}';
    }
}
