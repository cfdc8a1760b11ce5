/*
 * Kicks a stored player after checking the KICK permission: the target name is resolved through
 * CommandUtils, the category through Category.getFromName, leading dash words are read as flags,
 * and the remaining words become the reason passed to GSAuthApi.kick. The sender is also looked
 * up, so that its UUID can be recorded as the acting player. Each failed step returns before the
 * API is called. Tab completion offers stored player names for the first argument and category
 * names for the second.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * /gskick kicks a known player with a category, an optional child flag and a reason. The argument
 * layout matches gsban, without -t.
 */
public class GSKickCommand extends ICommand {
    private final IPlayerStorage playerStorage;
    private final IProfileService profileService;
    private final GSAuthApi api;

    public GSKickCommand(GSAuthPlugin core, IPlayerStorage playerStorage, IProfileService profileService, GSAuthApi api) {
        super(core);
        this.playerStorage = playerStorage;
        this.profileService = profileService;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gskick";
    }

    @Override
    public List<String> getAliases() {
        return List.of("kick");
    }

    @Override
    public String getPermission() {
        return Permission.KICK.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        // Checked first, so a sender without permission triggers no storage lookups.
        if (!sender.hasPermission(getPermission())) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }
        // This result is never checked for success; only its playerUuid is used, as the acting
        // player in the kick call. It runs even when the usage message is sent next.
        GSAuthApi.LookupResult senderName = CommandUtils.lookupSender(playerStorage, sender);


        // Player, category and one more word are required. Flags alone are rejected later with "No
        // reason provided!".
        if (args.length < 3) {
            sender.sendMessage(
                    Component.text("/gskick <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] <" + core.getLang().getSnipReason() + ">").color(NamedTextColor.RED)
            );
            return;
        }
        GSAuthApi.LookupResult name = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        // A failed target lookup ends the command without any message from this method.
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
        int argsIndex = 2;
        // Only -c is recognised. Any other word starting with "-", including -t, is skipped. A
        // following value such as "1d" then becomes the start of the reason.
        while (argsIndex < args.length && args[argsIndex].startsWith("-")) {
            if (args[argsIndex].equalsIgnoreCase("-c")) {
                wasChildInvolved = true;
            }
            argsIndex += 1;
        }
        // All remaining words were flags, e.g. "Steve spam -c" leaves argsIndex at 3, which equals
        // args.length.
        if (argsIndex >= args.length) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoReason()));
            return;
        }
        // Remaining words are joined with single spaces, so "Steve spam -c griefing at spawn"
        // gives the reason "griefing at spawn".
        String reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));

        boolean success = api.kick(name.playerUuid(), senderName.playerUuid(), category.get(), wasChildInvolved, reason);
        // A false result from the API is reported as the player not being online.
        if (success) {
            sender.sendMessage(withPrefix(core.getLang().getCommandKicked().replace("{player}", name.playerName())));
        } else {
            sender.sendMessage(withPrefix(core.getLang().getCommandNotOnline().replace("{player}", name.playerName())));
        }
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return List.of();
        }
        // With no arguments yet, every stored name is offered unfiltered.
        switch (args.length) {
            case 0:
            case 1: {
                // join() blocks until storage returns all names; matching is a case-insensitive
                // prefix test under Locale.ROOT.
                return playerStorage.getAllPlayerNames().join().stream()
                        .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            case 2: {
                // Category names are matched the same way, so "SP" matches a category named
                // "spam".
                return Category.getNames().stream()
                        .filter(e -> e.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            // Flags and the reason get no suggestions.
            default: {
                return List.of();
            }
        }
    }
}
