/*
 * Handles the warn command: after the permission check it resolves the sender and the target
 * player and reads a category. It then scans dash options, where -c marks child involvement and -t
 * gives an end time from now, up to the first plain word, which starts the reason. A warning
 * without -t needs no extra permission; endTime simply stays null. The values go to the API's warn
 * call, and the reply names the player but not the end time. Tab completion offers player names,
 * then category names.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public class GSWarnCommand extends ICommand {
    private final IPlayerStorage playerStorage;
    private final IProfileService profileService;
    private final GSAuthApi api;

    public GSWarnCommand(GSAuthPlugin core, IPlayerStorage playerStorage, IProfileService profileService, GSAuthApi api) {
        super(core);
        this.playerStorage = playerStorage;
        this.profileService = profileService;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gswarn";
    }

    @Override
    public List<String> getAliases() {
        return List.of("warn");
    }

    @Override
    public String getPermission() {
        return Permission.WARN.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }

        // The sender's UUID from this lookup goes to the API as the one issuing the warning.
        GSAuthApi.LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);

        if (args.length < 2) {
            sender.sendMessage(Component
                    .text("/gswarn <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] [" + core.getLang().getSnipReason() + "]")
                    .color(NamedTextColor.RED));
            return;
        }

        GSAuthApi.LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        // An unsuccessful lookup ends the command with no further message from this method.
        if (!lookupResult.success()) {
            return;
        }

        // An unknown category name ends the command with the invalid-category message before any
        // option is read.
        Optional<Category> categoryOpt = Category.getFromName(args[1]);
        if (categoryOpt.isEmpty()) {
            sender.sendMessage(withPrefix(core.getLang().getCommandInvalidCategory()));
            return;
        }

        boolean wasChildInvolved = false;

        Date endTime = null;

        int argsIndex = 2;
        // argsIndex lives outside the loop so that afterwards it points at the first reason word,
        // or equals args.length when there is none. For "Steve spam -t 1d -c rude" it ends at 5
        // and the reason is "rude". A dash word other than -c or -t is skipped, and a later -t
        // replaces an earlier end time.
        for (;argsIndex < args.length; argsIndex++) {
            if (!args[argsIndex].startsWith("-")) {
                break;
            }

            if (args[argsIndex].equalsIgnoreCase("-c")) {
                wasChildInvolved = true;
                continue;
            }

            if (args[argsIndex].equalsIgnoreCase("-t")) {
                argsIndex += 1;
                // A -t given as the last argument leaves no duration to read, so the usage line is
                // shown and no warning is issued.
                if (argsIndex >= args.length) {
                    sender.sendMessage(Component
                            .text("/gswarn <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] <" + core.getLang().getSnipReason() + ">")
                            .color(NamedTextColor.RED));
                    return;
                }
                Long dur = CommandUtils.parseDur(sender, args[argsIndex]);
                // A null from parseDur ends the command before any warning is made.
                if (dur == null) {
                    return;
                }
                // The duration is added to the current millisecond clock, so endTime is an
                // absolute moment rather than a length.
                endTime = new Date(System.currentTimeMillis() + dur);
            }
        }

        String reason = null;
        if (argsIndex < args.length) {
            // Remaining words are joined with single spaces; with none left the reason stays null.
            reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));
        }

        api.warn(
                lookupResult.playerUuid(),
                senderLookupResult.playerUuid(),
                endTime,
                categoryOpt.get(),
                wasChildInvolved,
                reason
        );

        sender.sendMessage(
                withPrefix(
                        core.getLang().getCommandPlayerNowWarned().
                                replace("{player}", lookupResult.playerName())
                ));
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            return List.of();
        }

        switch (args.length) {
            case 0, 1 -> {
                // With zero or one argument, stored player names whose lowercase form starts with
                // the typed text are offered, sorted without regard to case; join waits for
                // storage on the calling thread.
                return playerStorage.getAllPlayerNames().join().stream()
                        .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            case 2 -> {
                // The second argument completes against category names the same way.
                return Category.getNames().stream()
                        .filter(e -> e.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
        }
        // Any other argument count gets an empty, modifiable list.
        return new ArrayList<>();
    }
}
