/*
 * Feeds BungeeCord join and quit events to the common not-authenticated listener. That base class
 * has the same simple name, so it is named by its full package. Both handlers pass only an
 * identity built from UUID and name.
 */
package com.garnotia.minecraft.auth.bungeecord.listener;

import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class GSAuthNotAuthedListener extends com.garnotia.minecraft.auth.common.listener.GSAuthNotAuthedListener implements Listener {

    public GSAuthNotAuthedListener(IServer server, IProfileService profileService, IPermissionAdapter permAdapter) {
        super(server, profileService, permAdapter);
    }

    /**
     * LOW priority runs this before handlers at the default NORMAL priority, such as
     * GSAuthListener's PostLoginEvent handler.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onLogin(PostLoginEvent e) {
        UserIdentity identity = JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getName());
        super.onLogin(identity);
    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent e) {
        UserIdentity identity = JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getName());
        super.onQuit(identity);
    }


}
