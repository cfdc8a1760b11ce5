/*
 * Contract for filling placeholders in message text for a given player. Implementations supply
 * only the single-string parse. The list and message-compound defaults send every piece of text
 * through it, so one implementation covers all three forms.
 */
package com.garnotia.minecraft.auth.common.placeholder;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface PlaceholderService {
  @NonNull
  String parse(@NonNull String string, @NonNull IPlayer player);

  @NonNull
  default List<String> parse(@NonNull List<String> list, @NonNull IPlayer player) {
    // Builds a new list in the input's order, with one parsed entry per element. The input list is
    // left untouched, and an empty list yields an empty one.
    final List<String> ret = new ArrayList<>();
    for (String str : list) {
      ret.add(this.parse(str, player));
    }
    return ret;
  }

  default MessageConfiguration.MessageCompound parse(MessageConfiguration.MessageCompound compound, @NonNull IPlayer player) {
    // Only these five texts are parsed. The flags, boss bar color and style, timings and the
    // command list are copied into the new compound as they are.
    final String subtitleMessage = parse(compound.getSubtitleMessage(), player);
    final String titleMessage = parse(compound.getTitleMessage(), player);
    final String chatMessage = parse(compound.getChatMessage(), player);
    final String bossbarMessage = parse(compound.getBossbarMessage(), player);
    final String actionbarMessage = parse(compound.getActionbarMessage(), player);

    return new MessageConfiguration.MessageCompound(compound.isActionbarEnabled(), actionbarMessage,
        compound.isBossbarEnabled(), bossbarMessage, compound.getBossbarColor(),
        compound.getBossbarStyle(), compound.getBossbarTime(), compound.isChatEnabled(),
        chatMessage, compound.isTitleEnabled(), titleMessage,
        subtitleMessage, compound.getTitleTime(), compound.isCommandsEnabled(),
        compound.getCommands());
  }
}
