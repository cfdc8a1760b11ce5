package com.garnotia.minecraft.auth.velocity.event;

import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

/**
 * Fired from VelocityEventFactory.loginRemind. It carries no sender, and the player may be null.
 */
public class GSAuthLoginReminderEvent extends GSAuthEvent {

    public GSAuthLoginReminderEvent(Player player, UUID uuid) {
        super(player, uuid);
    }
}
