/*
 * Contract for keeping report logs: add and update records, count them, read them by a pair of
 * limits, by guild member id or by player identity, and list those not yet submitted. Every call
 * except shutdown completes asynchronously through a CompletableFuture.
 */
package com.garnotia.minecraft.auth.common.db.api;

import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IReportLogStorage {

    CompletableFuture<Void> add(ReportLog report);

    CompletableFuture<Void> update(ReportLog report);

    CompletableFuture<Long> getCount();

    CompletableFuture<List<ReportLog>> getReportLogs(final long limitMin, final long limitMax);

    CompletableFuture<List<ReportLog>> getReportLogs(String guildMemberId);

    CompletableFuture<List<ReportLog>> getReportLogs(UserIdentity identity);

    CompletableFuture<List<ReportLog>> getUnsubmittedReports();

    void shutdown();

}
