/*
 * Event data for a report: it carries the proxied player and UUID, handed to the parent event,
 * plus the sender filing the report.
 */
package com.garnotia.minecraft.auth.bungeecord.event;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Triggered when a report is to be created.
 */
public class GSAuthReportEvent extends GSAuthEvent {

    /**
     * Set once in the constructor and never changed; its type allows any command sender, not just
     * a player.
     */
    private final CommandSender reporter;

    public GSAuthReportEvent(ProxiedPlayer player, UUID uuid, CommandSender reporter) {
        super(player, uuid);
        this.reporter = reporter;
    }

    public CommandSender getReporter() {
        return this.reporter;
    }
}
