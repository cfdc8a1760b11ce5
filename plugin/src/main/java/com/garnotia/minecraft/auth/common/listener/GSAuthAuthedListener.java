/*
 * Relays the authentication callback into the plugin's own event system, attaching the online
 * player object when one exists; unauthentication is ignored.
 */
package com.garnotia.minecraft.auth.common.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlayer;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.event.EventFactory;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventListener;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

public class GSAuthAuthedListener implements GSAuthEventListener
{
    private final IServer server;
    private final EventFactory eventFactory;
    
    public GSAuthAuthedListener(final IServer server, final EventFactory eventFactory) {
        this.server = server;
        this.eventFactory = eventFactory;
    }
    
    @Override
    public void onUserAuthenticated(final UserIdentity identity, final String guildMemberId) {
        // The player may be offline when authentication completes, so a missing player becomes
        // null and the UUID is passed separately so the event still identifies them.
        final IPlayer player = this.server.getPlayer(identity.playerUuid()).orElse(null);
        this.eventFactory.authed(player, identity.playerUuid());
    }
    
    @Override
    public void onUserUnauthenticated(final UserIdentity identity) {
    }
}
