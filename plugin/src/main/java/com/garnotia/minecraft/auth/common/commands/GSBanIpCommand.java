/*
 * Handles the IP ban command. It checks permissions and whether IP-based punishments are enabled,
 * resolves the target player and the category, and parses the -c and -t flags. It then hands
 * everything to the API ban call and reports the outcome. If no host address is stored for the
 * target, it falls back to a plain ban and tells the sender. Tab completion suggests stored player
 * names for the first argument and loaded localized category names for the second.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.util.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Bans a player by category. When a host address is known, the player's IP is banned as well.
 *
 * Bans a player, by IP address when one is known, under a category, with optional child flag,
 * duration and reason. A permanent ban needs BANIP_PERMANENT; a timed one also accepts
 * BANIP_TEMPORARY.
 */
public class GSBanIpCommand extends ICommand {

    // Services
    private final IPlayerStorage playerStorage;
    // Core
    private final GSAuthApi api;


    protected GSBanIpCommand(GSAuthPlugin core, IPlayerStorage playerStorage, GSAuthApi api) {
        super(core);
        this.playerStorage = playerStorage;
        this.api = api;
    }

    @Override
    public String getName() {
        return "gsbanip";
    }

    @Override
    public List<String> getAliases() {
        return List.of("banip", "ipban", "gsipban");
    }

    @Override
    public String getPermission() {
        // The permanent-ban permission doubles as the command's base permission; hasAnyPermission
        // widens access to the temporary one.
        return Permission.BANIP_PERMANENT.toString();
    }

    /**
     * Either permission opens the command. Permanent bans are checked separately after the
     * arguments are parsed.
     *
     * @param sender The sender.
     * @return True if the sender has permission for ANY part of this command
     */
    private boolean hasAnyPermission(ISender sender) {
        return sender.hasPermission(getPermission()) || sender.hasPermission(Permission.BANIP_TEMPORARY.toString());
    }

    @Override
    public void execute(ISender sender, String[] args) {
        // Permissions
        if(!hasAnyPermission(sender)) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }

        // Checked before any argument handling, so even the usage line is withheld when IP
        // punishments are off.
        if(!core.getConfig().isIpBasedPunishments()) {
            sender.sendMessage(withPrefix(core.getLang().getCommandIpPunishmentsDisabled()));
            return;
        }

        // Resolved before the argument checks; its UUID is passed to the ban call next to the
        // target's.
        GSAuthApi.LookupResult senderLookupResult = CommandUtils.lookupSender(playerStorage, sender);

        // Args - help
        if(args.length<2) {
            sender.sendMessage(Component.text("/gsbanip <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
            return;
        }

        // Player lookup
        GSAuthApi.LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        // A failed lookup ends the command without any further message from this method.
        if(!lookupResult.success())
            return;

        // Category
        Optional<Category> categoryOpt = Category.getFromName(args[1]);
        if(categoryOpt.isEmpty()) {
            sender.sendMessage(withPrefix(core.getLang().getCommandInvalidCategory()));
            return;
        }

        // Parse options
        boolean wasChildInvolved = false;
        Date endTime = null;
        int argsIndex;
        // Consumes leading arguments that start with '-'. Unrecognized flags are skipped, and the
        // first argument without '-' starts the reason. E.g. for Steve racism -c -t 1d spam bots,
        // index 2 is -c and index 3 is -t, which advances to 1d; the loop increment then moves to
        // 5, and the reason becomes 'spam bots'.
        for(argsIndex=2;argsIndex<args.length && args[argsIndex].startsWith("-");argsIndex++) {
            // Was child involved?
            if(args[argsIndex].equalsIgnoreCase("-c"))
                wasChildInvolved = true;
            // Time-based ban
            else if(args[argsIndex].equalsIgnoreCase("-t")) {
                // Check for next arg
                argsIndex++;
                // A -t given as the last argument has no duration after it, so the usage line is
                // shown instead.
                if(argsIndex<args.length) {
                    // Parse duration and add to the current time to get end time
                    Long dur = CommandUtils.parseDur(sender,args[argsIndex]);
                    // A null duration ends the command here, with no further message from this
                    // method.
                    if(dur==null)
                        return;
                    // The end time is now plus the duration, both in milliseconds; a repeated -t
                    // overwrites the earlier end time.
                    endTime=new Date(System.currentTimeMillis()+dur);
                } else {
                    sender.sendMessage(Component.text("/gsbanip <" + core.getLang().getSnipPlayername() + "> <" + core.getLang().getSnipCategory() + "> [-c] [-t 1d1h] [" + core.getLang().getSnipReason() + "]").color(NamedTextColor.RED));
                    return;
                }
            }
        }

        // Only after parsing is it known whether the ban is permanent, so senders holding just the
        // temporary permission are stopped here.
        if(endTime==null && !sender.hasPermission(getPermission())) {
            sender.sendMessage(withPrefix(core.getLang().getCommandPermIpBanNoPermission()));
            return;
        }

        String reason = null;
        // Remaining words are joined with single spaces; if none are left, the reason stays null.
        if(argsIndex<args.length)
            reason = String.join(" ", Arrays.copyOfRange(args, argsIndex, args.length));

        boolean ipBan = true;
        // Without a stored host address, the ban still goes ahead as a normal ban, and the sender
        // is told the IP part was skipped.
        if(lookupResult.playerHostAddress() == null) {
            ipBan = false;
            sender.sendMessage(withPrefix(core.getLang().getCommandIpBanNoAddress()
                    .replace("{player}", lookupResult.playerName())
            ));
        }

        // Ban
        // A false result is reported as "already banned".
        boolean success = api.ban(
                lookupResult.playerUuid(),senderLookupResult.playerUuid(),
                endTime,ipBan,
                categoryOpt.get(),wasChildInvolved,reason);

        // Done
        if(ipBan) {
            // Picks between the permanent and timed success messages; the timed one fills {until}
            // from endTime.
            if (success) {
                if(endTime == null) {
                    sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowIpBanned()
                            .replace("{player}", lookupResult.playerName())
                    ));
                } else {
                    sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowIpTempBanned()
                            .replace("{player}", lookupResult.playerName())
                            .replace("{until}", Format.formatDate(endTime, null))
                    ));
                }
            } else {
                sender.sendMessage(withPrefix(core.getLang().getCommandPlayerAlreadyIpBanned()
                        .replace("{player}", lookupResult.playerName())
                ));
            }
        } else {
            // Same choice, using the non-IP messages, taken when no host address was found.
            if (success) {
                if(endTime == null) {
                    sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowBanned()
                            .replace("{player}", lookupResult.playerName())
                    ));
                } else {
                    sender.sendMessage(withPrefix(core.getLang().getCommandPlayerNowTempBanned()
                            .replace("{player}", lookupResult.playerName())
                            .replace("{until}", Format.formatDate(endTime, null))
                    ));
                }
            } else {
                sender.sendMessage(withPrefix(core.getLang().getCommandPlayerAlreadyBanned()
                        .replace("{player}", lookupResult.playerName())
                ));
            }
        }
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        // A sender holding neither ban permission gets no suggestions.
        if(!hasAnyPermission(sender))
            return List.of();

        List<String> candidates;
        switch (args.length) {
            // For zero or one argument, suggests every stored player name, narrowed by a
            // case-insensitive prefix once one is typed and sorted ignoring case; join waits for
            // the stored names.
            case 0, 1 -> {
                Set<String> players = playerStorage.getAllPlayerNames().join();
                candidates = players.stream()
                        .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            case 2 -> {
                // Suggestions come only from the loaded localized names, so there are none before
                // loadLocalizedValues runs, even though getFromName still accepts 'other'.
                Set<String> categories = Category.getNames();
                candidates = categories.stream()
                        .filter(e -> e.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            // No suggestions are offered for flags, durations or the reason.
            default -> candidates = new ArrayList<>();
        }
        return candidates;
    }
}
