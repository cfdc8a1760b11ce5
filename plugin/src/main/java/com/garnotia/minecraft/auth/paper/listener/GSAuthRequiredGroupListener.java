/*
 * Passes Paper join and quit events to the shared required-group logic this class extends,
 * wrapping each Bukkit player through the plugin first.
 */
package com.garnotia.minecraft.auth.paper.listener;

import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredGroupServerListener;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.service.IProfileService;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GSAuthRequiredGroupListener extends GSAuthRequiredGroupServerListener implements Listener {

    private final GSAuthPaper plugin;

    public GSAuthRequiredGroupListener(IServer server, GSAuthPaper plugin, IProfileService profileService, IPermissionAdapter permAdapter, IGSAuthRequiredCache requiredCache) {
        super(server, profileService, permAdapter, requiredCache);
        this.plugin = plugin;
    }

    /**
     * LOW priority makes this run before handlers at NORMAL and higher priority for the same join
     * event.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent e) {
        onLogin(plugin.wrapPlayer(e.getPlayer()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // The wrapped player argument selects the inherited overload rather than this event
        // handler, so the call does not recurse.
        onQuit(plugin.wrapPlayer(e.getPlayer()));
    }
}
