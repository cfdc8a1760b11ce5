/*
 * Coordinates issuing a kick and reading kick history on top of an IKickStorage. kickUser first
 * stores the kick, then writes a report-log entry, then hands the kick to the integration manager.
 * Each step waits for the one before it, and the stored Kick is returned only after all three
 * succeed. The read methods pass straight through to storage. importKicks adds a batch of kicks
 * one at a time, each waiting for the previous add.
 */
package com.garnotia.minecraft.auth.common.kick;

import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.db.api.IKickStorage;
import com.garnotia.minecraft.auth.common.db.model.Kick;
import com.garnotia.minecraft.auth.common.integration.IntegrationManager;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.qual.Nullable;

public class KickManager {

    private final IKickStorage db;
    private final ReportLogManager reportLogManager;
    private final IntegrationManager integrationManager;

    public KickManager(IKickStorage db, ReportLogManager reportLogManager, IntegrationManager integrationManager) {
        this.db = db;
        this.reportLogManager = reportLogManager;
        this.integrationManager = integrationManager;
        init();
    }

    private void init() {

    }

    public CompletableFuture<Kick> kickUser(String organization, @Nullable String uniqueServerId, Date kickTime,
                                            @Nullable String guildMemberId, UUID playerUuid, String playerName,
                                            @Nullable String reporterGuildMemberId, UUID reporterPlayerUuid,
                                            String reporterPlayerName, Category category, boolean wasChildInvolved, String reason) {

        // The Kick is built up front so that this same object can be the result once the whole
        // chain completes.
        var k = new Kick(0, false, organization, uniqueServerId, kickTime, guildMemberId, playerUuid, playerName,
                reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, wasChildInvolved, reason);

        // If the store or the log step fails, the later steps are skipped and the returned future
        // completes exceptionally. The log entry is typed "Kick" and passes null in the slot after
        // the kick time.
        return this.db.add(k)
                .thenCompose(v -> this.reportLogManager.log(organization, uniqueServerId, "Kick", kickTime, null, guildMemberId, playerUuid, playerName,
                        reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, reason))
                .thenRun(() -> {
                    // This runs only after the log future succeeds, on whichever thread completes
                    // that future.
                    this.integrationManager.kick(playerUuid, playerName, reporterPlayerUuid, reporterPlayerName, reason,
                            kickTime, uniqueServerId);
                })
                .thenApply(ignore -> k);
    }

    public CompletableFuture<List<Kick>> getKicks(UserIdentity identity) {
        return db.getKicks(identity);
    }


    public CompletableFuture<List<Kick>> getKicks(String guildMemberId) {
        return db.getKicks(guildMemberId);
    }

    public CompletableFuture<Void> importKicks(List<Kick> kicks) {
        // Starts from an already-completed future, so an empty list returns at once with nothing
        // added.
        var future = CompletableFuture.<Void>completedFuture(null);
        for (var k : kicks)
            future = future.thenCompose(i -> db.add(k));
        return future;
    }

    public void shutdown() {}
}
