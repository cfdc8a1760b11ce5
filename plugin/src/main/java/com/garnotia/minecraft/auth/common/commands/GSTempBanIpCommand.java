/*
 * Handles the temporary IP ban command. It checks permission and the IP-punishment setting, then
 * resolves the sender and the target through the player storage. It reads the category, duration,
 * an optional child flag and a free-text reason from the arguments, and asks the API for a ban
 * ending at now plus the duration. When the target has no known host address it falls back to a
 * plain temporary ban and reports which kind was applied. It also offers tab completion for each
 * argument position.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.api.GSAuthApi.LookupResult;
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

public class GSTempBanIpCommand extends ICommand {

    private final IPlayerStorage playerStorage;
    private final GSAuthApi api;

    protected GSTempBanIpCommand(GSAuthPlugin core, IPlayerStorage playerStorage, GSAuthApi api) {
        super(core);
        this.playerStorage = playerStorage;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gstempbanip";
    }

    @Override
    public List<String> getAliases() {
        return List.of("tempbanip", "iptempban", "gsiptempban");
    }

    @Override
    public String getPermission() {
        return Permission.BANIP_TEMPORARY.toString();
    }

    /**
     * Either the temporary or the permanent IP-ban permission is enough, so staff allowed to ban
     * permanently can also ban for a limited time; execute and complete both use this check.
     */
    private boolean hasPermission(ISender sender) {
        return sender.hasPermission(getPermission()) || sender.hasPermission(Permission.BANIP_PERMANENT.toString());
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!hasPermission(sender)) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }
        // The whole command is refused when IP-based punishments are turned off in the config,
        // before any argument is looked at.
        if (!core.getConfig().isIpBasedPunishments()) {
            sender.sendMessage(withPrefix(core.getLang().getCommandIpPunishmentsDisabled()));
            return;
        }
        // The sender is resolved before the argument count is checked, and its UUID is later
        // passed to the API as the issuer of the ban.
        LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);
        // Player name, category and duration are required; fewer than three arguments only shows
        // the usage line.
        if (args.length < 3) {
            sender.sendMessage(Component.text("/gstempbanip <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> <1d1h> [-c] [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
            return;
        }
        // A failed lookup returns without a message from this method.
        LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        if (!lookupResult.success()) return;
        Optional<Category> categoryOpt = Category.getFromName(args[1]);
        if (categoryOpt.isEmpty()) {
            sender.sendMessage(withPrefix(core.getLang().getCommandInvalidCategory()));
            return;
        }
        // A null result means the duration text could not be parsed, and the command stops without
        // banning.
        Long dur = CommandUtils.parseDur(sender, args[2]);
        if (dur == null) return;
        // The parsed duration is added to the current time in milliseconds, so the ban end is
        // absolute, not relative.
        Date endTime = new Date(System.currentTimeMillis() + dur);
        boolean wasChildInvolved = false;
        int argsIndex = 3;
        // The child flag is recognised only directly after the duration, in any letter case; for
        // example "Steve cheat 1d -C spam bot" sets the flag and leaves the reason starting at
        // index 4.
        if (argsIndex < args.length && args[argsIndex].equalsIgnoreCase("-c")) {
            wasChildInvolved = true;
            argsIndex++;
        }
        String reason = null;
        // Every word after the duration and optional flag is joined with single spaces; with none
        // left, reason stays null.
        if (argsIndex < args.length) {
            reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));
        }
        boolean ipBan = true;
        // Without a stored host address no IP can be banned, so the sender is warned and the ban
        // still goes ahead as an account-only ban.
        if (lookupResult.playerHostAddress() == null) {
            ipBan = false;
            sender.sendMessage(withPrefix(
                    core.getLang().getCommandIpBanNoAddress().replace("{player}", lookupResult.playerName())));
        }
        boolean success = api.ban(lookupResult.playerUuid(), senderLookupResult.playerUuid(),
                endTime,
                ipBan,
                categoryOpt.get(),
                wasChildInvolved, reason);
        // The reply depends on both the ban kind and the API result; a false result is reported as
        // the player already being banned, IP-banned or not.
        if (ipBan) {
            if (success) {
                sender.sendMessage(withPrefix(
                        core.getLang().getCommandPlayerNowIpTempBanned().replace("{player}", lookupResult.playerName()).replace("{until}", Format.formatDate(endTime, null))));
            } else {
                sender.sendMessage(withPrefix(
                        core.getLang().getCommandPlayerAlreadyIpBanned().replace("{player}", lookupResult.playerName())));
            }
        } else {
            if (success) {
                sender.sendMessage(withPrefix(
                        core.getLang().getCommandPlayerNowTempBanned().replace("{player}", lookupResult.playerName()).replace("{until}", Format.formatDate(endTime, null))));
            } else {
                sender.sendMessage(withPrefix(
                        core.getLang().getCommandPlayerAlreadyBanned().replace("{player}", lookupResult.playerName())));
            }
        }
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!hasPermission(sender)) return List.of();
        // The argument count picks the suggestion set: player names for the first word, categories
        // for the second, duration examples for the third, and nothing after that.
        return switch (args.length) {
            // Stored names are filtered by a case-insensitive prefix using the root locale, so
            // "st" matches "Steve", and sorted ignoring case.
            case 0, 1 -> playerStorage.getAllPlayerNames()
                    .join()
                    .stream()
                    .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
            case 2 -> Category.getNames().stream()
                    .filter(e -> e.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
            case 3 -> CommandUtils.DURATION_EXAMPLES;
            default -> new ArrayList<>();
        };
    }
}
