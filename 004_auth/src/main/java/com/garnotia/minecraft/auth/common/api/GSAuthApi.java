/*
 * Exposes moderation and status operations keyed by player UUID: queries for authenticated, known,
 * muted, banned and warned players, plus ban, unban, warn, kick, mute and unmute actions. Each
 * call first bails out with false or nothing when the plugin core is absent. It then validates
 * arguments with check, which throws IllegalArgumentException, resolves the target and the actor
 * through lookupUserFromPlayerUUID, and waits on the core's storage and manager futures with join.
 * Status checks and the ban and mute actions consider both the plain player identity and, when
 * storage links one, a guild member id. Ban, unban, mute and unmute events go to every player UUID
 * linked to that id.
 */
package com.garnotia.minecraft.auth.common.api;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.checkerframework.checker.nullness.qual.Nullable;

public class GSAuthApi {

  /**
   * Supplies storage, the punishment managers, configuration and event dispatch; most public
   * methods return early when it is null.
   */
  private final GSAuthPlugin core;
  /**
   * Used only to find online players and the console.
   */
  private final IServer server;

  public GSAuthApi(final GSAuthPlugin core,
      final IServer server) {
    this.core = core;
    this.server = server;
  }

  /**
   * Queries login confirmation with an empty name. A player with no confirmation entry counts as
   * not authenticated and never reaches getLoginConfirmation.
   */
  public boolean isAuthenticated(final UUID player) {
    if (this.core == null) {
      return false;
    }
    var identity = JavaUserIdentity.of(player,"");
    if (!this.core.getProfileService().hasLoginConfirmation(identity)) {
      return false;
    }
    return this.core.getProfileService().getLoginConfirmation(identity);
  }

  /**
   * join waits for the storage existence check, so the caller is held until storage answers.
   */
  public boolean isKnown(final UUID player) {
    if (this.core == null) {
      return false;
    }
    var identity = JavaUserIdentity.of(player,"");
    return this.core.getPlayerStorage().exists(identity).join();
  }

  /**
   * Muted if either the identity itself or its linked guild member id has an active mute. The
   * storage read for the guild id always runs, but the second mute query is skipped by the
   * short-circuit when the identity is already muted or has no linked id.
   */
  public boolean isMuted(final UUID player) {
    if (this.core == null) {
      return false;
    }
    var identity = JavaUserIdentity.of(player,"");
    var guildMemberId =
        this.core.getPlayerStorage().get(identity).join().flatMap(PlayerEntry::getGuildMemberId);
    return this.core.getMuteManager().isUserMuted(identity).join()
        || (guildMemberId.isPresent()
        && this.core.getMuteManager().isUserMuted(guildMemberId.get()).join());
  }

  /**
   * Same two-key test as isMuted, run against the ban manager.
   */
  public boolean isBanned(final UUID player) {
    if (this.core == null) {
      return false;
    }
    var identity = JavaUserIdentity.of(player,"");
    var guildMemberId =
        this.core.getPlayerStorage().get(identity).join().flatMap(PlayerEntry::getGuildMemberId);
    return this.core.getBanManager().isUserBanned(identity).join()
        || (guildMemberId.isPresent()
        && this.core.getBanManager().isUserBanned(guildMemberId.get()).join());
  }

  /**
   * Same two-key test as isMuted, run against the warning manager.
   */
  public boolean isWarned(final UUID player) {
    if (this.core == null) {
      return false;
    }
    var identity = JavaUserIdentity.of(player,"");
    var guildMemberId =
        this.core.getPlayerStorage().get(identity).join().flatMap(PlayerEntry::getGuildMemberId);
    return this.core.getWarningManager().isUserWarning(identity).join()
        || (guildMemberId.isPresent()
        && this.core.getWarningManager().isUserWarning(guildMemberId.get()).join());
  }

  /**
   * Always returns false.
   *
   * @deprecated Returns false
   */
  @Deprecated
  public boolean hasReports(final UUID player) {
    return false;
  }

  /**
   * Returns false when the core is absent or the target is already banned under either key, and
   * true once the ban is recorded. A bad argument, an unknown target, or an actor without a guild
   * member id throws IllegalArgumentException instead.
   */
  public boolean ban(
      final UUID player, final UUID banner, final @Nullable Date endTime, final String category,
      final boolean wasChildInvolved, final String reason) {
    if (this.core == null) {
      return false;
    }

    check(player != null, "uuid must not be null");
    check(banner != null, "banner must not be null");
    check(category != null, "category must not be null");
    // CATEGORIES holds lowercase names and the match ignores case, so "Hacking" and "HACKING" both
    // pass; the category is passed on exactly as the caller gave it.
    check(CATEGORIES.stream().anyMatch(e -> e.equalsIgnoreCase(category)),
        "category is not valid; see GSAuthApi.CATEGORIES");
    check(reason != null, "reason must not be null");

    final NameResult name = this.lookupUserFromPlayerUUID(player);
    // A UUID that storage has no entry for yields a null name from the lookup, so this check
    // rejects such players.
    check(name.getPlayername() != null, "user unknown");

    final NameResult senderName = this.lookupUserFromPlayerUUID(banner);
    check(senderName.getPlayername() != null, "banner unknown");
    // The console resolves with guild member id "CONSOLE", so an all-zero banner passes this
    // check.
    check(senderName.getGuildMemberId() != null,
        "banner does not appear to have a GarnoTia account");

    // A target already banned by identity or by guild member id gets no second record and no
    // events.
    if (this.core.getBanManager().isUserBanned(JavaUserIdentity.of(player,"")).join()
        || (name.getGuildMemberId() != null
        && this.core.getBanManager().isUserBanned(name.getGuildMemberId()).join())) {
      return false;
    }
    // Resolved before the ban is written; null when the target is offline.
    final IPlayer p = this.getPlayer(player);
    final ISender s = this.getSenderOrConsole(banner);
    this.core.getBanManager()
        .banUser(
            this.core.getKeyManager().getServerId(),
            new Date(),
            endTime,
            name.getGuildMemberId(),
            name.getPlayerUuid(),
            name.getPlayername(),
            senderName.getGuildMemberId(),
            senderName.getPlayerUuid(),
            senderName.getPlayername(),
            category,
            wasChildInvolved,
            reason);
    this.core.getProfileService().evict(JavaUserIdentity.of(name.getPlayerUuid(),name.getPlayername()));
    // Without a guild member id, only this UUID gets the ban event and is kicked if online. With
    // one, every player UUID linked to that id gets the event, and each linked player who is
    // online is kicked.
    if (name.getGuildMemberId() == null) {
      this.core.getEventFactory().ban(p, player, s, true);
      if (p != null) {
        this.core.getEventFactory().kick(p, player, s);
        p.kick(Component.text("You have been banned!").color(NamedTextColor.RED));
      }
    } else {
      this
          .core
          .getPlayerStorage()
          .getUUIDForGuildMemberId(name.getGuildMemberId())
          .join()
          .forEach(
              playerEntry -> {
                // Offline linked accounts still get the ban event, with a null player.
                final IPlayer pl = this.getPlayer(playerEntry.getPlayerUuid());
                this.core.getEventFactory().ban(pl, playerEntry.getPlayerUuid(), s, true);
                if (pl != null) {
                  this.core.getEventFactory().kick(pl, playerEntry.getPlayerUuid(), s);
                  pl.kick(Component.text("You have been banned!").color(NamedTextColor.RED));
                }
              });
    }
    return true;
  }

  public boolean unban(final UUID player, final UUID unbanner) {
    return this.unban(player, unbanner, "unknown reason");
  }

  /**
   * Unlike ban, the banned-state test runs before the name lookups, so unbanning someone who is
   * not banned returns false even when the unbanner is unknown.
   */
  public boolean unban(final UUID player, final UUID unbanner, final String reason) {
    if (this.core == null) {
      return false;
    }

    check(player != null, "uuid must not be null");
    check(unbanner != null, "unbanner must not be null");
    check(reason != null, "reason must not be null");

    var identity = JavaUserIdentity.of(player,"");
    var guildMemberId =
        this.core.getPlayerStorage().get(identity).join().flatMap(PlayerEntry::getGuildMemberId);
    // Mapping with orElse(false) treats a missing guild member id as not banned under that key.
    if (!this.core.getBanManager().isUserBanned(identity).join()
        && !guildMemberId
        .map(un -> this.core.getBanManager().isUserBanned(un).join())
        .orElse(false)) {
      return false;
    }

    final NameResult name = this.lookupUserFromPlayerUUID(player);
    check(name.getPlayername() != null, "user unknown");

    final NameResult senderName = this.lookupUserFromPlayerUUID(unbanner);
    check(senderName.getPlayername() != null, "unbanner unknown");
    check(senderName.getGuildMemberId() != null,
        "unbanner does not appear to have a GarnoTia account");

    final IPlayer p = this.getPlayer(player);
    final ISender s = this.getSenderOrConsole(unbanner);
    this.core.getBanManager()
        .unbanUser(
            this.core.getKeyManager().getServerId(),
            new Date(),
            name.getGuildMemberId(),
            name.getPlayerUuid(),
            name.getPlayername(),
            senderName.getGuildMemberId(),
            senderName.getPlayerUuid(),
            senderName.getPlayername(),
            reason);
    // Unban only fires events with false and kicks nobody.
    if (guildMemberId.isEmpty()) {
      this.core.getEventFactory().ban(p, player, s, false);
    } else {
      this
          .core
          .getPlayerStorage()
          .getUUIDForGuildMemberId(guildMemberId.get())
          .join()
          .forEach(
              playerEntry -> {
                final IPlayer pl = this.getPlayer(playerEntry.getPlayerUuid());
                this.core.getEventFactory().ban(pl, playerEntry.getPlayerUuid(), s, false);
              });
    }
    return true;
  }

  @Deprecated
  public void report(
      final UUID player, final UUID reporter, final String category, final boolean wasChildInvolved,
      final String reason) {
  }

  /**
   * Warn has no already-warned guard, so each call adds a new warning record. Only the target UUID
   * gets the warn event, not other accounts sharing its guild member id.
   */
  public void warn(
      final UUID player, final UUID warner, final @Nullable Date endTime, final String category,
      final boolean wasChildInvolved, final String reason) {
    if (this.core == null) {
      return;
    }
    check(player != null, "uuid must not be null");
    check(warner != null, "warner must not be null");
    check(category != null, "category must not be null");
    check(CATEGORIES.stream().anyMatch(e -> e.equalsIgnoreCase(category)),
        "category is not valid; see GSAuthApi.CATEGORIES");
    check(reason != null, "reason must not be null");

    final NameResult name = this.lookupUserFromPlayerUUID(player);
    check(name.getPlayername() != null, "user unknown");

    final NameResult senderName = this.lookupUserFromPlayerUUID(warner);
    check(senderName.getPlayername() != null, "reporter unknown");
    check(senderName.getGuildMemberId() != null,
        "reporter does not appear to have a GarnoTia account");
    final IPlayer p = this.getPlayer(player);
    final ISender s = this.getSenderOrConsole(warner);
    this.core.getWarningManager()
        .warnUser(
            this.core.getKeyManager().getServerId(),
            new Date(),
            endTime,
            name.getGuildMemberId(),
            name.getPlayerUuid(),
            name.getPlayername(),
            senderName.getGuildMemberId(),
            senderName.getPlayerUuid(),
            senderName.getPlayername(),
            category,
            wasChildInvolved,
            reason);
    this.core.getEventFactory().warn(p, player, s);
    if (p != null) {
      // The online player sees the configured warning text with the reason on a new line. For
      // example, a template "Warned" and the reason "spam" give "Warned\nFor: spam".
      String message = this.core.getConfig().getMessageOnWarning();
      message += "\nFor: " + reason;
      p.sendMessage(message);
    }
  }

  /**
   * Returns false when the target is offline, before any name lookup, so kicking an offline
   * unknown UUID does not throw. The kick is written to the report log, not to a punishment
   * manager.
   */
  public boolean kick(
      final UUID player, final UUID kicker, final String category, final boolean wasChildInvolved,
      final String reason) {
    if (this.core == null) {
      return false;
    }
    check(player != null, "uuid must not be null");
    check(kicker != null, "kicker must not be null");
    check(category != null, "category must not be null");
    check(CATEGORIES.stream().anyMatch(e -> e.equalsIgnoreCase(category)),
        "category is not valid; see GSAuthApi.CATEGORIES");
    check(reason != null, "reason must not be null");

    // Only online players can be kicked; this lookup gates everything after it.
    final IPlayer pl = this.getPlayer(player);
    if (pl == null) {
      return false;
    }

    final NameResult name = this.lookupUserFromPlayerUUID(player);
    check(name.getPlayername() != null, "user unknown");

    final NameResult senderName = this.lookupUserFromPlayerUUID(kicker);
    check(senderName.getPlayername() != null, "kicker unknown");
    check(senderName.getGuildMemberId() != null,
        "kicker does not appear to have a GarnoTia account");

    final ISender s = this.getSenderOrConsole(kicker);

    // Order: the event, the disconnect, profile eviction, then the report log entry, which is
    // waited on, and finally the integration notice.
    this.core.getEventFactory().kick(pl, player, s);
    pl.kick(Component.text("You have been kicked! - " + reason).color(NamedTextColor.RED));
    this.core.getProfileService().evict(JavaUserIdentity.of(name.getPlayerUuid(),name.getPlayername()));
    this.core
        .getReportLogManager()
        .log(
            this.core.getKeyManager().getServerId(),
            "Kick",
            new Date(),
            name.getGuildMemberId(),
            name.getPlayerUuid(),
            name.getPlayername(),
            senderName.getGuildMemberId(),
            senderName.getPlayerUuid(),
            senderName.getPlayername(),
            category,
            reason)
        .join();
    this.core.getIntegrationManager()
        .kick(name.getPlayerUuid(), name.getPlayername(), senderName.getPlayerUuid(),
            senderName.getPlayername(), reason, new Date());
    return true;
  }

  /**
   * Like warn, mute has no already-muted guard and returns nothing. Like ban, mute events go to
   * every UUID linked to the target's guild member id, while only the named target, if online,
   * gets the chat message.
   */
  public void mute(
      final UUID player, final UUID muter, final @Nullable Date endTime, final String category,
      final boolean wasChildInvolved, final String reason) {
    if (this.core == null) {
      return;
    }

    check(player != null, "uuid must not be null");
    check(muter != null, "muter must not be null");
    check(category != null, "category must not be null");
    check(CATEGORIES.stream().anyMatch(e -> e.equalsIgnoreCase(category)),
        "category is not valid; see GSAuthApi.CATEGORIES");
    check(reason != null, "reason must not be null");

    final NameResult name = this.lookupUserFromPlayerUUID(player);
    check(name.getPlayername() != null, "user unknown");
    final NameResult senderName = this.lookupUserFromPlayerUUID(muter);
    check(senderName.getPlayername() != null, "muter unknown");
    check(senderName.getGuildMemberId() != null,
        "muter does not appear to have a GarnoTia account");

    final IPlayer p = this.getPlayer(player);
    final ISender s = this.getSenderOrConsole(muter);

    this.core.getMuteManager()
        .addMuteEntry(
            this.core.getKeyManager().getServerId(),
            new Date(),
            endTime,
            name.getGuildMemberId(),
            name.getPlayerUuid(),
            name.getPlayername(),
            senderName.getGuildMemberId(),
            senderName.getPlayerUuid(),
            senderName.getPlayername(),
            category,
            wasChildInvolved,
            reason);
    // A null guild member id means only this UUID gets the mute event.
    if (name.getGuildMemberId() == null) {
      this.core.getEventFactory().mute(p, player, s, true);
    } else {
      this
          .core
          .getPlayerStorage()
          .getUUIDForGuildMemberId(name.getGuildMemberId())
          .join()
          .forEach(
              playerEntry -> {
                final IPlayer pl = this.getPlayer(playerEntry.getPlayerUuid());
                this.core.getEventFactory().mute(pl, playerEntry.getPlayerUuid(), s, true);
              });
    }
    if (p != null) {
      String message = this.core.getConfig().getMessageOnMute();
      message += "\nFor: " + reason;
      p.sendMessage(message);
    }
  }

  /**
   * Returns false when the player is muted under neither key. It takes no reason, so unmuteUser
   * gets none and the player sees the configured unmute text without a reason line.
   */
  public boolean unmute(final UUID player, final UUID unmuter) {
    if (this.core == null) {
      return false;
    }
    check(player != null, "uuid must not be null");
    check(unmuter != null, "unmuter must not be null");

    var identity = JavaUserIdentity.of(player,"");
    final var guildMemberId =
        this.core.getPlayerStorage().get(identity).join().flatMap(PlayerEntry::getGuildMemberId);

    // The same two-key test as isMuted, run here so that an unmute of someone not muted stops
    // before any name lookup.
    if (!this.core.getMuteManager().isUserMuted(identity).join() && !guildMemberId
        .map(un -> this.core.getMuteManager().isUserMuted(un).join()).orElse(false)) {
      return false;
    }

    final NameResult name = this.lookupUserFromPlayerUUID(player);
    check(name.getPlayername() != null, "user unknown");
    final NameResult senderName = this.lookupUserFromPlayerUUID(unmuter);
    check(senderName.getPlayername() != null, "unmuter unknown");
    check(senderName.getGuildMemberId() != null,
        "unmuter does not appear to have a GarnoTia account");

    final IPlayer p = this.getPlayer(player);
    final ISender s = this.getSenderOrConsole(unmuter);

    this.core.getMuteManager()
        .unmuteUser(
            this.core.getKeyManager().getServerId(),
            new Date(),
            name.getGuildMemberId(),
            name.getPlayerUuid(),
            name.getPlayername(),
            senderName.getGuildMemberId(),
            senderName.getPlayerUuid(),
            senderName.getPlayername());
    if (guildMemberId.isEmpty()) {
      this.core.getEventFactory().mute(p, player, s, false);
    } else {
      this
          .core
          .getPlayerStorage()
          .getUUIDForGuildMemberId(guildMemberId.get())
          .join()
          .forEach(
              playerEntry -> {
                final IPlayer pl = this.getPlayer(playerEntry.getPlayerUuid());
                this.core.getEventFactory().mute(pl, playerEntry.getPlayerUuid(), s, false);
              });
    }

    if (p != null) {
      String message = this.core.getConfig().getMessageOnUnmute();
      p.sendMessage(message);
    }
    return true;
  }

  /**
   * Lowercased with Locale.ROOT so that case folding does not depend on the server locale. The
   * list is unmodifiable, and callers compare against it with equalsIgnoreCase.
   */
  public static final List<String> CATEGORIES =
      Collections.unmodifiableList(
          Stream.of(
                  "Antisocial",
                  "Botting",
                  "Bullying",
                  "Doxing",
                  "Excessive_Blaming",
                  "Exploiting_Mechanics",
                  "Extremism",
                  "Farming",
                  "Grooming",
                  "Hacking",
                  "Homophobia",
                  "Hostility",
                  "Identity_Theft",
                  "Inappropriate_Content",
                  "IRL_Trades",
                  "Mobbing",
                  "Other",
                  "Payment_Dispute",
                  "Player_Griefing",
                  "Punishment_Evasion",
                  "Racism",
                  "Relentless_Msg",
                  "Sabotaging",
                  "Scamming",
                  "Self-Ban_Request",
                  "Self-Harm_Others",
                  "Self-Harm_Self",
                  "Server_or_Staff_Griefing",
                  "Sexism",
                  "Sexual_Misconduct",
                  "Smurfing",
                  "Spamming",
                  "Staff_Impersonation",
                  "Stalking",
                  "Swatting",
                  "Swearing",
                  "Trolling",
                  "Violent_Threat",
                  "Xenophobia")
              .map(e -> e.toLowerCase(Locale.ROOT))
              .collect(Collectors.toList()));

  // The all-zero UUID stands for the console
  private NameResult lookupUserFromPlayerUUID(final UUID player) {
    // Console results carry "CONSOLE" as both guild member id and name, which lets the console
    // pass the actor checks in every moderation action.
    if (player.getMostSignificantBits() == 0L && player.getLeastSignificantBits() == 0L) {
      return new NameResult("CONSOLE", player, "CONSOLE", true);
    }
    var identity = JavaUserIdentity.of(player,"");
    // A player absent from storage gives a null name and a null guild member id; callers turn the
    // null name into an "unknown" IllegalArgumentException.
    var playerEntry = this.core.getPlayerStorage().get(identity).join();
    final String name = playerEntry.map(PlayerEntry::getPlayerName).orElse(null);
    final String guildMemberId = playerEntry.flatMap(PlayerEntry::getGuildMemberId).orElse(null);
    // success is true on this path as well as for the console, even when the name is null.
    return new NameResult(guildMemberId, player, name, true);
  }

  /**
   * Falls back to the console both for the all-zero UUID and for any actor not currently online.
   */
  private ISender getSenderOrConsole(final UUID player) {
    if (player.getMostSignificantBits() == 0L && player.getLeastSignificantBits() == 0L) {
      return this.server.getConsole();
    }
    // The identity map widens the Optional's IPlayer to ISender so that orElse can supply the
    // console.
    return this.server.getPlayer(player).<ISender>map(e -> e).orElse(this.server.getConsole());
  }

  /**
   * Null when the UUID is not online on this server; callers test for null before kicking or
   * messaging.
   */
  private @Nullable IPlayer getPlayer(final UUID player) {
    return this.server.getPlayer(player).orElse(null);
  }

  /**
   * Throws IllegalArgumentException with the given message when the condition is false. The null
   * checks on the UUIDs run before the lookups that dereference them.
   */
  private void check(final boolean b, final String message) {
    if (!b) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Result of lookupUserFromPlayerUUID. The guild member id and name are null for players that
   * storage does not know.
   */
  public static class NameResult {

    private final String guildMemberId;
    private final UUID playerUuid;
    private final String playername;
    private final boolean success;

    public NameResult(final String guildMemberId, final UUID playerUuid, final String playername,
        final boolean success) {
      this.guildMemberId = guildMemberId;
      this.playerUuid = playerUuid;
      this.playername = playername;
      this.success = success;
    }

    public String getGuildMemberId() {
      return this.guildMemberId;
    }

    public UUID getPlayerUuid() {
      return this.playerUuid;
    }

    public String getPlayername() {
      return this.playername;
    }

    public boolean isSuccess() {
      return this.success;
    }
  }

}
