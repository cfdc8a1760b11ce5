/*
 * Service behind player login and the calls to the remote API. It starts a login process with a
 * handler, checks and evicts login confirmations, and submits logins, bans, report logs, invites
 * and verifications through futures. ReportLogManager treats a true from submitLogReport as a
 * confirmed submission.
 */
package com.garnotia.minecraft.auth.common.service;

import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.handler.LoginHandler;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface IProfileService {
  /**
   * Delegates to the three-argument form with restart false.
   */
  default CompletableFuture<Void> startLoginProcess(UserIdentity identity, LoginHandler loginHandler) {
    return startLoginProcess(identity, loginHandler, false);
  }

  /**
   * With restart set, a cached handler is not taken over, so the player links or verifies anew.
   */
  CompletableFuture<Void> startLoginProcess(UserIdentity identity, LoginHandler loginHandler, boolean restart);
  boolean getLoginConfirmation(UserIdentity identity);
  boolean hasLoginConfirmation(UserIdentity identity);
  void evictRetention(Set<UserIdentity> identities);
  void evict(UserIdentity identity);
  CompletableFuture<Boolean> testConnection();
  CompletableFuture<Void> logUserLogin(String guildMemberId, UserIdentity identity);
  CompletableFuture<Boolean> submitUserBan(Ban ban);
  CompletableFuture<Boolean> submitLogReport(ReportLog log);
  CompletableFuture<String> invite(UUID playerUuid);
  CompletableFuture<String> verify(String guildMemberId);
  void shutdown();
}
