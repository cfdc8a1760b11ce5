/*
 * Wraps another user-API implementation and paces its calls. Each call is queued, and a single
 * scheduled thread starts at most one queued call every 1500 ms from construction on, which keeps
 * the rate at or below 40 calls a minute. Calls run in the order they were made. Each caller's
 * future completes with the wrapped call's result or failure.
 */
package com.garnotia.minecraft.auth.common.service.impl.api;

import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.service.IGarnoTiaMinecraftJavaUserAPI;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class GarnoTiaMinecraftJavaUserAPILimiter implements IGarnoTiaMinecraftJavaUserAPI {

  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
  private final IGarnoTiaMinecraftJavaUserAPI api;
  /**
   * Shared between caller threads and the tick thread, so every access holds its lock.
   */
  private final LinkedList<Runnable> queue = new LinkedList<>();

  public GarnoTiaMinecraftJavaUserAPILimiter(IGarnoTiaMinecraftJavaUserAPI api) {
    this.api = api;
    // Initial delay 0, then every 1500 ms. A fixed-rate task never overlaps itself, so a call that
    // takes longer only delays the next tick.
    this.executor.scheduleAtFixedRate(this::tick, 0, 1500, TimeUnit.MILLISECONDS);
  }

  @Override
  public void shutdown() {
    try {
      executor.shutdown();
      executor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (Exception ignore) {
    }
  }

  private void tick() {
    final Runnable r;
    // The lock covers only the removal. The call runs outside it, so callers can keep enqueuing
    // during a slow request.
    synchronized (queue) {
      if (queue.isEmpty()) {
        return;
      }
      r = queue.remove(0);
    }
    // An escaping exception would cancel all later runs of the fixed-rate task, so everything is
    // caught here.
    try {
      r.run();
    } catch (Throwable ignore) {
    }
  }

  /**
   * Queues the call. Its result, or its failure, completes the returned future.
   */
  private <T> CompletableFuture<T> enqueue(Supplier<CompletableFuture<T>> call) {
    final CompletableFuture<T> future = new CompletableFuture<>();
    final Runnable r = () -> {
      try {
        // join waits on the wrapped future, which holds the tick thread until that call finishes.
        future.complete(call.get().join());
      } catch (Throwable t) {
        future.completeExceptionally(t);
      }
    };
    synchronized (queue) {
      queue.add(r);
    }
    return future;
  }

  @Override
  public CompletableFuture<Boolean> testConnection() {
    return enqueue(api::testConnection);
  }

  @Override
  public CompletableFuture<Void> postUserLogin(String guildMemberId, UserIdentity identity) {
    return enqueue(() -> api.postUserLogin(guildMemberId, identity));
  }

  @Override
  public CompletableFuture<Boolean> postUserBan(Ban ban) {
    return enqueue(() -> api.postUserBan(ban));
  }

  @Override
  public CompletableFuture<Boolean> postLogReport(ReportLog log) {
    return enqueue(() -> api.postLogReport(log));
  }

  @Override
  public CompletableFuture<String> postInvite(UUID uuid) {
    return enqueue(() -> api.postInvite(uuid));
  }

  @Override
  public CompletableFuture<String> postVerify(String guildMemberId) {
    return enqueue(() -> api.postVerify(guildMemberId));
  }
}
