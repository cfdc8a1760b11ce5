/*
 * Handles the temporary account-ban command, which takes a player name, a category and a mandatory
 * duration, in that order. An optional "-c" may follow directly after the duration, and anything
 * after that is joined into the reason. The end time is the current time plus the parsed duration,
 * and api.ban is called with ipBan false, so this command never issues an IP ban or a permanent
 * ban. Tab completion offers player names, then category names, then the duration examples.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.util.Format;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public class GSTempBanCommand extends ICommand
{
	// Services
	private final IPlayerStorage playerStorage;

	// Core
	private final GSAuthApi api;

	protected GSTempBanCommand(GSAuthPlugin core, IPlayerStorage playerStorage, GSAuthApi api)
	{
		super(core);
		this.playerStorage = playerStorage;
		this.api = api;
	}

	@Override
	public String getName()
	{
		return "gstempban";
	}

	@Override
	public List<String> getAliases()
	{
		return List.of("tempban");
	}

	@Override
	public String getPermission()
	{
		return Permission.BAN_TEMPORARY.toString();
	}

	/**
	 * @param sender The sender.
	 * @return True if the sender has permission for ANY part of this command
	 */
	private boolean hasPermission(ISender sender)
	{
		// Holding the permanent ban permission also lets a sender issue temporary bans.
		return sender.hasPermission(getPermission()) || sender.hasPermission(Permission.BAN_PERMANENT.toString());
	}

	@Override
	public void execute(ISender sender, String[] args)
	{
		// Permissions
		if (!hasPermission(sender))
		{
			sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
			return;
		}

		// Sender info
		GSAuthApi.LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);

		// Args - help
		if (args.length < 3)
		{
			// Duration is a required third argument here, unlike the optional "-t" flag of the
			// IP-ban command, so fewer than three arguments prints the usage.
			sender.sendMessage(Component.text("/gstempban <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> <1d1h> [-c] [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
			return;
		}

		// Player lookup
		GSAuthApi.LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
		if (!lookupResult.success()) return;

		// Category
		Optional<Category> categoryOpt = Category.getFromName(args[1]);
		if (categoryOpt.isEmpty())
		{
			sender.sendMessage(withPrefix(core.getLang().getCommandInvalidCategory()));
			return;
		}

		// Duration
		Long dur = CommandUtils.parseDur(sender, args[2]);
		// A null duration ends the command before any ban is attempted.
		if (dur == null) return;
		// The duration is added to the current time in milliseconds, so endTime is never null and
		// api.ban always receives a temporary ban.
		Date endTime = new Date(System.currentTimeMillis() + dur);

		// Parse options
		boolean wasChildInvolved = false;
		int argsIndex = 3;
		// "-c" is recognised only at index 3, right after the duration. Example: "Steve cat 1d -c
		// spam" sets the flag with reason "spam", while "Steve cat 1d spam -c" gives reason "spam
		// -c".
		if (argsIndex < args.length)
		{
			// Was child involved?
			if (args[argsIndex].equalsIgnoreCase("-c"))
			{
				wasChildInvolved = true;
				argsIndex++;
			}
		}

		// Reason
		String reason = null;
		if (argsIndex < args.length)
		{
			reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));
		}

		// Ban
		boolean success = api.ban(lookupResult.playerUuid(), senderLookupResult.playerUuid(), endTime, false, categoryOpt.get(), wasChildInvolved, reason);

		// Done
		if (success)
		{
			sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowTempBanned()
				.replace("{player}", lookupResult.playerName())
				.replace("{until}", Format.formatDate(endTime, null))
			));
		}
		else
		{
			// A false result from api.ban is reported as the target already being banned.
			sender.sendMessage(withPrefix(core.getLang().getCommandPlayerAlreadyBanned()
				.replace("{player}", lookupResult.playerName())
			));
		}
	}

	@Override
	public List<String> complete(ISender sender, String[] args)
	{
		if (!hasPermission(sender)) return List.of();
		return switch (args.length)
		{
			case 0, 1 -> playerStorage.getAllPlayerNames().join().stream()
				.filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
			case 2 -> Category.getNames().stream()
				.filter(e -> e.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
			// The third argument is the duration, so its suggestions are fixed examples and are
			// not filtered by what has been typed.
			case 3 -> CommandUtils.DURATION_EXAMPLES;
			default -> new ArrayList<>();
		};
	}
}
