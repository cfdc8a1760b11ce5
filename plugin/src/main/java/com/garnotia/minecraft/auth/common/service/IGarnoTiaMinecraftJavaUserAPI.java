/*
 * Calls to the remote user API: a connection test, login history, bans, report logs, invites and
 * player verifications, each answered through a future. One implementation makes the HTTP requests
 * itself; another queues calls to a wrapped implementation and runs them at a fixed pace.
 */
package com.garnotia.minecraft.auth.common.service;

import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface IGarnoTiaMinecraftJavaUserAPI {
  CompletableFuture<Boolean> testConnection();
  CompletableFuture<Void> postUserLogin(String guildMemberId, UserIdentity identity);
  CompletableFuture<Boolean> postUserBan(Ban ban);
  CompletableFuture<Boolean> postLogReport(ReportLog log);
  CompletableFuture<String> postInvite(UUID playerUuid);
  CompletableFuture<String> postVerify(String guildMemberId);
  void shutdown();
}
