/*
 * Routes text to a player through chat, the action bar, a boss bar or a title, either to one
 * chosen slot or to every slot that a message compound enables. The two default send methods are
 * built only on the abstract methods below, so an implementing class supplies those and inherits
 * the routing. Boss bar and title calls return futures; the action bar, chat and commands do not.
 */
package com.garnotia.minecraft.auth.common.abstraction;

import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

public interface IPlayer extends ISender {

  /**
   * Picks one output by slot. The boss bar always uses a solid purple style, the title always gets
   * an empty subtitle, and time reaches only those two. The action bar and any other slot, which
   * falls through to chat, get a new future that this method never completes.
   */
  default CompletableFuture<Void> send(
      final SharedConfiguration.MessageSlot slot, final String message, final int time) {
    switch (slot) {
      case ACTIONBAR:
        sendActionBar(message);
        return new CompletableFuture<>();
      case BOSSBAR:
        return sendBossbar(
            message, SharedConfiguration.BossBarStyle.SOLID,
            SharedConfiguration.BossBarColor.PURPLE, time);
      case TITLE:
        return sendTitle(message, "", time);
      default:
        sendMessage(message);
        return new CompletableFuture<>();
    }
  }

  default CompletableFuture<Void> send(final SharedConfiguration.MessageCompound message) {
    // Capacity 2 because only the boss bar and the title add futures; the action bar, chat and
    // commands run without one.
    final List<CompletableFuture<Void>> futures = new ArrayList<>(2);
    if (message.isActionbarEnabled()) {
      this.sendActionBar(message.getActionbarMessage());
    }
    if (message.isBossbarEnabled()) {
      futures.add(this.sendBossbar(message.getBossbarMessage(), message.getBossbarStyle(),
          message.getBossbarColor(), message.getBossbarTime()));
    }
    if (message.isChatEnabled()) {
      this.sendMessage(message.getChatMessage());
    }
    if (message.isTitleEnabled()) {
      futures.add(this.sendTitle(message.getTitleMessage(), message.getSubtitleMessage(),
          message.getTitleTime()));
    }
    if (message.isCommandsEnabled()) {
      this.executeCommands(message.getCommands());
    }

    // Completing the returned future also completes the bossbar and title futures
    return new CompletableFuture<>() {
      @Override
      public boolean complete(final Void value) {
        futures.forEach(f -> f.complete(value));
        return super.complete(value);
      }
    };
  }

  void sendActionBar(String message);

  CompletableFuture<Void> sendBossbar(String message, SharedConfiguration.BossBarStyle style,
                                      SharedConfiguration.BossBarColor color, int time);

  @Override
  void sendMessage(String message);

  CompletableFuture<Void> sendTitle(String title, String subtitle, int time);

  void executeCommands(List<String> commands);

  UserIdentity identity();

  void kick(Component reason);

  boolean same(IPlayer other);

}
