/*
 * Handles the IP-ban command. It first requires either the permanent or the temporary IP-ban
 * permission, and requires IP-based punishments to be enabled in the config. It then resolves the
 * target by name and the category from the second argument, and reads leading dash options: "-c"
 * marks child involvement and "-t <duration>" makes the ban temporary. The first argument without
 * a dash ends option parsing, and that argument plus the rest are joined as the reason before
 * api.ban is called. If the target has no known host address, the command falls back to an account
 * ban and adjusts its messages to match.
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

public class GSBanIpCommand extends ICommand
{
	// Services
	private final IPlayerStorage playerStorage;

	// Core
	private final GSAuthApi api;

	protected GSBanIpCommand(GSAuthPlugin core, IPlayerStorage playerStorage, GSAuthApi api)
	{
		super(core);
		this.playerStorage = playerStorage;
		this.api = api;
	}

	@Override
	public String getName()
	{
		return "gsbanip";
	}

	@Override
	public List<String> getAliases()
	{
		return List.of("banip", "ipban", "gsipban");
	}

	@Override
	public String getPermission()
	{
		// Only the permanent IP-ban permission is reported here; the temporary one is accepted
		// only through hasAnyPermission.
		return Permission.BANIP_PERMANENT.toString();
	}

	/**
	 * @param sender The sender.
	 * @return True if the sender has permission for ANY part of this command
	 */
	private boolean hasAnyPermission(ISender sender)
	{
		return sender.hasPermission(getPermission()) || sender.hasPermission(Permission.BANIP_TEMPORARY.toString());
	}

	@Override
	public void execute(ISender sender, String[] args)
	{
		// Permissions
		if (!hasAnyPermission(sender))
		{
			sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
			return;
		}

		// IPs disabled in the config
		if (!core.getConfig().isIpBasedPunishments())
		{
			// This check runs before any argument handling, so while IP punishments are off not
			// even the usage line is shown.
			sender.sendMessage(withPrefix(core.getLang().getCommandIpPunishmentsDisabled()));
			return;
		}

		// Sender info
		GSAuthApi.LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);

		// Args - help
		if (args.length < 2)
		{
			// Player name and category are both mandatory, so fewer than two arguments prints the
			// usage, built from localized snippets.
			sender.sendMessage(Component.text("/gsbanip <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
			return;
		}

		// Player lookup
		GSAuthApi.LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
		// A failed target lookup ends the command here without any further message from this
		// method.
		if (!lookupResult.success()) return;

		// Category
		Optional<Category> categoryOpt = Category.getFromName(args[1]);
		if (categoryOpt.isEmpty())
		{
			sender.sendMessage(withPrefix(core.getLang().getCommandInvalidCategory()));
			return;
		}

		// Parse options
		boolean wasChildInvolved = false;
		Date endTime = null;
		int argsIndex;
		// argsIndex is left on the first argument without a leading dash, so the reason starts
		// there; if every remaining argument is an option, it ends at args.length and the reason
		// stays null.
		for (argsIndex = 2; argsIndex < args.length; argsIndex++)
		{
			// No longer any options
			if (!args[argsIndex].startsWith("-")) break;

			// Was child involved?
			if (args[argsIndex].equalsIgnoreCase("-c"))
			{
				wasChildInvolved = true;
			}

			// Time-based ban
			else if (args[argsIndex].equalsIgnoreCase("-t"))
			{
				// Check for next arg
				argsIndex++;
				// A trailing "-t" has no duration after it, so the usage is shown instead of
				// reading past the array.
				if (argsIndex >= args.length)
				{
					sender.sendMessage(Component.text("/gsbanip <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
					return;
				}

				// Parse duration and add to the current time to get end time
				Long dur = CommandUtils.parseDur(sender, args[argsIndex]);
				if (dur == null) return;
				// The parsed duration is added to the current time in milliseconds; if "-t"
				// appears twice, the last one sets the end time, and dash arguments other than -c
				// and -t are skipped without effect.
				endTime = new Date(System.currentTimeMillis() + dur);
			}
		}

		// If the ban is permanent, ensure they have permission to ipban permanently
		if (endTime == null && !sender.hasPermission(getPermission()))
		{
			// With no end time the ban is permanent, which needs the permanent permission; a
			// sender holding only the temporary one must pass "-t".
			sender.sendMessage(withPrefix(core.getLang().getCommandPermIpBanNoPermission()));
			return;
		}

		// Reason
		String reason = null;
		if (argsIndex < args.length)
		{
			// Example: args "Steve cat -c used x-ray" leave argsIndex at 3, so the reason is "used
			// x-ray".
			reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));
		}

		// IP bans require that we have an IP address, which is not always known; fall back to a normal ban.
		boolean ipBan = true;
		// When no address is known, the sender is warned first and the ban still goes ahead, but
		// with ipBan false.
		if (lookupResult.playerHostAddress() == null)
		{
			ipBan = false;
			sender.sendMessage(withPrefix(core.getLang().getCommandIpBanNoAddress()
				.replace("{player}", lookupResult.playerName())
			));
		}

		// Ban
		boolean success = api.ban(lookupResult.playerUuid(), senderLookupResult.playerUuid(), endTime, ipBan, categoryOpt.get(), wasChildInvolved, reason);

		// Done
		if (ipBan)
		{
			// A false result from api.ban is reported as the target already being IP-banned, or,
			// in the else branch, already banned.
			if (success)
			{
				if (endTime == null)
				{
					sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowIpBanned()
						.replace("{player}", lookupResult.playerName())
					));
				}
				else
				{
					sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowIpTempBanned()
						.replace("{player}", lookupResult.playerName())
						.replace("{until}", Format.formatDate(endTime, null))
					));
				}
			}
			else
			{
				sender.sendMessage(withPrefix(core.getLang().getCommandPlayerAlreadyIpBanned()
					.replace("{player}", lookupResult.playerName())
				));
			}
		}
		else
		{
			if (success)
			{
				if (endTime == null)
				{
					sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowBanned()
						.replace("{player}", lookupResult.playerName())
					));
				}
				else
				{
					sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowTempBanned()
						.replace("{player}", lookupResult.playerName())
						.replace("{until}", Format.formatDate(endTime, null))
					));
				}
			}
			else
			{
				sender.sendMessage(withPrefix(core.getLang().getCommandPlayerAlreadyBanned()
					.replace("{player}", lookupResult.playerName())
				));
			}
		}
	}

	@Override
	public List<String> complete(ISender sender, String[] args)
	{
		if (!hasAnyPermission(sender)) return List.of();
		return switch (args.length)
		{
			// Calling join waits for the stored player names; with one argument they are filtered
			// by a case-insensitive prefix, and with none every name is offered.
			case 0, 1 -> playerStorage.getAllPlayerNames().join().stream()
				.filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
			case 2 -> Category.getNames().stream()
				.filter(e -> e.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
			default -> new ArrayList<>();
		};
	}
}
