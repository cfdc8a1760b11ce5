/*
 * Declares one callback per player event: kick, ban, mute, warn, login reminder and
 * authentication. Each takes the player and a UUID, the moderation callbacks also take the acting
 * sender, and ban and mute take a boolean for the new state.
 */
package com.garnotia.minecraft.auth.common.event;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;

import java.util.UUID;

public interface EventFactory {

    void kick(IPlayer player, UUID uuid, ISender sender);

    void ban(IPlayer player, UUID uuid, ISender sender, boolean nowBanned);

    void mute(IPlayer player, UUID uuid, ISender sender, boolean nowMuted);

    void warn(IPlayer player, UUID uuid, ISender sender);

    void loginRemind(IPlayer player, UUID uuid);

    void authed(IPlayer player, UUID uuid);

}
