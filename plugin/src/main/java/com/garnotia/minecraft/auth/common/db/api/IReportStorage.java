/*
 * Declares asynchronous report storage: adding and updating reports, listing them by guild member
 * id, by player identity, all of them or only unsubmitted ones, plus a shutdown call.
 */
package com.garnotia.minecraft.auth.common.db.api;

import com.garnotia.minecraft.auth.common.db.model.Report;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IReportStorage {
	CompletableFuture<Void> add(Report report);

	CompletableFuture<Void> update(Report report);

	CompletableFuture<List<Report>> getReports(String guildMemberId);

	CompletableFuture<List<Report>> getReports(UserIdentity identity);

	CompletableFuture<List<Report>> getReports();

	CompletableFuture<List<Report>> getUnsubmittedReports();

	void shutdown();
}
