/*
 * Turns platform-neutral moderation and authentication notifications into BungeeCord events and
 * fires them through the proxy's plugin manager, so other plugins can listen for them. Every
 * method unwraps the player and, where there is one, the acting sender to their BungeeCord
 * objects. It then passes them with the target UUID into a new event, and callEvent runs the
 * registered listeners before returning.
 */
package com.garnotia.minecraft.auth.bungeecord.event;

import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordPlayer;
import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordSender;
import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.event.EventFactory;

import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BungeecordEventFactory implements EventFactory {

    private final ProxyServer server;

    public BungeecordEventFactory(ProxyServer server) {
        this.server = server;
    }

    @Override
    public void kick(IPlayer player, UUID uuid, ISender kicker) {
        // The casts require the BungeecordPlayer and BungeecordSender implementations; any other
        // IPlayer or ISender throws ClassCastException.
        BungeecordPlayer pp = (BungeecordPlayer) player;
        BungeecordSender ps = (BungeecordSender) kicker;
        // A null player yields an event with a null ProxiedPlayer, leaving the UUID as the only
        // identification. The sender must be non-null, because getCommandSender is called on it
        // unconditionally.
        ProxiedPlayer p = pp != null ? pp.getPlayer() : null;
        server.getPluginManager().callEvent(new GSAuthKickEvent(p, uuid, ps.getCommandSender()));
    }

    @Override
    public void ban(IPlayer player, UUID uuid, ISender banner, boolean nowBanned) {
        BungeecordPlayer pp = (BungeecordPlayer) player;
        BungeecordSender ps = (BungeecordSender) banner;
        ProxiedPlayer p = pp != null ? pp.getPlayer() : null;
        // The nowBanned flag is copied into the event unchanged, and a GSAuthBanEvent is fired
        // whether the flag is true or false.
        server.getPluginManager().callEvent(new GSAuthBanEvent(p, uuid, ps.getCommandSender(), nowBanned));
    }

    @Override
    public void mute(IPlayer player, UUID uuid, ISender muter, boolean nowMuted) {
        BungeecordPlayer pp = (BungeecordPlayer) player;
        BungeecordSender ps = (BungeecordSender) muter;
        ProxiedPlayer p = pp != null ? pp.getPlayer() : null;
        server.getPluginManager().callEvent(new GSAuthMuteEvent(p, uuid, ps.getCommandSender(), nowMuted));
    }

    @Override
    public void warn(IPlayer player, UUID uuid, ISender warner) {
        BungeecordPlayer pp = (BungeecordPlayer) player;
        BungeecordSender ps = (BungeecordSender) warner;
        ProxiedPlayer p = pp != null ? pp.getPlayer() : null;
        server.getPluginManager().callEvent(new GSAuthWarningEvent(p, uuid, ps.getCommandSender()));
    }

    @Override
    public void loginRemind(IPlayer player, UUID uuid) {
        // Reminder and authenticated events have no acting sender, so only the player and UUID are
        // unwrapped.
        BungeecordPlayer pp = (BungeecordPlayer) player;
        ProxiedPlayer p = pp != null ? pp.getPlayer() : null;
        server.getPluginManager().callEvent(new GSAuthLoginReminderEvent(p, uuid));
    }

    @Override
    public void authed(IPlayer player, UUID uuid) {
        BungeecordPlayer pp = (BungeecordPlayer) player;
        ProxiedPlayer p = pp != null ? pp.getPlayer() : null;
        server.getPluginManager().callEvent(new GSAuthAuthenticatedEvent(p, uuid));
    }
}
