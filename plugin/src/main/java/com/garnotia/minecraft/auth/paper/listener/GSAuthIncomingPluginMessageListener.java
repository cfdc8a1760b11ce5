/*
 * Receives control messages from the proxy on one plugin channel and applies them on this server.
 * Each message is UTF-8 JSON that decodes to an envelope: its type selects a handler, and its
 * content is a second JSON string parsed per type. The handlers pass auth status to the profile
 * service, switch the core's checks on or off, record a player's required-permission flag, and
 * show or hide a QR map. The completer for each shown QR map is kept per player until a hide
 * message arrives.
 */
package com.garnotia.minecraft.auth.paper.listener;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.listener.IGSAuthRequiredCache;
import com.garnotia.minecraft.auth.common.map.IMapDisplay;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.service.impl.profile.PluginMessagingProfileService;
import com.garnotia.minecraft.auth.common.shared.event.GSAuthEventManager;
import com.garnotia.minecraft.auth.common.shared.messages.GSAuthUserAuthenticationStatus;
import com.garnotia.minecraft.auth.common.shared.messages.serializer.WireSerializer;
import com.garnotia.minecraft.auth.paper.GSAuthPaper;
import com.garnotia.minecraft.auth.paper.map.MapDisplay;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class GSAuthIncomingPluginMessageListener implements PluginMessageListener {

    public static final String CHANNEL = "gsauth:control";

    private final GSAuthPaper plugin;
    private final GSAuthPlugin core;
    private final PluginMessagingProfileService profileService;
    private final GSAuthEventManager eventManager;
    private final IGSAuthRequiredCache requiredCache;
    /**
     * Holds at most one completer per player UUID; a newer QR message for the same player replaces
     * the stored one.
     */
    private final ConcurrentHashMap<UUID, IMapDisplay.DisplayCompleter> mapDisplayCompleters = new ConcurrentHashMap<>();

    public GSAuthIncomingPluginMessageListener(GSAuthPaper plugin, GSAuthPlugin core, PluginMessagingProfileService profileService,
                                               GSAuthEventManager eventManager, IGSAuthRequiredCache requiredCache) {
        this.plugin = plugin;
        this.core = core;
        this.profileService = profileService;
        this.eventManager = eventManager;
        this.requiredCache = requiredCache;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on any other channel are ignored.
        if (!channel.equals(CHANNEL)) {
            return;
        }

        String json = new String(message, StandardCharsets.UTF_8);
        // The envelope's content is itself JSON text and is parsed a second time in each case
        // below.
        BackendServerCommunicator.Message msg = WireSerializer.GSON.fromJson(json, BackendServerCommunicator.Message.class);
        // There is no default branch, so message types not listed here do nothing.
        switch (msg.getType()) {
            case BackendServerCommunicator.Message.AUTH_STATUS -> {
                GSAuthUserAuthenticationStatus status = WireSerializer.GSON.fromJson(msg.getContent(), GSAuthUserAuthenticationStatus.class);
                profileService.handleMessage(status, eventManager);
            }
            case BackendServerCommunicator.Message.DISABLE -> {
                boolean disable = WireSerializer.GSON.fromJson(msg.getContent(), boolean.class);
                // A value of true turns the core's checks off, and false turns them back on.
                if (disable) {
                    core.disableChecks();
                } else {
                    core.enableChecks();
                }
            }
            case BackendServerCommunicator.Message.REQUIRED_STATUS -> {
                boolean requiredSet = WireSerializer.GSON.fromJson(msg.getContent(), boolean.class);

                // The flag is stored under the UUID of the player the message came through, not a
                // UUID read from the message.
                requiredCache.setHasRequiredPermSet(player.getUniqueId(), requiredSet);
            }
            case BackendServerCommunicator.Message.QR -> {
                String qr = WireSerializer.GSON.fromJson(msg.getContent(), String.class);

                // Draws the QR string on a map for the wrapped player; the completer returned here
                // is what later hides that map.
                IMapDisplay.DisplayCompleter completer = MapDisplay.getInstance(plugin)
                        .show(plugin.wrapPlayer(player), qr);

                mapDisplayCompleters.put(player.getUniqueId(), completer);
            }
            // Removing the completer before hiding means each stored completer is hidden at most
            // once; if nothing is stored, the message does nothing.
            case BackendServerCommunicator.Message.QR_HIDE -> Optional.ofNullable(mapDisplayCompleters.remove(player.getUniqueId()))
                    .ifPresent(IMapDisplay.DisplayCompleter::hide);
        }
    }

}
