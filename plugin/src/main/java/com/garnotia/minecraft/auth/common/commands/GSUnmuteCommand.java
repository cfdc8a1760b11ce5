/*
 * Handles the unmute command. After a permission check, it resolves the sender and the named
 * target through player storage, joins any remaining words into a reason and asks the api to lift
 * the target's mute. The api's boolean result picks which language message is sent back, with
 * {player} filled in. Tab completion offers stored player names for the first argument, and only
 * to senders holding the unmute permission.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.api.GSAuthApi.LookupResult;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Lifts a mute. Arguments are <player> [reason].
 */
public class GSUnmuteCommand extends ICommand {

    private final IPlayerStorage playerStorage;
    private final IProfileService profileService;
    private final GSAuthApi api;

    public GSUnmuteCommand(GSAuthPlugin core, IPlayerStorage playerStorage, IProfileService profileService, GSAuthApi api) {
        super(core);
        this.playerStorage = playerStorage;
        this.profileService = profileService;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gsunmute";
    }

    @Override
    public List<String> getAliases() {
        return List.of("unmute");
    }

    @Override
    public String getPermission() {
        return Permission.UNMUTE.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        // The permission is checked here as well as in complete, so nothing is looked up for a
        // sender without it.
        if (!sender.hasPermission(getPermission())) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }
        // The sender is resolved before the argument count is checked, and its uuid is passed to
        // unmute as the acting player.
        LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);
        if (args.length < 1) {
            // The usage line marks the name as required with angle brackets and the reason as
            // optional with square brackets, using the language snippets for both words.
            sender.sendMessage(Component.text("/gsunmute <" + core.getLang().getSnipPlayername() + "> [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
            return;
        }
        LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        // A failed target lookup ends the command without any message from this method.
        if (!lookupResult.success()) return;
        // Every word after the name forms the reason. It stays null when only a name is given.
        String reason = null;
        if (args.length > 1) {
            // For example, "Steve appeal accepted" gives args of length 3, and copying from index
            // 1 yields the reason "appeal accepted".
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }
        // A false result is reported as the player not being muted.
        var success = api.unmute(lookupResult.playerUuid(), senderLookupResult.playerUuid(), reason);
        if (success) {
            // The name shown comes from the lookup result rather than from the typed argument.
            sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowUnmuted().replace("{player}", lookupResult.playerName())));
        } else {
            sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNotMuted().replace("{player}", lookupResult.playerName())));
        }
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) return List.of();
        return switch (args.length) {
            // join() blocks until storage returns all names. Only the first argument is completed,
            // matched case-insensitively under Locale.ROOT.
            case 0, 1 -> playerStorage.getAllPlayerNames()
                    .join()
                    .stream()
                    .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
            default -> List.of();
        };
    }
}
