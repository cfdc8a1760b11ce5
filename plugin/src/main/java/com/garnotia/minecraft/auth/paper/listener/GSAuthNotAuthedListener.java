/*
 * Forwards pre-login and quit events to the shared logic for players not yet authenticated, naming
 * each player by UUID and name only.
 */
package com.garnotia.minecraft.auth.paper.listener;

import com.garnotia.minecraft.auth.common.abstraction.IPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GSAuthNotAuthedListener extends com.garnotia.minecraft.auth.common.listener.GSAuthNotAuthedListener implements Listener {

    public GSAuthNotAuthedListener(IServer server, IPlugin plugin, IProfileService profileService, IPermissionAdapter permAdapter) {
        super(server, plugin, profileService, permAdapter);
    }

    /**
     * LOW priority runs this before handlers registered at NORMAL or higher for the same event.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent e) {
        // No Player object exists at pre-login, so the identity is built from the event's own UUID
        // and name.
        super.onLogin(JavaUserIdentity.of(e.getUniqueId(), e.getName()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        super.onQuit(JavaUserIdentity.of(e.getPlayer().getUniqueId(), e.getPlayer().getName()));
    }

}
