/*
 * Raises events for kicks, bans, mutes, warnings, login reminders and authentication, each naming
 * the target by UUID. Ban, mute and warn accept a null issuee, and ban and mute also carry the
 * resulting state.
 */
package com.garnotia.minecraft.auth.common.event;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.ISender;

import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface EventFactory {

    void kick(IPlayer issuee, UUID targetId, ISender executor);

    void ban(@Nullable IPlayer issuee, UUID targetId, ISender executor, boolean nowBanned);

    void mute(@Nullable IPlayer issuee, UUID targetId, ISender executor, boolean nowMuted);

    void warn(@Nullable IPlayer issuee, UUID targetId, ISender executor);

    void loginRemind(IPlayer issuee, UUID targetId);

    void authed(IPlayer issuee, UUID targetId);
}
