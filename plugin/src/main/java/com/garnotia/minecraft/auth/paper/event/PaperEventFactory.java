/*
 * Turns the platform-neutral EventFactory callbacks into Bukkit events on a Paper server. Each
 * method casts the common IPlayer and ISender to their Paper wrappers, unwraps the Bukkit Player,
 * and then runs callEvent through plugin.sync instead of calling it directly. A null IPlayer
 * produces an event with a null Player. The sender is dereferenced without a null check, so every
 * method that takes a sender needs a non-null PaperSender.
 */
package com.garnotia.minecraft.auth.paper.event;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;
import com.garnotia.minecraft.auth.paper.abstraction.PaperPlayer;
import com.garnotia.minecraft.auth.paper.abstraction.PaperSender;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class PaperEventFactory implements EventFactory {

    /**
     * This is the source of the PluginManager that fires every event built here.
     */
    private final Server server;
    private final GSAuthPaper plugin;
    public PaperEventFactory(Server server, GSAuthPaper plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    @Override
    public void kick(IPlayer player, UUID uuid, ISender kicker) {
        // A cast throws ClassCastException if the common layer passes a non-Paper implementation,
        // while null passes through the cast unchanged.
        PaperPlayer pp = (PaperPlayer) player;
        PaperSender ps = (PaperSender) kicker;
        // The Player is resolved now, on the calling thread, and captured by the lambda. The
        // CommandSender, by contrast, is unwrapped inside the lambda only when plugin.sync runs
        // it.
        Player p = pp != null ? pp.getPlayer() : null;
        plugin.sync(() -> {
            server.getPluginManager().callEvent(new GSAuthKickEvent(p, uuid, ps.getCommandSender()));
        });
    }

    @Override
    public void ban(IPlayer player, UUID uuid, ISender banner, boolean nowBanned) {
        PaperPlayer pp = (PaperPlayer) player;
        PaperSender ps = (PaperSender) banner;
        Player p = pp != null ? pp.getPlayer() : null;
        plugin.sync(() -> {
            server.getPluginManager().callEvent(new GSAuthBanEvent(p, uuid, ps.getCommandSender(), nowBanned));
        });
    }

    @Override
    public void mute(IPlayer player, UUID uuid, ISender muter, boolean nowMuted) {
        PaperPlayer pp = (PaperPlayer) player;
        PaperSender ps = (PaperSender) muter;
        Player p = pp != null ? pp.getPlayer() : null;
        plugin.sync(() -> {
            server.getPluginManager().callEvent(new GSAuthMuteEvent(p, uuid, ps.getCommandSender(), nowMuted));
        });
    }

    @Override
    public void warn(IPlayer player, UUID uuid, ISender warner) {
        PaperPlayer pp = (PaperPlayer) player;
        PaperSender ps = (PaperSender) warner;
        Player p = pp != null ? pp.getPlayer() : null;
        plugin.sync(() -> {
            server.getPluginManager().callEvent(new GSAuthWarningEvent(p, uuid, ps.getCommandSender()));
        });
    }

    @Override
    public void loginRemind(IPlayer player, UUID uuid) {
        // There is no sender here, so only the player needs the null guard.
        PaperPlayer pp = (PaperPlayer) player;
        Player p = pp != null ? pp.getPlayer() : null;
        plugin.sync(() -> {
            server.getPluginManager().callEvent(new GSAuthLoginReminderEvent(p, uuid));
        });
    }

    @Override
    public void authed(IPlayer player, UUID uuid) {
        PaperPlayer pp = (PaperPlayer) player;
        Player p = pp != null ? pp.getPlayer() : null;
        plugin.sync(() -> {
            server.getPluginManager().callEvent(new GSAuthAuthenticatedEvent(p, uuid));
        });
    }
}
