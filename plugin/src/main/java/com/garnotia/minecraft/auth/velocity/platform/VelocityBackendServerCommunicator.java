/*
 * Sends authentication updates from the Velocity proxy to backend servers as plugin messages on
 * one channel. The per-player methods look up the player by UUID and then that player's current
 * server connection. If the player is offline or not on a backend, the call sends nothing and logs
 * nothing. Each payload is built in two steps: the value is turned into JSON with the shared Gson
 * instance, then wrapped in a Message with a type tag, serialized again and encoded as UTF-8. The
 * disable methods address registered servers rather than players.
 */
package com.garnotia.minecraft.auth.velocity.platform;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.configuration.ProxyLanguageConfiguration;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.shared.messages.GSAuthUserAuthenticationStatus;
import com.garnotia.minecraft.auth.common.shared.messages.serializer.WireSerializer;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.nio.charset.StandardCharsets;

public class VelocityBackendServerCommunicator
        implements BackendServerCommunicator {

    /**
     * NAMESPACE and CHANNEL are not declared here, so they come from the implemented interface;
     * backend listeners must register the same pair to receive anything.
     */
    public static final MinecraftChannelIdentifier IDENTIFIER =
            MinecraftChannelIdentifier.create(NAMESPACE, CHANNEL);
    private final ProxyServer server;
    private final ILogger logger;
    private final ProxyLanguageConfiguration lang;

    public VelocityBackendServerCommunicator(ProxyServer server, ILogger logger, ProxyLanguageConfiguration lang) {
        this.server = server;
        this.logger = logger;
        this.lang = lang;
    }

    @Override
    public void sendAuthStatus(UserIdentity user,
                               GSAuthUserAuthenticationStatus data) {
        // Both lookups return Optionals, so a player who has left or is still between servers
        // quietly gets no message.
        server.getPlayer(user.playerUuid()).flatMap(Player::getCurrentServer).ifPresent(conn -> {
            String content = WireSerializer.GSON.toJson(data);
            // The content is already JSON text, so it is embedded as an escaped string in the
            // outer document, and the receiver must parse twice: once for the Message, once for
            // its content.
            byte[] bytes = WireSerializer.GSON.toJson(new Message(Message.AUTH_STATUS, content)).getBytes(StandardCharsets.UTF_8);
            // The debug line is written before sending, with the {player} and {server}
            // placeholders replaced literally in the configured template.
            logger.debug(lang.getLogSendGSData().replace("{player}", user.playerName()).replace("{server}", conn.getServerInfo().getName()));
            conn.sendPluginMessage(IDENTIFIER, bytes);
        });
    }

    @Override
    public void sendRequiredStatus(UserIdentity user, boolean required) {
        server.getPlayer(user.playerUuid()).flatMap(Player::getCurrentServer).ifPresent(conn -> {
            // For required = true, Gson yields the text true, which is stored as the Message
            // content.
            String content = WireSerializer.GSON.toJson(required);
            byte[] bytes = WireSerializer.GSON.toJson(new Message(Message.REQUIRED_STATUS, content)).getBytes(StandardCharsets.UTF_8);
            logger.debug(lang.getLogSendGSRequiredData().replace("{player}", user.playerName()).replace("{server}", conn.getServerInfo().getName()));
            conn.sendPluginMessage(IDENTIFIER, bytes);
        });
    }

    @Override
    public void sendQR(UserIdentity user, String qr) {
        server.getPlayer(user.playerUuid()).flatMap(Player::getCurrentServer).ifPresent(conn -> {
            // Serializing a String adds JSON quotes, so a qr of abc becomes "abc" with the quotes
            // included, not the raw text.
            String content = WireSerializer.GSON.toJson(qr);
            byte[] bytes = WireSerializer.GSON.toJson(new Message(Message.QR, content)).getBytes(StandardCharsets.UTF_8);
            logger.debug(lang.getLogSendQRData().replace("{player}", user.playerName()).replace("{server}", conn.getServerInfo().getName()));
            conn.sendPluginMessage(IDENTIFIER, bytes);
        });
    }

    @Override
    public void hideQR(UserIdentity user) {
        server.getPlayer(user.playerUuid()).flatMap(Player::getCurrentServer).ifPresent(conn -> {
            // The empty content skips Gson, so unlike the other message types it is not valid JSON
            // on its own.
            String content = "";
            byte[] bytes = WireSerializer.GSON.toJson(new Message(Message.QR_HIDE, content)).getBytes(StandardCharsets.UTF_8);
            logger.debug(lang.getLogSendQRHide().replace("{player}", user.playerName()).replace("{server}", conn.getServerInfo().getName()));
            conn.sendPluginMessage(IDENTIFIER, bytes);
        });
    }

    @Override
    public void sendDisabled(boolean disable) {
        // Every registered backend gets the same disable flag, whether or not any players are on
        // it.
        server.getAllServers().forEach(info -> {
            String content = WireSerializer.GSON.toJson(disable);
            byte[] bytes = WireSerializer.GSON.toJson(new Message(Message.DISABLE, content)).getBytes(StandardCharsets.UTF_8);
            logger.debug(lang.getLogSendGSDisable().replace("{server}", info.getServerInfo().getName()));
            info.sendPluginMessage(IDENTIFIER, bytes);
        });
    }

    @Override
    public void sendDisabled(String serverName, boolean disable) {
        // An unknown server name leaves the Optional empty, so nothing is sent or logged.
        server.getServer(serverName).ifPresent(info -> {
            String content = WireSerializer.GSON.toJson(disable);
            byte[] bytes = WireSerializer.GSON.toJson(new Message(Message.DISABLE, content)).getBytes(StandardCharsets.UTF_8);
            logger.debug(lang.getLogSendGSDisable().replace("{server}", info.getServerInfo().getName()));
            info.sendPluginMessage(IDENTIFIER, bytes);
        });
    }

}
