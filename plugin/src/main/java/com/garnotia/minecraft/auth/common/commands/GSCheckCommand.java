/*
 * Shows accounts linked to a player: alts sharing the guild member id and alts sharing the host
 * address, each behind its own permission. It then runs gspreporthistory for the same player. The
 * two lookups are asynchronous and chained, so the member-id results are shown first and the IP
 * lookup starts only once they arrive. The report history is dispatched after whichever alt output
 * the sender is allowed to see. Tab completion offers stored player names.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.permissions.Permission;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class GSCheckCommand extends ICommand {

    private final IServer server;
    private final IPlayerStorage playerStorage;

    protected GSCheckCommand(GSAuthPlugin core, IServer server, IPlayerStorage playerStorage) {
        super(core);
        this.server = server;
        this.playerStorage = playerStorage;
    }

    @Override
    public String getName() {
        return "gscheck";
    }

    @Override
    public List<String> getAliases() {
        return Collections.emptyList();
    }

    @Override
    public String getPermission() {
        return Permission.CHECK.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        // Exactly one argument is accepted; anything else prints the usage line.
        if(args.length != 1) {
            sender.sendMessage(Component.text("/gscheck <" + core.getLang().getSnipPlayername() + ">").color(NamedTextColor.RED));
            return;
        }

        GSAuthApi.LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage,sender,args[0]);
        if(!lookupResult.success())
            return;

        // Captured once, before the async callbacks. With both permissions the two lists share one
        // output, so this decides when a 'none' message or a blank separator is needed.
        boolean hasBothPermissions = sender.hasPermission(Permission.CHECK_GSALTS.toString()) && sender.hasPermission(Permission.CHECK_IPALTS.toString());
        if(!hasBothPermissions) {
            // With neither alt permission there is nothing to show, so the sender is told which
            // permissions are needed and the report history is not run either.
            if(!sender.hasPermission(Permission.CHECK_GSALTS.toString()) && !sender.hasPermission(Permission.CHECK_IPALTS.toString())) {
                sender.sendMessage(withPrefix(core.getLang().getCommandCheckNoDisplayPerm()
                        .replace("{gsalts_perm}", Permission.CHECK_GSALTS.toString())
                        .replace("{ipalts_perm}", Permission.CHECK_IPALTS.toString())
                ));
                return;
            }
        }

        playerStorage.getAltsForGuildMemberId(lookupResult.guildMemberId())
                .thenAccept(memberIdAlts -> {
                    if(sender.hasPermission(Permission.CHECK_GSALTS.toString())) {
                        // With both permissions, the 'none' message is left to the IP step, so an
                        // empty pair of lists produces it only once.
                        if (memberIdAlts.isEmpty()) {
                            if (!hasBothPermissions) {
                                sender.sendMessage(withPrefix(core.getLang().getCommandCheckNone()
                                        .replace("{player}", lookupResult.playerName())
                                ));
                            }
                        } else {
                            sender.sendMessage(withPrefix(core.getLang().getCommandCheckHeaderGS()
                                    .replace("{player}", lookupResult.playerName())
                                    .replace("{count}", Integer.toString(memberIdAlts.size()))
                            ));
                            displayAlts(sender, memberIdAlts);
                        }
                    }

                    if (sender.hasPermission(Permission.CHECK_IPALTS.toString())) {
                        // Started inside the first callback so that memberIdAlts is available when
                        // deciding on the 'none' message.
                        playerStorage.getAltsForHostAddress(lookupResult.playerHostAddress())
                                .thenAccept(ipAlts -> {
                                    if (ipAlts.isEmpty()) {
                                        // Traces with both permissions: 0 member alts and 0 IP
                                        // alts give one 'none'; 2 member alts and 0 IP alts give
                                        // the GS header and two entries, but no 'none'.
                                        if (!hasBothPermissions || memberIdAlts.isEmpty()) {
                                            sender.sendMessage(withPrefix(core.getLang().getCommandCheckNone()
                                                    .replace("{player}", lookupResult.playerName())
                                            ));
                                        }
                                    } else {
                                        if(hasBothPermissions) {
                                            // The blank line separates the IP list from the
                                            // member-id list; it is sent whenever both permissions
                                            // are held, even if the member-id list was empty.
                                            sender.sendMessage("");
                                        }
                                        sender.sendMessage(withPrefix(core.getLang().getCommandCheckHeaderIP()
                                                .replace("{player}", lookupResult.playerName())
                                                .replace("{count}", Integer.toString(ipAlts.size()))
                                        ));
                                        displayAlts(sender, ipAlts);
                                    }

                                    // Dispatched inside the IP callback so that the history
                                    // follows both alt lists.
                                    server.dispatchCommand(sender, "gspreporthistory " + lookupResult.playerName());
                                });
                    } else {
                        // Without the IP permission, the history follows the member-id output
                        // directly.
                        server.dispatchCommand(sender,"gspreporthistory " + lookupResult.playerName());
                    }
                });
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        // Suggestions need only the base check permission, not the alt permissions.
        if(!sender.hasPermission(getPermission()))
            return List.of();

        List<String> candidates;
        switch (args.length) {
            case 0, 1 -> {
                // join waits for the stored names; with one argument they are filtered by a
                // case-insensitive prefix.
                Set<String> players = playerStorage.getAllPlayerNames().join();
                candidates = players.stream()
                        .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            default -> {
                candidates = List.of();
            }
        }
        return candidates;
    }

    /**
     * Entries are numbered from 1 in the set's iteration order. The age template is used only with
     * CHECK_AGE; an alt without an age group shows "-". Placeholders missing from the template are
     * left untouched.
     */
    private void displayAlts(ISender sender, Set<PlayerEntry> alts) {
        String entryMessage;
        if(sender.hasPermission(Permission.CHECK_AGE.toString())) {
            entryMessage = core.getLang().getCommandCheckEntryAge();
        } else {
            entryMessage = core.getLang().getCommandCheckEntry();
        }
        int id = 1;
        for (PlayerEntry alt : alts) {
            // Entries are sent as is, without the withPrefix wrapping used on the headers.
            sender.sendMessage(entryMessage
                    .replace("{id}", Integer.toString(id++))
                    .replace("{alt_name}", alt.getPlayerName())
                    .replace("{age_group}", Objects.toString(alt.getAgeGroupLabel(), "-"))
                    .replace("{age_confidence}", Objects.toString(alt.getAgeGroupConfidence(), "-"))
            );
        }
    }
}
