/*
 * Handles the mute command: it checks permission, resolves the sender and the target player, and
 * reads a category. It then scans dash options, where -c marks child involvement and -t sets an
 * end time from now, up to the first plain word, which starts the reason. A mute without -t is
 * permanent and needs the permanent-mute permission, so holders of only the temporary-mute
 * permission must give -t. The values go to the API's mute call and the sender gets a permanent or
 * timed confirmation; tab completion offers player names, then category names.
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

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public class GSMuteCommand extends ICommand
{
	// Services
	private final IPlayerStorage playerStorage;

	// Core
	private final GSAuthApi api;

	public GSMuteCommand(GSAuthPlugin core, IPlayerStorage playerStorage, GSAuthApi api)
	{
		super(core);
		this.playerStorage = playerStorage;
		this.api = api;
	}

	@Override
	public String getName()
	{
		return "gsmute";
	}

	@Override
	public List<String> getAliases()
	{
		return List.of("mute");
	}

	@Override
	public String getPermission()
	{
		return Permission.MUTE_PERMANENT.toString();
	}

	/**
	 * @param sender The sender.
	 * @return True if the sender has permission for ANY part of this command
	 */
	private boolean hasAnyPermission(ISender sender)
	{
		// Either permission is enough to start, because which one is needed is only known once -t
		// has been parsed; the permanent check comes after the option loop.
		return sender.hasPermission(getPermission()) || sender.hasPermission(Permission.MUTE_TEMPORARY.toString());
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

		// Sender info
		GSAuthApi.LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);

		// Args - help
		if (args.length < 2)
		{
			sender.sendMessage(Component.text("/gsmute <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
			return;
		}

		// Player lookup
		GSAuthApi.LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
		// An unsuccessful lookup ends the command with no further message from this method.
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
		// Options run from index 2 up to the first argument without a leading dash, and argsIndex
		// stays there so the reason starts at that word. For "Steve spam -c -t 1d too loud" the
		// loop stops at index 5 and the reason is "too loud". A dash word other than -c or -t is
		// passed over and kept out of the reason, and a repeated -t leaves the last end time.
		for (argsIndex = 2; argsIndex < args.length; argsIndex++)
		{
			// No longer any options
			if (!args[argsIndex].startsWith("-")) break;

			// Was child involved?
			if (args[argsIndex].equalsIgnoreCase("-c"))
			{
				wasChildInvolved = true;
			}

			// Time-based mute
			else if (args[argsIndex].equalsIgnoreCase("-t"))
			{
				// Check for next arg
				argsIndex++;
				// A -t given as the last argument has no duration after it, so the usage line is
				// shown and nothing is muted.
				if (argsIndex >= args.length)
				{
					sender.sendMessage(Component.text("/gsmute <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
					return;
				}

				// Parse duration and add to the current time to get end time
				Long dur = CommandUtils.parseDur(sender, args[argsIndex]);
				// A null from parseDur ends the command before any mute is made.
				if (dur == null) return;
				// The duration is added to the current millisecond clock, so endTime is an
				// absolute moment rather than a length.
				endTime = new Date(System.currentTimeMillis() + dur);
			}
		}

		// If the mute is permanent, ensure they have permission to mute permanently
		if (endTime == null && !sender.hasPermission(getPermission()))
		{
			sender.sendMessage(withPrefix(core.getLang().getCommandPermMuteNoPermission()));
			return;
		}

		// Reason
		String reason = null;
		if (argsIndex < args.length)
		{
			// Remaining words are joined with single spaces; with none left the reason stays null.
			reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));
		}

		// Mute
		api.mute(lookupResult.playerUuid(), senderLookupResult.playerUuid(), endTime, categoryOpt.get(), wasChildInvolved, reason);

		// Message
		if (endTime == null)
		{
			sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowMutedPermanently().replace("{player}", lookupResult.playerName())));
		}
		else
		{
			sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowTempMuted()
				.replace("{player}", lookupResult.playerName())
				.replace("{until}", Format.formatDate(endTime, null))
			));
		}
	}

	@Override
	public List<String> complete(ISender sender, String[] args)
	{
		if (!hasAnyPermission(sender)) return List.of();
		return switch (args.length)
		{
			// With zero or one argument, every stored player name whose lowercase form starts with
			// the typed text is offered, sorted without regard to case; join waits for the storage
			// result on the calling thread.
			case 0, 1 -> playerStorage.getAllPlayerNames().join().stream()
				.filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
			// The second argument completes against category names the same way; later arguments
			// get no suggestions.
			case 2 -> Category.getNames().stream()
				.filter(e -> e.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
			default -> List.of();
		};
	}
}
