/*
 * Builds the coloured Adventure text components shown to a kicked or banned player, and formats
 * dates in the same pattern. The ban message reads the timestamp, reporter name, description and
 * end time from the Ban, then appends a configured closing line. The kick message uses only the
 * two given strings. All methods are static and keep no state.
 */
package com.garnotia.minecraft.auth.common.util;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.db.model.Ban;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class Format {
    public static Component formatBanMessage(MessageConfiguration messages, IPlayer player, Ban b) {
        // A null player, or a null locale returned by it, falls back to Locale.US.
        Locale locale = Optional.ofNullable(player).map(IPlayer::getLocale).orElse(Locale.US);
        // A new formatter is made on each call and shared by both dates. It uses the JVM default
        // time zone, with zero-padded fields and a 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        Component c = Component.text("You are banned from this server!\n\n").color(NamedTextColor.RED)
                .append(Component.text("Banned on: ").color(NamedTextColor.GOLD))
                .append(Component.text(format.format(b.getTimestamp()) + "\n").color(NamedTextColor.WHITE))
                .append(Component.text("Banned by: ").color(NamedTextColor.GOLD))
                .append(Component.text(b.getReporterPlayerName() + "\n").color(NamedTextColor.WHITE))
                .append(Component.text("Reason: ").color(NamedTextColor.GOLD))
                .append(Component.text(b.getDescription() + "\n\n").color(NamedTextColor.WHITE));
        // A null end time means a permanent ban. Otherwise the end is printed with the same
        // formatter.
        if(b.getTimestampEnding() == null) {
            c = c.append(Component.text("You are permanently banned").color(NamedTextColor.RED));
        } else {
            c = c.append(Component.text("You are banned until: " + format.format(b.getTimestampEnding())).color(NamedTextColor.RED));
        }

        // The configured extra text always comes last, after a blank line.
        c = c.append(Component.text("\n\n" + messages.getMessageOnBanExtra()).color(NamedTextColor.WHITE));
        return c;
    }

    /**
     * The date as the ban screen shows it; a null locale means Locale.US.
     */
    public static String formatDate(Date date, Locale locale) {
        // Uses the same pattern as the ban message, so dates shown elsewhere match the ban screen.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale == null ? Locale.US : locale).format(date);
    }

    /**
     * Unlike the ban message, nothing follows the reason: no trailing newline and no configured
     * line.
     */
    public static Component formatKickMessage(String reason, String kicker) {
        Component c = Component.text("You have been kicked from this server!\n\n").color(NamedTextColor.RED)
                .append(Component.text("Kicked by: ").color(NamedTextColor.GOLD))
                .append(Component.text(kicker + "\n").color(NamedTextColor.WHITE))
                .append(Component.text("Reason: ").color(NamedTextColor.GOLD))
                .append(Component.text(reason).color(NamedTextColor.WHITE));
        return c;
    }
}
