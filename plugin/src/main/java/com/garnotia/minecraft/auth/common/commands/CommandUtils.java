/*
 * Shared helpers for commands. They turn a typed player name or the command sender into a
 * GSAuthApi.LookupResult from IPlayerStorage, and parse a duration such as 1d12h into
 * milliseconds. Each helper blocks on storage with join and tells the sender in red when the input
 * cannot be used.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class CommandUtils {

    /**
     * Offered by tab completion where a duration is expected; each one parses with parseDur.
     */
    public static final List<String> DURATION_EXAMPLES = List.of("1h", "12h", "1d", "1d12h", "7d", "30d");

    public static GSAuthApi.LookupResult lookupUserFromPlayerName(IPlayerStorage playerStorage, ISender sender, String name) {
        // An unknown name yields success false with only the typed name filled in, after the
        // sender has been told.
        Optional<UUID> uuid = playerStorage.getUUIDForPlayerName(name).join();
        if (uuid.isEmpty()) {
            sender.sendMessage(
                    Component.text("Player " + name + " not found!").color(NamedTextColor.RED)
            );
            return new GSAuthApi.LookupResult(null, null, name, null, false);
        }
        // Looks up the entry by an identity built from the UUID and an empty name; when an entry
        // exists, its stored name replaces the typed one. A player without a linked guild member
        // id still yields success true, with the id null.
        Optional<PlayerEntry> playerEntry = playerStorage.get(JavaUserIdentity.of(uuid.get(), "")).join();
        name = playerEntry.map(PlayerEntry::getPlayerName).orElse(name);
        Optional<String> guildMemberId = playerEntry.flatMap(PlayerEntry::getGuildMemberId);
        String hostAddress = playerEntry.map(PlayerEntry::getHostAddress).orElse(null);
        if (guildMemberId.isEmpty()) {
            return new GSAuthApi.LookupResult(null, uuid.get(), name, hostAddress, true);
        }
        return new GSAuthApi.LookupResult(guildMemberId.get(), uuid.get(), name, hostAddress, true);
    }

    public static GSAuthApi.LookupResult lookupSender(IPlayerStorage playerStorage, ISender sender) {
        // The console gets fixed CONSOLE values and success true.
        if (sender instanceof IConsole) {
            return new GSAuthApi.LookupResult("CONSOLE", new UUID(0, 0), "CONSOLE", null, true);
        }
        if (sender instanceof IPlayer) {
            IPlayer player = (IPlayer) sender;
            Optional<PlayerEntry> playerEntry = playerStorage.get(player.identity()).join();
            Optional<String> guildMemberId = playerEntry.flatMap(PlayerEntry::getGuildMemberId);
            // For a player, success means a guild member id is linked; an unlinked player still
            // gets a UUID and name but success false.
            return new GSAuthApi.LookupResult(guildMemberId.orElse(null), player.identity().playerUuid(), player.identity().playerName(), playerEntry.map(PlayerEntry::getHostAddress).orElse(null), guildMemberId.isPresent());
        }
        // Senders of any other type get all nulls and success false.
        return new GSAuthApi.LookupResult(null, null, null, null, false);
    }

    public static Long parseDur(ISender sender, String s) {
        // Accepts exactly one of XdYh, Xd or Yh, with lowercase units and no spaces. For example,
        // 1h12d or 1d 2h are rejected and give null after the message.
        Pattern p = Pattern.compile("^(((?<d1>[0-9]+)d(?<h1>[0-9]+)h)|((?<d2>[0-9]+)d)|((?<h2>[0-9]+)h))$");
        Matcher m = p.matcher(s);
        if (!m.matches()) {
            sender.sendMessage(
                    Component.text("Invalid duration specified!").color(NamedTextColor.RED)
            );
            return null;
        }

        String d1 = m.group("d1");
        String h1 = m.group("h1");
        String d2 = m.group("d2");
        String h2 = m.group("h2");

        long dur;
        // h1 is always set together with d1, so testing d1 is enough to pick the first form; for
        // example, 1d12h gives 1*24+12 = 36 hours.
        if (d1 != null) { //d1 + h1
            dur = (Long.parseLong(d1) * 24) + Long.parseLong(h1);
        } else if (d2 != null) { //d2
            dur = Long.parseLong(d2) * 24;
        } else { //h2
            dur = Long.parseLong(h2);
        }

        // 3600*1000 is 3,600,000 ms per hour, so 36 hours becomes 129,600,000 ms; the
        // multiplication happens in long arithmetic because dur is a long.
        dur *= 3600 * 1000; //convert hours to millis
        return dur;
    }
}
