package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * /gsban bans a known player with a category, an optional child flag and an optional duration.
 * Without -t the end time stays null and the ban is permanent.
 */
public class GSBanCommand implements ICommand {
    private final IPlayerStorage playerStorage;
    private final IProfileService profileService;
    private final GSAuthApi api;

    public GSBanCommand(IPlayerStorage playerStorage, IProfileService profileService, GSAuthApi api) {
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
        return "gsauth.ban";
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            sender.sendMessage(
                    Component.text("You are not permitted to use this command!").color(NamedTextColor.RED)
            );
            return;
        }
        // Resolved before any argument checks. For the console, its constant UUID is passed as the
        // banning player.
        GSAuthApi.NameResult senderName = CommandUtils.lookupSender(playerStorage, sender);


        // Player, category and one more word are required. Flags alone are rejected later with "No
        // reason provided!".
        if (args.length < 3) {
            sender.sendMessage(
                    Component.text("/gsban <player name> <category> [-c] [-t 1d1h] <reason>").color(NamedTextColor.RED)
            );
            return;
        }
        GSAuthApi.NameResult name = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        if (!name.isSuccess()) {
            return;
        }
        // The category is checked ignoring case, but it is passed on as typed.
        if (!GSAuthApi.CATEGORIES.contains(args[1].toLowerCase(Locale.ROOT))) {
            sender.sendMessage(
                    Component.text("Invalid category!").color(NamedTextColor.RED)
            );
            return;
        }
        String category = args[1];
        boolean wasChildInvolved = false;
        Date endTime = null;
        int argsIndex = 2;
        // Flags must come right after the category. The first word not starting with "-" starts
        // the reason. Unknown flags are skipped without a message.
        while (argsIndex < args.length && args[argsIndex].startsWith("-")) {
            if (args[argsIndex].equalsIgnoreCase("-c")) {
                wasChildInvolved = true;
            } else if (args[argsIndex].equalsIgnoreCase("-t")) {
                argsIndex += 1;
                // After -t there must be a duration and at least one reason word, so a trailing
                // "-t 1d" is rejected.
                if (argsIndex + 1 >= args.length) {
                    sender.sendMessage(
                            Component.text("/gsban <player name> <category> [-c] [-t 1d1h] <reason>").color(NamedTextColor.RED)
                    );
                    return;
                }
                Long dur = CommandUtils.parseDur(sender, args[argsIndex]);
                if (dur == null) {
                    return;
                }
                // The end is counted from when the command runs. If -t is given twice, the last
                // one wins.
                endTime = new Date(System.currentTimeMillis() + dur);
            }
            argsIndex += 1;
        }
        if (argsIndex >= args.length) {
            sender.sendMessage(
                    Component.text("No reason provided!").color(NamedTextColor.RED)
            );
            return;
        }
        String reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));

        boolean success = api.ban(name.getPlayerUuid(), senderName.getPlayerUuid(), endTime, category, wasChildInvolved, reason);
        // A false result from the API is reported as the player already being banned.
        if (success) {
            sender.sendMessage("Player " + name.getPlayername() + " is now banned!");
        } else {
            sender.sendMessage(
                    Component.text("Player " + name.getPlayername() + " is already banned!").color(NamedTextColor.RED)
            );
        }
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return List.of();
        }
        switch (args.length) {
            case 0:
            case 1: {
                return playerStorage.getAllPlayerNames().join().stream()
                        .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            case 2: {
                return GSAuthApi.CATEGORIES.stream()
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
