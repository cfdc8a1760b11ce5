/*
 * Placeholder substitution that turns message text into text for one player. Implementers supply
 * only the single-string parse; the default methods apply it to each element of a list and to the
 * five text fields of a MessageCompound, so every form goes through the same rule.
 */
package com.garnotia.minecraft.auth.common.placeholder;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface PlaceholderService {

    @NonNull
    String parse(@NonNull String string, @NonNull IPlayer player);

    /**
     * Builds a new list in the input's order by parsing each element in turn. The input list is
     * left unchanged, and an empty input gives an empty result.
     */
    default @NonNull List<String> parse(@NonNull List<String> list, @NonNull IPlayer player) {
        List<String> ret = new ArrayList<>();

        for (String str : list) {
            ret.add(parse(str, player));
        }

        return ret;
    }

    /**
     * Returns a new compound in which only the subtitle, title, chat, bossbar and actionbar texts
     * are parsed. The enable flags, bossbar colour, style and time, the title time and the command
     * list are copied through as they are, so commands receive no placeholder substitution.
     */
    default SharedConfiguration.@NonNull MessageCompound parse(final SharedConfiguration.@NonNull MessageCompound compound, @NonNull IPlayer player) {
        String subtitleMessage = this.parse(compound.getSubtitleMessage(), player);
        String titleMessage = this.parse(compound.getTitleMessage(), player);
        String chatMessage = this.parse(compound.getChatMessage(), player);
        String bossbarMessage = this.parse(compound.getBossbarMessage(), player);
        String actionbarMessage = this.parse(compound.getActionbarMessage(), player);

        return new SharedConfiguration.MessageCompound(
                compound.isActionbarEnabled(), actionbarMessage,
                compound.isBossbarEnabled(), bossbarMessage,
                compound.getBossbarColor(),
                compound.getBossbarStyle(),
                compound.getBossbarTime(),
                compound.isChatEnabled(), chatMessage,
                compound.isTitleEnabled(), titleMessage, subtitleMessage,
                compound.getTitleTime(),
                compound.isCommandsEnabled(),
                compound.getCommands()
        );
    }

}
