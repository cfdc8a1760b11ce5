package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * /gskick kicks a known player with a category, an optional child flag and a reason. The argument
 * layout matches gsban, without -t.
 */
public class GSKickCommand implements ICommand {
    private final IPlayerStorage playerStorage;
    private final IProfileService profileService;
    private final GSAuthApi api;

    public GSKickCommand(IPlayerStorage playerStorage, IProfileService profileService, GSAuthApi api) {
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
        return "gsauth.kick";
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            sender.sendMessage(
                    Component.text("You are not permitted to use this command!").color(NamedTextColor.RED)
            );
            return;
        }
        GSAuthApi.NameResult senderName = CommandUtils.lookupSender(playerStorage, sender);


        // Player, category and one more word are required. Flags alone are rejected later with "No
        // reason provided!".
        if (args.length < 3) {
            sender.sendMessage(
                    Component.text("/gskick <player name> <category> [-c] <reason>").color(NamedTextColor.RED)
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
        int argsIndex = 2;
        // Only -c is recognised. Any other word starting with "-", including -t, is skipped. A
        // following value such as "1d" then becomes the start of the reason.
        while (argsIndex < args.length && args[argsIndex].startsWith("-")) {
            if (args[argsIndex].equalsIgnoreCase("-c")) {
                wasChildInvolved = true;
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

        boolean success = api.kick(name.getPlayerUuid(), senderName.getPlayerUuid(), category, wasChildInvolved, reason);
        // A false result from the API is reported as the player not being online.
        if (success) {
            sender.sendMessage("Player " + name.getPlayername() + " kicked!");
        } else {
            sender.sendMessage(
                    Component.text("Player " + name.getPlayername() + " is not online!").color(NamedTextColor.RED)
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
                return List.of();
            }
        }
    }
}
