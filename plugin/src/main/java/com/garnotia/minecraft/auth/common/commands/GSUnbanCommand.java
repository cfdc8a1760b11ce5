/*
 * Handles the unban command: after the permission check it resolves the sender and the named
 * player, joins any further words into a reason, and passes both UUIDs and the reason to the API's
 * unban call. The returned UnbanResult picks the reply, with separate messages for success, a
 * player who is not banned, a player banned only by IP, and an internal error. Tab completion
 * offers player names for the first argument only.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.api.GSAuthApi.LookupResult;
import com.garnotia.minecraft.auth.common.api.UnbanResult;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class GSUnbanCommand extends ICommand {

    private final IPlayerStorage playerStorage;
    private final IProfileService profileService;
    private final GSAuthApi api;

    public GSUnbanCommand(GSAuthPlugin core, IPlayerStorage playerStorage, IProfileService profileService, GSAuthApi api) {
        super(core);
        this.playerStorage = playerStorage;
        this.profileService = profileService;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gsunban";
    }

    @Override
    public List<String> getAliases() {
        return List.of("unban");
    }

    @Override
    public String getPermission() {
        return Permission.UNBAN.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }
        // The sender's UUID from this lookup goes to the API as the one lifting the ban.
        LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);
        if (args.length < 1) {
            sender.sendMessage(Component.text("/gsunban <" + core.getLang().getSnipPlayername() + "> [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
            return;
        }
        LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        // An unsuccessful lookup ends the command with no further message from this method.
        if (!lookupResult.success()) return;
        String reason = null;
        if (args.length > 1) {
            // Everything after the player name is the reason, joined with single spaces: "/gsunban
            // Steve appeal accepted" gives "appeal accepted", and with the name alone the reason
            // stays null.
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }
        UnbanResult unbanResult = api.unban(lookupResult.playerUuid(), senderLookupResult.playerUuid(), reason);
        // Each handled result maps to its own language message with {player} filled in; any other
        // UnbanResult value reaches default and throws IllegalStateException.
        var message = switch (unbanResult) {
            case ERROR -> withPrefix(core.getLang().getCommandInternalError());
            case SUCCESS -> withPrefix(core.getLang().getCommandPlayerNowUnbanned().replace("{player}", lookupResult.playerName()));
            case FAILED_IPBANNED -> withPrefix(core.getLang().getCommandPlayerNotBannedButIpBanned().replace("{player}", lookupResult.playerName()));
            case FAILED_NOT_BANNED -> withPrefix(core.getLang().getCommandPlayerNotBanned().replace("{player}", lookupResult.playerName()));
            default -> throw new IllegalStateException("Invalid unban result " + unbanResult.name());
        };
        sender.sendMessage(message);
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) return List.of();
        return switch (args.length) {
            // Player names whose lowercase form starts with the typed text are offered, sorted
            // without regard to case; join waits for the storage result on the calling thread.
            // From the second argument on nothing is suggested.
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
