/*
 * Bukkit event carrying the player and UUID passed to the parent, plus the command sender who
 * filed the report.
 */
package com.garnotia.minecraft.auth.paper.event;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class GSAuthReportEvent extends GSAuthEvent {
  /**
   * One static list is shared by all instances; both getters return it, so listeners registered
   * through the class reach every fired event.
   */
  private static HandlerList handlers = new HandlerList();

  private final CommandSender reporter;

  public GSAuthReportEvent(Player player, UUID uuid, CommandSender reporter) {
    super(player, uuid);
    this.reporter = reporter;
  }

  public CommandSender getReporter() {
    return reporter;
  }

  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
  }
}
