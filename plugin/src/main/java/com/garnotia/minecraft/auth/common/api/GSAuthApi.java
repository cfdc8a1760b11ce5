package com.garnotia.minecraft.auth.common.api;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.garnotia.minecraft.auth.common.util.Format;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Various API class that exposes access to utility methods in GSAuth
 */
public class GSAuthApi {

	/**
	 * When core is null, most public methods return false or empty, or do nothing, before any
	 * argument is checked.
	 */
	private final GSAuthPlugin core;
	/**
	 * Used to find online players and the console for events and kicks.
	 */
	private final IServer server;

	public GSAuthApi(
		final GSAuthPlugin core,
		final IServer server
	) {
		this.core = core;
		this.server = server;
	}

	/**
	 * Attempts to find the UUID for a player name
	 *
	 * @param playername The player name of the player
	 * @return An Optional containing the UUID, an empty Optional if none exists
	 */
	public CompletableFuture<Optional<UUID>> findUuid(String playername)
	{
		if (core == null) {
			return CompletableFuture.completedFuture(Optional.empty());
		}
		return core.getPlayerStorage().getUUIDForPlayerName(playername);
	}

	/**
	 * Attempts to find the GarnoTia guild member id linked to a player
	 *
	 * @param uuid The player's UUID
	 * @return An Optional containing the guild member id, an empty Optional if the player is not linked
	 */
	public CompletableFuture<Optional<String>> findGuildMemberId(UUID uuid)
	{
		if (core == null) {
			return CompletableFuture.completedFuture(Optional.empty());
		}
		return core.getPlayerStorage().get(JavaUserIdentity.of(uuid, "")).thenApply(e -> e.flatMap(PlayerEntry::getGuildMemberId));
	}

	/**
	 * Determines if the player is currently logged in
	 *
	 * @param uuid The player's UUID
	 * @return TRUE if the player has logged in, FALSE otherwise
	 */
	public boolean isAuthenticated(UUID uuid)
	{
		if (core == null) {
			return false;
		}

		// A player with no login confirmation on record counts as not logged in. The stored value
		// is read only when one exists.
		UserIdentity identity = JavaUserIdentity.of(uuid, "");

		if (!core.getProfileService().hasLoginConfirmation(identity)) {
			return false;
		}
		return core.getProfileService().getLoginConfirmation(identity);
	}

	/**
	 * Determines if the player has an account in GSAuth
	 *
	 * @param uuid The player's UUID
	 * @return TRUE if the player is known, FALSE otherwise
	 */
	public boolean isKnown(UUID uuid)
	{
		if (core == null) {
			return false;
		}

		final UserIdentity identity = JavaUserIdentity.of(uuid, "");

		// Blocks the calling thread until storage answers.
		return core.getPlayerStorage()
			.exists(identity).join();
	}

	/**
	 * Determine if the player is currently muted
	 *
	 * @param uuid The player's UUID
	 * @return TRUE if the player is muted, FALSE otherwise
	 */
	public boolean isMuted(UUID uuid)
	{
		if (core == null) {
			return false;
		}

		// A mute can sit on the player's UUID or on the linked guild member id, and either one
		// counts. The second lookup runs only when a link exists.
		UserIdentity identity = JavaUserIdentity.of(uuid, "");
		Optional<String> guildMemberId = core.getPlayerStorage()
			.get(identity).join().flatMap(PlayerEntry::getGuildMemberId);

		return core.getMuteManager()
			.isUserMuted(identity).join()
			|| (guildMemberId.isPresent() && core.getMuteManager().isUserMuted(guildMemberId.get()).join());
	}

	/**
	 * Determine if the player is currently banned
	 *
	 * @param uuid The player's UUID
	 * @return TRUE if the player is banned, FALSE otherwise
	 */
	public boolean isBanned(UUID uuid)
	{
		if (core == null) {
			return false;
		}

		// Same rule as isMuted: a ban on the UUID or on the linked guild member id counts.
		UserIdentity identity = JavaUserIdentity.of(uuid, "");
		Optional<String> guildMemberId = core.getPlayerStorage()
			.get(identity).join().flatMap(PlayerEntry::getGuildMemberId);

		return core.getBanManager()
			.isUserBanned(identity).join()
			|| (guildMemberId.isPresent() && core.getBanManager().isUserBanned(guildMemberId.get()).join());
	}

	/**
	 * Determine if the player is currently on warning
	 *
	 * @param uuid The player's UUID
	 * @return TRUE if the player is on warning, FALSE otherwise
	 */
	public boolean isWarned(UUID uuid)
	{
		if (core == null) {
			return false;
		}

		// Same rule as isMuted: a warning on the UUID or on the linked guild member id counts.
		UserIdentity identity = JavaUserIdentity.of(uuid, "");
		Optional<String> guildMemberId = core.getPlayerStorage()
			.get(identity).join().flatMap(PlayerEntry::getGuildMemberId);

		return core.getWarningManager()
			.isUserWarning(identity).join()
			|| (guildMemberId.isPresent() && core.getWarningManager().isUserWarning(guildMemberId.get()).join());
	}

	/**
	 * Determines if a player has open reports against them
	 *
	 * @param uuid The player's UUID
	 * @return always FALSE
	 * @deprecated always returns false
	 */
	@Deprecated
	public boolean hasReports(UUID uuid)
	{
		return false;
	}

	/**
	 * Bans a player
	 *
	 * @param uuid             UUID of the player to ban; must not be {@code null}
	 * @param banner           UUID of the banning player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param endTime          End of the ban; may be {@code null}
	 * @param category         Banning category (see {@link #CATEGORIES}; must not be {@code null})
	 * @param wasChildInvolved Should be "true" if a child was involved in the action that was cause for the ban
	 * @param reason           The reason a user is being banned for; must not be {@code null}
	 * @return                 Returns "true" if the banning was successful. Returns false if the user to be banned was already banned.
	 */
	public boolean ban(final UUID uuid, final UUID banner, @Nullable final Date endTime, final String category,
									 final boolean wasChildInvolved, final String reason) {
		return ban(uuid, banner, endTime, false, toCategory(category), wasChildInvolved, reason);
	}

	/**
	 * Bans a player, or the address the player last joined from
	 *
	 * @param uuid             UUID of the player to ban; must not be {@code null}
	 * @param banner           UUID of the banning player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param endTime          End of the ban; may be {@code null}
	 * @param ipBan            Also ban the player's stored host address; it must be known
	 * @param category         Banning category; must not be {@code null}
	 * @param wasChildInvolved Should be "true" if a child was involved in the action that was cause for the ban
	 * @param reason           The reason a user is being banned for; may be {@code null}
	 * @return                 Returns "true" if the banning was successful. Returns false if the user to be banned was already banned.
	 */
	public boolean ban(final UUID uuid, final UUID banner, @Nullable final Date endTime, final boolean ipBan, final Category category,
									 final boolean wasChildInvolved, @Nullable final String reason) {
		if (core == null) {
			return false;
		}

		// Validation runs only after the null-core check. Any failure throws
		// IllegalArgumentException.
		check(uuid != null, "uuid must not be null");
		check(banner != null, "banner must not be null");
		check(category != null, "category must not be null");

		// Both parties must exist in player storage. The all-zero UUID resolves to CONSOLE and
		// always passes.
		final NameResult name = lookupUserFromPlayerUUID(uuid);
		// A null name means the UUID has no stored player entry.
		check(name.getPlayername() != null, "user unknown");
		final NameResult senderName = lookupUserFromPlayerUUID(banner);
		check(senderName.getPlayername() != null, "banner unknown");

		// If the player is already banned by UUID or by linked guild member id, nothing is
		// written, no events fire and the method returns false.
		if (core.getBanManager().isUserBanned(JavaUserIdentity.of(uuid, "")).join()
			|| (name.getGuildMemberId() != null && core.getBanManager().isUserBanned(name.getGuildMemberId()).join())) {
			return false;
		}

		// An IP ban lies on the address stored when the player last joined.
		final String hostAddress = !ipBan ? null : core.getPlayerStorage().get(JavaUserIdentity.of(uuid, ""))
			.join().map(PlayerEntry::getHostAddress).orElse(null);
		check(!ipBan || hostAddress != null, "host address of user unknown");

		final IPlayer player = getPlayer(uuid);
		final ISender sender = getSenderOrConsole(banner);
		// Blocks until the ban is stored, because the kick message is built from the returned
		// record.
		final Ban b = core.getBanManager()
			.banUser(core.getKeyManager().getServerId(), new Date(), endTime,
				name.getGuildMemberId(), name.getPlayerUuid(), name.getPlayername(), hostAddress, ipBan,
				senderName.getGuildMemberId(), senderName.getPlayerUuid(), senderName.getPlayername(),
				category.getId(), wasChildInvolved, reason == null ? "" : reason)
			.join();
		// Drops the cached profile so the next lookup sees the new ban.
		core.getProfileService().evict(JavaUserIdentity.of(name.getPlayerUuid(), name.getPlayername()));

		// Without a guild link, only this UUID is affected. With one, every player entry sharing
		// that guild member id gets a ban event, and those online are kicked.
		if (name.getGuildMemberId() == null) {
			// The ban event fires even for an offline player, with a null player argument.
			core.getEventFactory().ban(player, uuid, sender, true);
			if (player != null) {
				// The kick event fires before the player is actually kicked.
				core.getEventFactory().kick(player, uuid, sender);
				player.kick(Format.formatBanMessage(core.getMessages(), player, b));
			}
		} else {
			core.getPlayerStorage().getUUIDForGuildMemberId(name.getGuildMemberId())
				.join().forEach(playerEntry -> {
					final IPlayer p = getPlayer(playerEntry.getPlayerUuid());
					core.getEventFactory().ban(p, playerEntry.getPlayerUuid(), sender, true);
					if (p != null) {
						core.getEventFactory().kick(p, playerEntry.getPlayerUuid(), sender);
						p.kick(Format.formatBanMessage(core.getMessages(), p, b));
					}
				});
		}

		return true;
	}

	/**
	 * Unbans a player
	 *
	 * @param uuid           UUID of the player to unban; must not be {@code null}
	 * @param unbanner       UUID of the unbanning player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @return               Returns "true" if the unbanning was successful. Returns false if the user was not banned.
	 */
	public boolean unban(final UUID uuid, final UUID unbanner) {
		// Default reason used when none is given.
		return unban(uuid, unbanner, "unknown reason") == UnbanResult.SUCCESS;
	}

	/**
	 * Unbans a player
	 *
	 * @param uuid           UUID of the player to unban; must not be {@code null}
	 * @param unbanner       UUID of the unbanning player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param reason         The reason a user is being unbanned for; may be {@code null}
	 * @return               SUCCESS, FAILED_NOT_BANNED if the user was not banned, FAILED_IPBANNED if an IP ban
	 *                       lies on the user (lift it with {@link #unbanIp}), ERROR if storing failed
	 */
	public UnbanResult unban(final UUID uuid, final UUID unbanner, @Nullable final String reason) {
		if (core == null) {
			return UnbanResult.ERROR;
		}

		check(uuid != null, "uuid must not be null");
		check(unbanner != null, "unbanner must not be null");

		final UserIdentity identity = JavaUserIdentity.of(uuid, "");
		Optional<String> guildMemberId = core.getPlayerStorage()
			.get(identity).join().flatMap(PlayerEntry::getGuildMemberId);

		if (core.getBanManager().isUserIpBanned(identity).join()) {
			return UnbanResult.FAILED_IPBANNED;
		}
		// Returns FAILED_NOT_BANNED when neither the UUID nor the linked guild member id is banned.
		// Names are then never resolved.
		if (!core.getBanManager().isUserBanned(identity).join()
			&& !guildMemberId.map(un -> core.getBanManager().isUserBanned(un).join()).orElse(false)) {
			return UnbanResult.FAILED_NOT_BANNED;
		}

		// Name checks come after the ban check, so a user who is not banned gets FAILED_NOT_BANNED
		// rather than an exception.
		final NameResult name = lookupUserFromPlayerUUID(uuid);
		check(name.getPlayername() != null, "user unknown");
		final NameResult senderName = lookupUserFromPlayerUUID(unbanner);
		check(senderName.getPlayername() != null, "unbanner unknown");

		final IPlayer player = getPlayer(uuid);
		final ISender sender = getSenderOrConsole(unbanner);
		try {
			core.getBanManager()
				.unbanUser(core.getKeyManager().getServerId(), new Date(),
					name.getGuildMemberId(), name.getPlayerUuid(), name.getPlayername(),
					senderName.getGuildMemberId(), senderName.getPlayerUuid(), senderName.getPlayername(), reason)
				.join();
		} catch (CompletionException e) {
			return UnbanResult.ERROR;
		}
		// Unban events reach every account linked to the same guild member id, online or not.
		// Unban events fan out to linked accounts the same way ban does. Nobody is kicked or messaged
		// here.
		if (guildMemberId.isEmpty()) {
			core.getEventFactory().ban(player, uuid, sender, false);
		} else {
			core.getPlayerStorage().getUUIDForGuildMemberId(guildMemberId.get())
				.join().forEach(playerEntry -> {
					final IPlayer p = getPlayer(playerEntry.getPlayerUuid());
					core.getEventFactory().ban(p, playerEntry.getPlayerUuid(), sender, false);
				});
		}

		return UnbanResult.SUCCESS;
	}

	/**
	 * Lifts the IP ban on the address a player last joined from
	 *
	 * @param uuid           UUID of the IP-banned player; must not be {@code null}
	 * @param unbanner       UUID of the unbanning player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param hostAddress    The player's host address; must not be {@code null}
	 * @param reason         The reason for the unban; may be {@code null}
	 * @return               SUCCESS, FAILED_BANNED if the user holds only a regular ban (lift it with {@link #unban}),
	 *                       FAILED_NOT_BANNED if the address is not banned, ERROR if storing failed
	 */
	public UnbanResult unbanIp(final UUID uuid, final UUID unbanner, final String hostAddress, @Nullable final String reason) {
		if (core == null) {
			return UnbanResult.ERROR;
		}

		check(uuid != null, "uuid must not be null");
		check(unbanner != null, "unbanner must not be null");
		check(hostAddress != null, "hostAddress must not be null");

		final UserIdentity identity = JavaUserIdentity.of(uuid, "");
		if (!core.getBanManager().isHostAddressBanned(hostAddress).join()) {
			return core.getBanManager().isUserBanned(identity).join() ? UnbanResult.FAILED_BANNED : UnbanResult.FAILED_NOT_BANNED;
		}

		final NameResult name = lookupUserFromPlayerUUID(uuid);
		check(name.getPlayername() != null, "user unknown");
		final NameResult senderName = lookupUserFromPlayerUUID(unbanner);
		check(senderName.getPlayername() != null, "unbanner unknown");

		try {
			core.getBanManager()
				.unbanIpUser(core.getKeyManager().getServerId(), new Date(), hostAddress,
					name.getGuildMemberId(), name.getPlayerUuid(), name.getPlayername(),
					senderName.getGuildMemberId(), senderName.getPlayerUuid(), senderName.getPlayername(), reason)
				.join();
		} catch (CompletionException e) {
			return UnbanResult.ERROR;
		}
		core.getEventFactory().ban(getPlayer(uuid), uuid, getSenderOrConsole(unbanner), false);

		return UnbanResult.SUCCESS;
	}

	/**
	 * Formerly created a "misconduct" report; now does nothing
	 *
	 * @param uuid             UUID of the player to report
	 * @param reporter         UUID of the reporting player
	 * @param category         Reporting category (see {@link #CATEGORIES})
	 * @param wasChildInvolved Whether a child was involved in the reported action
	 * @param reason           Reason for the report
	 * @deprecated does nothing
	 */
	@Deprecated
	public void report(final UUID uuid, final UUID reporter, final String category,
									final boolean wasChildInvolved, final String reason) {
	}

	/**
	 * Warns a player
	 *
	 * @param uuid             UUID of the player to warn; must not be {@code null}
	 * @param warner           UUID of the warning player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param endTime          End of the warning; may be {@code null}
	 * @param category         Warning category (see {@link #CATEGORIES}; must not be {@code null})
	 * @param wasChildInvolved Should be "true" if a child was involved in the action that was cause for the warning
	 * @param reason           The reason a user is being warned for, this is shown to the user as well.
	 */
	public void warn(final UUID uuid, final UUID warner, @Nullable final Date endTime, final String category,
									 final boolean wasChildInvolved, final String reason) {
		warn(uuid, warner, endTime, toCategory(category), wasChildInvolved, reason);
	}

	/**
	 * Warns a player
	 *
	 * Unlike ban, this neither checks for an existing warning nor fans out to linked accounts. Only
	 * the given UUID gets the event and the message.
	 *
	 * @param uuid             UUID of the player to warn; must not be {@code null}
	 * @param warner           UUID of the warning player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param endTime          End of the warning; may be {@code null}
	 * @param category         Warning category; must not be {@code null}
	 * @param wasChildInvolved Should be "true" if a child was involved in the action that was cause for the warning
	 * @param reason           The reason a user is being warned for, this is shown to the user as well; may be {@code null}
	 */
	public void warn(final UUID uuid, final UUID warner, @Nullable final Date endTime, final Category category,
									 final boolean wasChildInvolved, @Nullable final String reason) {
		if (core == null) {
			return;
		}

		check(uuid != null, "uuid must not be null");
		check(warner != null, "warner must not be null");
		check(category != null, "category must not be null");
		final String description = reason == null ? "" : reason;

		final NameResult name = lookupUserFromPlayerUUID(uuid);
		check(name.getPlayername() != null, "user unknown");
		final NameResult senderName = lookupUserFromPlayerUUID(warner);
		check(senderName.getPlayername() != null, "reporter unknown");

		final IPlayer player = getPlayer(uuid);
		final ISender sender = getSenderOrConsole(warner);
		// The chat notice appends the reason after the configured warning text.
		core.getWarningManager()
			.warnUser(core.getKeyManager().getServerId(), new Date(), endTime,
				name.getGuildMemberId(), name.getPlayerUuid(), name.getPlayername(),
				senderName.getGuildMemberId(), senderName.getPlayerUuid(), senderName.getPlayername(),
				category.getId(), wasChildInvolved, description).join();
		core.getEventFactory().warn(player, uuid, sender);

		// Only an online player receives the notice.
		if (player != null) {
			// For example, reason "spam" adds a line "For: spam" under the configured warning text.
			String message = core.getMessages().getMessageOnWarning() + "\nFor: " + description;
			player.sendMessage(message);
		}
	}

	/**
	 * Kicks a  player
	 *
	 * @param uuid             UUID of the player to kick; must not be {@code null}
	 * @param kicker           UUID of the kicker, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param category         Kick category (see {@link #CATEGORIES} must not be {@code null})
	 * @param wasChildInvolved Whether a child was involved in the action that was cause for the kick
	 * @param reason           The reason a user is being kicked for, this is shown to the user as well.
	 * @return                 true if the player was kicked successfully
	 */
	public boolean kick(final UUID uuid, final UUID kicker, final String category,
									 final boolean wasChildInvolved, final String reason) {
		return kick(uuid, kicker, toCategory(category), wasChildInvolved, reason);
	}

	/**
	 * Kicks a  player
	 *
	 * @param uuid             UUID of the player to kick; must not be {@code null}
	 * @param kicker           UUID of the kicker, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param category         Kick category; must not be {@code null}
	 * @param wasChildInvolved Whether a child was involved in the action that was cause for the kick
	 * @param reason           The reason a user is being kicked for, this is shown to the user as well.
	 * @return                 true if the player was kicked successfully
	 */
	public boolean kick(final UUID uuid, final UUID kicker, final Category category,
									 final boolean wasChildInvolved, final String reason) {
		if (core == null) {
			return false;
		}

		check(uuid != null, "uuid must not be null");
		check(kicker != null, "kicker must not be null");
		check(category != null, "category must not be null");
		check(reason != null, "reason must not be null");

		// Kicking needs an online player. Offline targets return false before any name lookup,
		// logging or integration call.
		final IPlayer player = getPlayer(uuid);
		if (player == null) {
			return false;
		}

		final NameResult name = lookupUserFromPlayerUUID(uuid);
		check(name.getPlayername() != null, "user unknown");
		final NameResult senderName = lookupUserFromPlayerUUID(kicker);
		check(senderName.getPlayername() != null, "kicker unknown");

		final ISender sender = getSenderOrConsole(kicker);
		// Order: event, kick, cache eviction, report log, then integrations.
		core.getEventFactory().kick(player, uuid, sender);

		player.kick(Format.formatKickMessage(reason, senderName.getPlayername()));
		core.getProfileService().evict(JavaUserIdentity.of(name.getPlayerUuid(), name.getPlayername()));

		// Stored, then logged under the fixed type "Kick", then passed to integrations. Blocks
		// until all three are done.
		core.getKickManager()
			.kickUser(core.getKeyManager().getServerId(),
				null,
				new Date(),
				name.getGuildMemberId(),
				name.getPlayerUuid(),
				name.getPlayername(),
				senderName.getGuildMemberId(),
				senderName.getPlayerUuid(),
				senderName.getPlayername(),
				category,
				wasChildInvolved,
				reason
			)
			.join();

		return true;
	}

	/**
	 * Mutes a player
	 *
	 * @param uuid             UUID of the player to mute; must not be {@code null}
	 * @param muter            UUID of the muting player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param endTime          End of the mute; may be {@code null}
	 * @param category         Reporting category (see {@link #CATEGORIES}; must not be {@code null})
	 * @param wasChildInvolved Should be "true" if a child was involved in the action that was cause for the mute
	 * @param reason           Reason for the mute; must not be {@code null}
	 */
	public void mute(final UUID uuid, final UUID muter, @Nullable final Date endTime, final String category,
									 final boolean wasChildInvolved, final String reason) {
		mute(uuid, muter, endTime, toCategory(category), wasChildInvolved, reason);
	}

	/**
	 * Mutes a player
	 *
	 * There is no check for an existing mute. Mute events reach every linked account, but the mute
	 * message goes only to the given player, and only if online.
	 *
	 * @param uuid             UUID of the player to mute; must not be {@code null}
	 * @param muter            UUID of the muting player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param endTime          End of the mute; may be {@code null}
	 * @param category         Reporting category; must not be {@code null}
	 * @param wasChildInvolved Should be "true" if a child was involved in the action that was cause for the mute
	 * @param reason           Reason for the mute; may be {@code null}
	 */
	public void mute(final UUID uuid, final UUID muter, @Nullable final Date endTime, final Category category,
									 final boolean wasChildInvolved, @Nullable final String reason) {
		if (core == null) {
			return;
		}

		check(uuid != null, "uuid must not be null");
		check(muter != null, "muter must not be null");
		check(category != null, "category must not be null");
		final String description = reason == null ? "" : reason;

		NameResult name = lookupUserFromPlayerUUID(uuid);
		check(name.getPlayername() != null, "user unknown");
		NameResult senderName = lookupUserFromPlayerUUID(muter);
		check(senderName.getPlayername() != null, "muter unknown");


		final IPlayer player = getPlayer(uuid);
		final ISender sender = getSenderOrConsole(muter);
		core.getMuteManager()
			.addMuteEntry(
				core.getKeyManager().getServerId(),
				new Date(),
				endTime,
				name.getGuildMemberId(),
				name.getPlayerUuid(),
				name.getPlayername(),
				senderName.getGuildMemberId(),
				senderName.getPlayerUuid(),
				senderName.getPlayername(),
				category.getId(),
				wasChildInvolved,
				description
			).join();
		// With a guild link, mute events go to every linked account. Only the target UUID gets the
		// chat notice.
		if (name.getGuildMemberId() == null) {
			core.getEventFactory().mute(player, uuid, sender, true);
		} else {
			core.getPlayerStorage().getUUIDForGuildMemberId(name.getGuildMemberId())
				.join().forEach(playerEntry -> {
					final IPlayer p = getPlayer(playerEntry.getPlayerUuid());
					core.getEventFactory().mute(p, playerEntry.getPlayerUuid(), sender, true);
				});
		}

		if (player != null) {
			String message = core.getMessages().getMessageOnMute() + "\nFor: " + description;
			player.sendMessage(message);
		}
	}

	/**
	 * Unmutes a player
	 *
	 * @param uuid            UUID of the player to unmute; must not be {@code null}
	 * @param unmuter         UUID of the unmuting player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @return                Returns "true" if the unmuting was successful. Returns false if the user was not muted.
	 */
	public boolean unmute(final UUID uuid, final UUID unmuter) {
		return unmute(uuid, unmuter, null);
	}

	/**
	 * Unmutes a player
	 *
	 * @param uuid            UUID of the player to unmute; must not be {@code null}
	 * @param unmuter         UUID of the unmuting player, use an all-zero UUID for CONSOLE; must not be {@code null}
	 * @param reason          The reason for the unmute; may be {@code null}
	 * @return                Returns "true" if the unmuting was successful. Returns false if the user was not muted.
	 */
	public boolean unmute(final UUID uuid, final UUID unmuter, @Nullable final String reason) {
		if (core == null) {
			return false;
		}

		check(uuid != null, "uuid must not be null");
		check(unmuter != null, "unmuter must not be null");

		final UserIdentity identity = JavaUserIdentity.of(uuid, "");
		Optional<String> guildMemberId = core.getPlayerStorage()
			.get(identity).join().flatMap(PlayerEntry::getGuildMemberId);

		// Returns false when neither the UUID nor the linked guild member id is muted. Names are
		// then never resolved.
		if (!core.getMuteManager().isUserMuted(identity).join()
			&& !guildMemberId.map(un -> core.getMuteManager().isUserMuted(un).join()).orElse(false)) {
			return false;
		}

		NameResult name = lookupUserFromPlayerUUID(uuid);
		check(name.getPlayername() != null, "user unknown");
		NameResult senderName = lookupUserFromPlayerUUID(unmuter);
		check(senderName.getPlayername() != null, "unmuter unknown");

		final IPlayer player = getPlayer(uuid);
		final ISender sender = getSenderOrConsole(unmuter);
		core.getMuteManager()
			.unmuteUser(
				core.getKeyManager().getServerId(),
				new Date(),
				name.getGuildMemberId(),
				name.getPlayerUuid(),
				name.getPlayername(),
				senderName.getGuildMemberId(),
				senderName.getPlayerUuid(),
				senderName.getPlayername(),
				reason
			).join();
		// Unmute events reach every account linked to the same guild member id, online or not.
		if (guildMemberId.isEmpty()) {
			core.getEventFactory().mute(player, uuid, sender, false);
		} else {
			core.getPlayerStorage().getUUIDForGuildMemberId(guildMemberId.get())
				.join().forEach(playerEntry -> {
					final IPlayer p = getPlayer(playerEntry.getPlayerUuid());
					core.getEventFactory().mute(p, playerEntry.getPlayerUuid(), sender, false);
				});
		}

		if (player != null) {
			String message = core.getMessages().getMessageOnUnmute();
			player.sendMessage(message);
		}
		return true;
	}

	/**
	 * Gets the report logs for a player
	 *
	 * @param playerUuid The UUID for a given player
	 * @return The reports for a given player
	 */
	public CompletableFuture<List<ReportLog>> getReportLogs(final UUID playerUuid) {
		if (core == null) {
			return CompletableFuture.completedFuture(Collections.emptyList());
		}
		// Looked up by UUID only.
		return core.getReportLogManager().getReportLogs(JavaUserIdentity.of(playerUuid, ""));
	}

	/**
	 * Entries are stored lowercased with Locale.ROOT in an unmodifiable list. Callers match them
	 * case-insensitively, and new categories belong here.
	 */
	public static final List<String> CATEGORIES = Collections.unmodifiableList(Stream.of(
		"Botting",
		"Bullying",
		"Doxing",
		"Excessive_Blaming",
		"Exploiting_Mechanics",
		"Extremism",
		"Farming",
		"Griefing_Players",
		"Griefing_Server_or_Staff",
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
		"Punishment_Evasion",
		"Racism",
		"Relentless_Msg",
		"Sabotaging",
		"Scamming",
		"Self-Ban_Request",
		"Self-Harm_Others",
		"Self-Harm_Self",
		"Sexism",
		"Sexual_Misconduct",
		"Smurfing",
		"Spamming",
		"Staff_Impersonation",
		"Staff_Abusing_Power",
		"Stalking",
		"Swatting",
		"Swearing",
		"Trolling",
		"Violent_Threat",
		"Xenophobia"
	).map(e -> e.toLowerCase(Locale.ROOT)).collect(Collectors.toList()));

	// =================================================================================================================
	// Internals
	// =================================================================================================================

	/**
	 * The entries of CATEGORIES are the ids of Category, so the old string categories map onto it.
	 */
	private static Category toCategory(final String category) {
		if (category == null) {
			return null;
		}
		return Category.getFromId(category.toLowerCase(Locale.ROOT))
			.orElseThrow(() -> new IllegalArgumentException("category is not valid; see GSAuthApi.CATEGORIES"));
	}

	private NameResult lookupUserFromPlayerUUID(UUID uuid) {
		// The all-zero UUID stands for the console. Its name and guild member id are both CONSOLE,
		// and storage is not queried.
		if (uuid.getMostSignificantBits() == 0 && uuid.getLeastSignificantBits() == 0)
			return new NameResult("CONSOLE", uuid, "CONSOLE", true);

		UserIdentity identity = JavaUserIdentity.of(uuid, "");
		// For any other UUID, name and guild member id come from the stored entry and are null when it
		// is absent. success is true either way, so callers test the name, not isSuccess.
		Optional<PlayerEntry> playerEntry = core.getPlayerStorage()
			.get(identity).join();
		// An unknown UUID yields a null name, which callers reject as unknown. The guild member id
		// stays null when no link exists.
		String name = playerEntry.map(PlayerEntry::getPlayerName).orElse(null);
		String guildMemberId = playerEntry.flatMap(PlayerEntry::getGuildMemberId).orElse(null);

		return new NameResult(guildMemberId, uuid, name, true);
	}

	private ISender getSenderOrConsole(UUID uuid) {
		// Both the all-zero UUID and a player who is not online resolve to the console as the
		// event sender.
		if (uuid.getMostSignificantBits() == 0 && uuid.getLeastSignificantBits() == 0)
			return server.getConsole();
		// Mapping to ISender widens the Optional so the console can be the fallback.
		return this.server.getPlayer(uuid).<ISender>map(e -> e).orElse(server.getConsole());
	}

	/**
	 * Null when no online player matches; callers must check.
	 */
	private @Nullable IPlayer getPlayer(final UUID uuid) {
		return this.server.getPlayer(uuid).orElse(null);
	}

	/**
	 * Turns a failed precondition into IllegalArgumentException with the given message.
	 */
	private void check(final boolean b, final String message) {
		if (!b) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * A player looked up by name or as a command sender. guildMemberId is null for unlinked players,
	 * playerHostAddress when no address is stored; success is false when the lookup failed.
	 */
	public record LookupResult(String guildMemberId, UUID playerUuid, String playerName, String playerHostAddress, boolean success) {
	}

	/**
	 * Resolved identity of a target or actor. guildMemberId and playername may be null for
	 * unlinked or unknown players.
	 */
	public static class NameResult {
		private final String guildMemberId;
		private final UUID playerUuid;
		private final String playername;
		private final boolean success;

		public NameResult(String guildMemberId, UUID playerUuid, String playername, boolean success) {
			this.guildMemberId = guildMemberId;
			this.playerUuid = playerUuid;
			this.playername = playername;
			this.success = success;
		}

		public String getGuildMemberId() {
			return guildMemberId;
		}

		public UUID getPlayerUuid() {
			return playerUuid;
		}

		public String getPlayername() {
			return playername;
		}

		public boolean isSuccess() {
			return success;
		}
	}

}
