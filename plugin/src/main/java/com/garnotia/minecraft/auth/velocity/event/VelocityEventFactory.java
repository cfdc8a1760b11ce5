/*
 * Each method converts its IPlayer through the null-safe player helper and any sender to its
 * Velocity command source. It then builds the matching GSAuth event and hands it to the proxy
 * event manager.
 */
package com.garnotia.minecraft.auth.velocity.event;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.velocity.abstraction.VelocityPlayer;
import com.garnotia.minecraft.auth.velocity.abstraction.VelocitySender;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.UUID;

/**
 * Maps the platform-neutral EventFactory calls onto Velocity events fired through the proxy event
 * manager. Every cast assumes the IPlayer and ISender arguments are the Velocity implementations.
 */
public class VelocityEventFactory implements EventFactory {

    /**
     * Used only for its event manager.
     */
    private final ProxyServer server;

    public VelocityEventFactory(ProxyServer server) {
        this.server = server;
    }

    /**
     * fire returns a future that is ignored here, so listeners may still be running after these
     * methods return.
     */
    @Override
    public void kick(IPlayer player, UUID uuid, ISender kicker) {
        // A null player reaches the event as a null Player, so the uuid then identifies the target.
        server.getEventManager().fire(new GSAuthKickEvent(player(player), uuid, ((VelocitySender) kicker).getCommandSource()));
    }

    @Override
    public void ban(IPlayer player, UUID uuid, ISender banner, boolean nowBanned) {
        // nowBanned is passed through, so an unban fires the same event type with false.
        server.getEventManager().fire(new GSAuthBanEvent(player(player), uuid, ((VelocitySender) banner).getCommandSource(), nowBanned));
    }

    @Override
    public void mute(IPlayer player, UUID uuid, ISender muter, boolean nowMuted) {
        server.getEventManager().fire(new GSAuthMuteEvent(player(player), uuid, ((VelocitySender) muter).getCommandSource(), nowMuted));
    }

    @Override
    public void warn(IPlayer player, UUID uuid, ISender warner) {
        server.getEventManager().fire(new GSAuthWarningEvent(player(player), uuid, ((VelocitySender) warner).getCommandSource()));
    }

    @Override
    public void loginRemind(IPlayer player, UUID uuid) {
        // Login reminders and authentication events carry no sender, so only the player and uuid
        // are converted.
        server.getEventManager().fire(new GSAuthLoginReminderEvent(player(player), uuid));
    }

    @Override
    public void authed(IPlayer player, UUID uuid) {
        server.getEventManager().fire(new GSAuthAuthenticatedEvent(player(player), uuid));
    }

    /**
     * Returns null for a null IPlayer instead of throwing. A non-null IPlayer from another
     * platform throws ClassCastException.
     */
    private static Player player(IPlayer player) {
        return player != null ? ((VelocityPlayer) player).getPlayer() : null;
    }
}
