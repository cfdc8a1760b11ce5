/*
 * Handles the IP unban command: after the permission check it resolves the sender and the named
 * player, stops early when that player has no stored host address, and otherwise passes both
 * UUIDs, the address and an optional reason to the API's unbanIp call. The returned UnbanResult
 * picks the reply, with separate messages for success, not IP banned, banned by name only, and an
 * internal error. Tab completion offers player names for the first argument.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.api.GSAuthApi.LookupResult;
import com.garnotia.minecraft.auth.common.api.UnbanResult;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class GSUnbanIpCommand extends ICommand {

    private final IPlayerStorage playerStorage;
    private final GSAuthApi api;

    public GSUnbanIpCommand(GSAuthPlugin core, IPlayerStorage playerStorage, GSAuthApi api) {
        super(core);
        this.playerStorage = playerStorage;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gsunbanip";
    }

    @Override
    public List<String> getAliases() {
        return List.of("unbanip");
    }

    @Override
    public String getPermission() {
        return Permission.UNBANIP.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }
        // The sender's UUID from this lookup goes to the API as the one lifting the IP ban.
        LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);
        if (args.length < 1) {
            sender.sendMessage(Component.text("/gsunbanip <" + core.getLang().getSnipPlayername() + "> [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
            return;
        }
        LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        // An unsuccessful lookup ends the command with no further message from this method.
        if (!lookupResult.success()) return;
        // Without a host address there is no IP to lift a ban from, so the not-IP-banned message
        // is sent and the API is never called.
        if (lookupResult.playerHostAddress() == null) {
            sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNotIpBanned().replace("{player}", lookupResult.playerName())));
            return;
        }
        String reason = null;
        if (args.length > 1) {
            // Words after the player name form the reason: "/gsunbanip Steve shared network" gives
            // "shared network", and with the name alone it stays null.
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }
        UnbanResult unbanResult = api.unbanIp(lookupResult.playerUuid(), senderLookupResult.playerUuid(), lookupResult.playerHostAddress(), reason);
        // Each handled result maps to its own language message with {player} filled in; any other
        // UnbanResult value reaches default and throws IllegalStateException.
        var message = switch (unbanResult) {
            case ERROR -> withPrefix(core.getLang().getCommandInternalError());
            case SUCCESS -> withPrefix(core.getLang().getCommandPlayerNowIpUnbanned().replace("{player}", lookupResult.playerName()));
            case FAILED_BANNED -> withPrefix(core.getLang().getCommandPlayerNotIpBannedButBanned().replace("{player}", lookupResult.playerName()));
            case FAILED_NOT_BANNED -> withPrefix(core.getLang().getCommandPlayerNotIpBanned().replace("{player}", lookupResult.playerName()));
            default -> throw new IllegalStateException("Invalid unban result " + unbanResult.name());
        };
        sender.sendMessage(message);
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) return List.of();
        return switch (args.length) {
            // Player names whose lowercase form starts with the typed text are offered, sorted
            // without regard to case; join waits for storage on the calling thread, and later
            // arguments get nothing.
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
