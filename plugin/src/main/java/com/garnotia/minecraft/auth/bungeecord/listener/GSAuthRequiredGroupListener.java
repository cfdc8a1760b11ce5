/*
 * Feeds BungeeCord join, quit and server-switch events to the common required-group proxy listener
 * it extends. Unlike the not-authed listener, every handler here wraps the ProxiedPlayer through
 * the plugin. The switch handler then passes only the wrapped player's identity to the base's
 * onServerSwitch.
 */
package com.garnotia.minecraft.auth.bungeecord.listener;

import com.garnotia.minecraft.auth.bungeecord.GSAuthBungeecord;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.listener.GSAuthRequiredGroupProxyListener;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class GSAuthRequiredGroupListener extends GSAuthRequiredGroupProxyListener implements Listener {

    private final GSAuthBungeecord plugin;

    public GSAuthRequiredGroupListener(IServer server, GSAuthBungeecord plugin, IProfileService profileService, IPermissionAdapter permAdapter, IGSAuthRequiredCache requiredCache, BackendServerCommunicator communicator) {
        super(server, profileService, permAdapter, requiredCache, communicator);
        this.plugin = plugin;
    }

    /**
     * LOW priority makes this run ahead of default-priority PostLoginEvent handlers, such as
     * GSAuthListener's.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onLogin(PostLoginEvent e) {
        // Calls the base's onLogin overload that takes a wrapped player; the PostLoginEvent
        // parameter type keeps the two methods from colliding.
        onLogin(plugin.wrapPlayer(e.getPlayer()));

    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent e) {
        onQuit(plugin.wrapPlayer(e.getPlayer()));
    }

    @EventHandler
    public void onPostServerConnect(ServerSwitchEvent e) {
        onServerSwitch(plugin.wrapPlayer(e.getPlayer()).identity());
    }
}
