/*
 * Answers whether a guild member or player is currently muted and records mutes and unmutes, all
 * asynchronously through IMuteStorage futures. Adding a mute and unmuting each chain three steps:
 * the storage write, a report-log entry, then the integration call, each starting only after the
 * previous one completes. Imported mutes go to storage alone. The read methods return the stored
 * entries unfiltered.
 */
package com.garnotia.minecraft.auth.common.mute;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.db.api.IMuteStorage;
import com.garnotia.minecraft.auth.common.db.model.MuteEntry;
import com.garnotia.minecraft.auth.common.integration.IntegrationManager;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.qual.Nullable;

public class MuteManager
{

  private final IMuteStorage db;
  private final ReportLogManager reportLogManager;
  private final IntegrationManager integrationManager;
  private final ILogger logger;

  public MuteManager(
    final IMuteStorage db,
    final ReportLogManager reportLogManager,
    final IntegrationManager integrationManager,
    final ILogger logger)
  {
    this.db = db;
    this.reportLogManager = reportLogManager;
    this.integrationManager = integrationManager;
    this.logger = logger;
    this.init();
  }

  private void init()
  {
  }

  /**
   * Muted means some entry is active and either has no end time or ends after now. Example: an
   * active entry that ended one second ago does not count, an active one with no end does, and an
   * empty list gives false.
   */
  public CompletableFuture<Boolean> isUserMuted(final String guildMemberId)
  {
    return this.db.getMutes(guildMemberId)
        .thenApply(mutes -> mutes.stream()
            .filter(MuteEntry::isActive)
            .anyMatch(m -> m.getTimestampEnding() == null || m.getTimestampEnding().getTime() > System.currentTimeMillis()));
  }

  /**
   * Same rule as the guild-member overload, looked up by player identity instead.
   */
  public CompletableFuture<Boolean> isUserMuted(final UserIdentity identity)
  {
    return this.db.getMutes(identity)
        .thenApply(mutes -> mutes.stream()
            .filter(MuteEntry::isActive)
            .anyMatch(m -> m.getTimestampEnding() == null || m.getTimestampEnding().getTime() > System.currentTimeMillis()));
  }

  public CompletableFuture<Void> addMuteEntry(
    final String organization,
    final Date muteTime,
    final @Nullable Date endTime,
    final @Nullable String guildMemberId,
    final UUID playerUuid,
    final String playerName,
    final @Nullable String muterGuildMemberId,
    final UUID muterPlayerUuid,
    final String muterPlayerName,
    final String category,
    final boolean wasChildInvolved,
    final String message)
  {
    final MuteEntry m = new MuteEntry(
      0,
      organization,
      null,
      muteTime,
      endTime,
      guildMemberId,
      playerUuid,
      playerName,
      muterGuildMemberId,
      muterPlayerUuid,
      muterPlayerName,
      category,
      wasChildInvolved,
      message,
      true);

    // If any stage fails, the later stages are skipped and the returned future completes
    // exceptionally, so a failed report-log write also means no integration mute.
    return this.db.add(m)
        .thenCompose(v -> this.reportLogManager.log(organization, "Mute", muteTime, guildMemberId, playerUuid, playerName, muterGuildMemberId, muterPlayerUuid, muterPlayerName, category, message))
        .thenRun(() -> this.integrationManager.mute(playerUuid, playerName, muterPlayerUuid, muterPlayerName, message, muteTime, endTime));
  }

  /**
   * Storage is given an identity built from playerUuid and playerName, and the report log uses the
   * category "unmute"; as in addMuteEntry, a failed stage skips the stages after it.
   */
  public CompletableFuture<Void> unmuteUser(
    final String organization,
    final Date unmuteTime,
    final @Nullable String guildMemberId,
    final UUID playerUuid,
    final String playerName,
    final @Nullable String reporterGuildMemberId,
    final UUID reporterPlayerUuid,
    final String reporterPlayerName,
    final String message)
  {
    // Storage first, then the "Unmute" report log, then the integration.
    return this.db.unmuteUser(guildMemberId, JavaUserIdentity.of(playerUuid, playerName))
        .thenCompose(v -> this.reportLogManager.log(organization, "Unmute", unmuteTime, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, "unmute", message))
        .thenRun(() -> this.integrationManager.unmute(playerUuid, playerName, reporterPlayerUuid, reporterPlayerName, unmuteTime));
  }

  /**
   * Stores mutes from another plugin one after another, without report logs or integrations.
   */
  public CompletableFuture<Void> importMutes(final List<MuteEntry> mutes)
  {
    // Starting from a completed future means an empty list yields an already finished future.
    var future = CompletableFuture.<Void>completedFuture(null);
    // Each add waits for the previous one, so a failed add completes the result exceptionally and
    // skips every later entry.
    for (final var m : mutes)
      future = future.thenCompose(v -> this.db.add(m));
    return future;
  }

  /**
   * Returns every stored entry, including inactive and expired ones.
   */
  public CompletableFuture<List<MuteEntry>> getMuteEntries(final UserIdentity identity)
  {
    return this.db.getMutes(identity);
  }

  public CompletableFuture<List<MuteEntry>> getMuteEntries(final String guildMember)
  {
    return this.db.getMutes(guildMember);
  }

  public void shutdown()
  {
  }

}
