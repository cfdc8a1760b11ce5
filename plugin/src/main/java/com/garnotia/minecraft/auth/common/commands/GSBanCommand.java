/*
 * Runs the gsban command and its ban alias. It checks permissions, resolves the sender and the
 * named player through CommandUtils, reads the category, then any leading flags, then takes the
 * remaining words as the reason and passes everything to GSAuthApi.ban. The reply depends on
 * whether the ban succeeded and whether an end time was set. Tab completion offers stored player
 * names for the first argument and category names for the second.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.util.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * /gsban bans a known player with a category, an optional child flag and an optional duration.
 * Without -t the end time stays null and the ban is permanent, which needs BAN_PERMANENT; a timed
 * ban also accepts BAN_TEMPORARY.
 */
public class GSBanCommand extends ICommand {
    /**
     * Source of the name lookups and of the player names offered by tab completion.
     */
    private final IPlayerStorage playerStorage;
    private final IProfileService profileService;
    /**
     * Performs the ban; its boolean result picks the reply.
     */
    private final GSAuthApi api;

    public GSBanCommand(GSAuthPlugin core, IPlayerStorage playerStorage, IProfileService profileService, GSAuthApi api) {
        super(core);
        this.playerStorage = playerStorage;
        this.profileService = profileService;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gsban";
    }

    @Override
    public List<String> getAliases() {
        return List.of("ban");
    }

    @Override
    public String getPermission() {
        // The stronger permission is reported as the command's own; hasAnyPermission also lets
        // holders of BAN_TEMPORARY in.
        return Permission.BAN_PERMANENT.toString();
    }

    private boolean hasAnyPermission(ISender sender) {
        return sender.hasPermission(getPermission()) || sender.hasPermission(Permission.BAN_TEMPORARY.toString());
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!hasAnyPermission(sender)) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }
        // Looked up before the arguments are checked; its UUID is passed to api.ban after the
        // target's UUID.
        GSAuthApi.LookupResult senderName = CommandUtils.lookupSender(playerStorage, sender);


        // Needs at least three tokens: player, category and one more, which is either a flag or
        // the first word of the reason.
        if (args.length < 3) {
            sender.sendMessage(
                    Component.text("/gsban <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] <" + core.getLang().getSnipReason() + ">").color(NamedTextColor.RED)
            );
            return;
        }
        GSAuthApi.LookupResult name = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        // lookupUserFromPlayerName has already told the sender when the name is unknown.
        if (!name.success()) {
            return;
        }
        // The category is given by its localized name.
        Optional<Category> category = Category.getFromName(args[1]);
        if (category.isEmpty()) {
            sender.sendMessage(withPrefix(core.getLang().getCommandInvalidCategory()));
            return;
        }
        boolean wasChildInvolved = false;
        Date endTime = null;
        int argsIndex = 2;
        // Consumes tokens starting with - until the first one that does not. Unknown flags are
        // skipped silently, a repeated -t keeps the last duration, and a reason whose first word
        // begins with - is read as a flag.
        while (argsIndex < args.length && args[argsIndex].startsWith("-")) {
            if (args[argsIndex].equalsIgnoreCase("-c")) {
                wasChildInvolved = true;
            } else if (args[argsIndex].equalsIgnoreCase("-t")) {
                argsIndex += 1;
                // -t must be followed by a duration and at least one reason word. For example,
                // Steve cat -t 1d leaves argsIndex at 3 with 4 tokens, so the usage message is
                // shown.
                if (argsIndex + 1 >= args.length) {
                    sender.sendMessage(
                            Component.text("/gsban <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] <" + core.getLang().getSnipReason() + ">").color(NamedTextColor.RED)
                    );
                    return;
                }
                Long dur = CommandUtils.parseDur(sender, args[argsIndex]);
                if (dur == null) {
                    return;
                }
                // The end is counted from now; for example, 12h puts it 43,200,000 ms after the
                // current time.
                endTime = new Date(System.currentTimeMillis() + dur);
            }
            argsIndex += 1;
        }
        // Only known after the flags: a ban without -t is permanent.
        if (endTime == null && !sender.hasPermission(getPermission())) {
            sender.sendMessage(withPrefix(core.getLang().getCommandPermBanNoPermission()));
            return;
        }
        // Reached when only flags follow the category, as in Steve cat -c.
        if (argsIndex >= args.length) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoReason()));
            return;
        }
        // All remaining tokens, joined by single spaces, form the reason.
        String reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));

        // A false result is reported to the sender as the player being already banned.
        boolean success = api.ban(name.playerUuid(), senderName.playerUuid(), endTime, false, category.get(), wasChildInvolved, reason);
        if (success && endTime == null) {
            sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowBanned().replace("{player}", name.playerName())));
        } else if (success) {
            sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowTempBanned().replace("{player}", name.playerName()).replace("{until}", Format.formatDate(endTime, null))));
        } else {
            sender.sendMessage(withPrefix(core.getLang().getCommandPlayerAlreadyBanned().replace("{player}", name.playerName())));
        }
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!hasAnyPermission(sender)) {
            return List.of();
        }
        // Word 1 is the player name and word 2 the category; later words get no suggestions,
        // including the one after -t.
        switch (args.length) {
            case 0:
            case 1: {
                // Matches the typed prefix ignoring case and sorts case-insensitively; with no
                // arguments, every stored name is offered.
                return playerStorage.getAllPlayerNames().join().stream()
                        .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            case 2: {
                return Category.getNames().stream()
                        .filter(e -> e.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            default: {
                return new ArrayList<>();
            }
        }
    }
}
