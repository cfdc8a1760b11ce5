/*
 * Callbacks for an identity becoming authenticated, together with its guild member id, or becoming
 * unauthenticated.
 */
package com.garnotia.minecraft.auth.common.shared.event;

import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

public interface GSAuthEventListener {
    void onUserAuthenticated(UserIdentity identity, String guildMemberId);
    void onUserUnauthenticated(UserIdentity identity);
}
