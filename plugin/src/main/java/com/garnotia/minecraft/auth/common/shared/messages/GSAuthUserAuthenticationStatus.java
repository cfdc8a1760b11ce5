/*
 * An immutable message carrying one identity's authentication result and an optional guild member
 * id. PluginMessagingProfileService.handleMessage stores its flag and fires the matching event.
 * Instances are created only through the authenticated and notAuthenticated factories.
 */
package com.garnotia.minecraft.auth.common.shared.messages;

import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

public class GSAuthUserAuthenticationStatus {
    private final UserIdentity identity;
    private final String guildMemberId;
    private final boolean authenticated;

    private GSAuthUserAuthenticationStatus(final UserIdentity identity, @Nullable final String guildMemberId, final boolean authenticated) {
        // A null identity fails here with a NullPointerException whose message is "identity". The
        // guildMemberId may be null.
        this.identity = Objects.requireNonNull(identity, "identity");
        this.guildMemberId = guildMemberId;
        this.authenticated = authenticated;
    }


    public UserIdentity getIdentity() {
        return this.identity;
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }

    public @Nullable String getGuildMemberId() {
        return this.guildMemberId;
    }


    /**
     * Takes a guild member id just as the authenticated factory does, but the unauthenticated
     * event in handleMessage does not pass it on.
     */
    public static GSAuthUserAuthenticationStatus notAuthenticated(UserIdentity identity, String guildMemberId) {
        return new GSAuthUserAuthenticationStatus(identity, guildMemberId, false);
    }

    public static GSAuthUserAuthenticationStatus authenticated(UserIdentity identity, String guildMemberId) {
        return new GSAuthUserAuthenticationStatus(identity, guildMemberId, true);
    }


    @Override
    public String toString() {
        return "GSAuthUserAuthenticationStatus{" +
                "identity=" + identity +
                ", guildMemberId=" + guildMemberId +
                ", authenticated=" + authenticated +
                '}';
    }
}
