/*
 * Holds one player report: who was reported, who reported them, the organization, category,
 * description, whether a child was involved, and when it was made. Every field except the
 * submitted flag is final and set only by the constructor. ReportManager builds these from its
 * YAML file or from addReport, hands them out through copied lists, and calls submitted() once the
 * profile service accepts one.
 */
package com.garnotia.minecraft.auth.common.report;

import java.util.Date;
import java.util.UUID;

public class Report {

    /**
     * Assigned by ReportManager and used as the child key under "reports" in the YAML file, so it
     * must be unique among stored reports.
     */
    private final int id;
    /**
     * The only mutable state. It is false for new reports and read from the file for loaded ones,
     * and it only moves from false to true.
     */
    private boolean submitted;
    private final String organization;
    private final Date timestamp;
    private final String guildMemberId;
    private final UUID playerUuid;
    private final String playerName;
    private final String reporterGuildMemberId;
    private final UUID reporterPlayerUuid;
    private final String reporterPlayerName;
    private final String category;
    /**
     * Persisted under the key "was-child-involved"; a missing value loads as false.
     */
    private final boolean wasChildInvolved;
    private final String description;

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
     * One-way switch with no way to reset it. ReportManager's sync loop calls it after the service
     * reports success, then queues the flag to be written to the file.
     */
    public void submitted() {
        this.submitted = true;
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Returns the stored Date instance itself, so changes a caller makes to it also show up in
     * this report.
     */
    public Date getTimestamp() {
        return timestamp;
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

    public String getReporterGuildMemberId() {
        return reporterGuildMemberId;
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
