/*
 * Handles the temporary mute command. It checks permission, resolves the sender and the target
 * player through the player storage, then parses the category, the duration, an optional child
 * flag and a free-text reason from the arguments. The mute ends at the current time plus the
 * parsed duration, and the sender is told the end time. Tab completion suggests player names,
 * categories and duration examples by argument position.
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

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public class GSTempMuteCommand extends ICommand {

    private final IPlayerStorage playerStorage;
    private final GSAuthApi api;

    protected GSTempMuteCommand(GSAuthPlugin core, IPlayerStorage playerStorage, GSAuthApi api) {
        super(core);
        this.playerStorage = playerStorage;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gstempmute";
    }

    @Override
    public List<String> getAliases() {
        return List.of("tempmute");
    }

    @Override
    public String getPermission() {
        return Permission.MUTE_TEMPORARY.toString();
    }

    /**
     * Holders of the permanent mute permission may also mute temporarily; execute and complete
     * share this check.
     */
    private boolean hasPermission(ISender sender) {
        return sender.hasPermission(getPermission()) || sender.hasPermission(Permission.MUTE_PERMANENT.toString());
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!hasPermission(sender)) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }
        // The sender's UUID is later recorded by the API as the issuer of the mute.
        LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);
        // Player name, category and duration are required; with fewer arguments only the usage
        // line is shown.
        if (args.length < 3) {
            sender.sendMessage(Component.text("/gstempmute <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + ">  <1d1h> [-c] [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
            return;
        }
        LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        if (!lookupResult.success()) return;
        Optional<Category> categoryOpt = Category.getFromName(args[1]);
        if (categoryOpt.isEmpty()) {
            sender.sendMessage(withPrefix(core.getLang().getCommandInvalidCategory()));
            return;
        }
        // A null duration means parsing failed and the command stops.
        Long dur = CommandUtils.parseDur(sender, args[2]);
        if (dur == null) return;
        // For example, a duration of 3600000 milliseconds gives an end time one hour after the
        // current moment.
        Date endTime = new Date(System.currentTimeMillis() + dur);
        boolean wasChildInvolved = false;
        int argsIndex = 3;
        // The child flag counts only directly after the duration, in any letter case.
        if (argsIndex < args.length && args[argsIndex].equalsIgnoreCase("-c")) {
            wasChildInvolved = true;
            argsIndex++;
        }
        String reason = null;
        // Remaining words become the reason joined by single spaces; otherwise reason stays null.
        if (argsIndex < args.length) {
            reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));
        }
        api.mute(lookupResult.playerUuid(), senderLookupResult.playerUuid(),
                endTime,
               categoryOpt.get(),
                wasChildInvolved, reason);
        // The confirmation fills in the player name and the formatted end time.
        sender.sendMessage(withPrefix(
                core.getLang().getCommandPlayerNowTempMuted().replace("{player}", lookupResult.playerName()).replace("{until}", Format.formatDate(endTime, null))));
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!hasPermission(sender)) return List.of();
        // Suggestions follow the argument being typed: player names, then categories, then
        // duration examples, and an empty list beyond the third argument.
        return switch (args.length) {
            // Player names are matched by a case-insensitive prefix in the root locale and sorted
            // ignoring case.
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
            default -> List.of();
        };
    }
}
