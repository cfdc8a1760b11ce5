/*
 * Wraps another report storage and caches report lists per player identity and per guild member id
 * in two Caffeine async loading caches, which fill from the wrapped storage on first lookup.
 * Writes go to the wrapped storage first, and only after its future completes normally are any
 * already-loaded lists patched in place while holding a lock on that list. The full and
 * unsubmitted listings and shutdown pass straight through without caching.
 */
package com.garnotia.minecraft.auth.common.db.cache;

import com.garnotia.minecraft.auth.common.db.api.IReportStorage;
import com.garnotia.minecraft.auth.common.db.model.Report;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ReportCache implements IReportStorage {
	private final IReportStorage base;
	private final AsyncLoadingCache<UserIdentity, List<Report>> cacheByIdentity;
	private final AsyncLoadingCache<String, List<Report>> cacheByGuildMemberId;

	public ReportCache(IReportStorage base) {
		this.base = base;
		this.cacheByIdentity = Caffeine.newBuilder()
				.buildAsync((identity, executor) -> base.getReports(identity));

		this.cacheByGuildMemberId = Caffeine.newBuilder()
				.buildAsync((guildMemberId, executor) -> base.getReports(guildMemberId));
	}

	@Override
	public CompletableFuture<Void> add(Report report) {
		// thenRun skips the cache patch when the base write fails, so the caller sees the failure
		// and cached lists stay as they were.
		return base.add(report).thenRun(() -> addCache(report));
	}

	@Override
	public CompletableFuture<Void> update(Report report) {
		return base.update(report).thenRun(() -> updateCache(report));
	}

	@Override
	public CompletableFuture<List<Report>> getReports(UserIdentity identity) {
		// The first call for an identity starts base.getReports(identity); later calls get the
		// same cached future.
		return cacheByIdentity.get(identity);
	}

	@Override
	public CompletableFuture<List<Report>> getReports() {
		return base.getReports();
	}

	@Override
	public CompletableFuture<List<Report>> getReports(String guildMemberId) {
		return cacheByGuildMemberId.get(guildMemberId);
	}

	@Override
	public CompletableFuture<List<Report>> getUnsubmittedReports() {
		return base.getUnsubmittedReports();
	}

	@Override
	public void shutdown() {
		base.shutdown();
	}

	private void addCache(Report report) {
		List<Report> list;
		// Update report state by user identity
		list = cacheByIdentity.synchronous().getIfPresent(JavaUserIdentity.of(report.getPlayerUuid(), report.getPlayerName()));
		if (list != null) {
			synchronized (list) {
				list.add(report);
			}
		}

		// A report with no guild member id has no entry in the second cache to patch.
		if (report.getGuildMemberId().isPresent()) {
			// Update report state by guild member id
			list = cacheByGuildMemberId.synchronous().getIfPresent(report.getGuildMemberId().get());
			if (list != null) {
				synchronized (list) {
					list.add(report);
				}
			}
		}
	}

	private void updateCache(Report report) {
		List<Report> list;

		// Update report state by user identity
		list = cacheByIdentity.synchronous().getIfPresent(JavaUserIdentity.of(report.getPlayerUuid(), report.getPlayerName()));
		if (list != null) {
			synchronized (list) {
				updateList(list, report);
			}
		}

		if (report.getGuildMemberId().isPresent()) {
			// Update report state by guild member id
			list = cacheByGuildMemberId.synchronous().getIfPresent(report.getGuildMemberId().get());
			if (list != null) {
				synchronized (list) {
					updateList(list, report);
				}
			}
		}
	}

	private void updateList(List<Report> list, Report report) {
		// Scans from the end and replaces the first report whose id matches, e.g. ids [3, 7, 9]
		// updated with id 7 replace index 1.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getId() == report.getId()) {
				list.set(i, report);
				return;
			}
		}

		// No match means this list never had the report, so it is appended and later lookups still
		// return it.
		list.add(report);
	}
}
