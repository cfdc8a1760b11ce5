/*
 * Sends control messages from the proxy to backend servers over one plugin messaging channel. Each
 * send wraps a type constant and a payload in a Message envelope, serializes it with the shared
 * Gson instance and encodes it as UTF-8 bytes. Player-directed sends go only to the server the
 * player is currently connected to. Disable messages go to every registered server or to one named
 * server. Each send writes a debug log line from the language configuration before the bytes go
 * out.
 */
package com.garnotia.minecraft.auth.bungeecord.platform;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.configuration.ProxyLanguageConfiguration;
import com.garnotia.minecraft.auth.common.platform.proxy.BackendServerCommunicator;
import com.garnotia.minecraft.auth.common.shared.messages.GSAuthUserAuthenticationStatus;
import com.garnotia.minecraft.auth.common.shared.messages.serializer.WireSerializer;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BungeecordBackendServerCommunicator implements BackendServerCommunicator
{
	/**
	 * Every message this class sends uses this channel name.
	 */
	public static final String IDENTIFIER = "gsauth:control";
	private final ProxyServer server;
	private final ILogger logger;
	private final ProxyLanguageConfiguration lang;

	public BungeecordBackendServerCommunicator(ProxyServer server, ILogger logger, ProxyLanguageConfiguration lang) {
		this.server = server;
		this.logger = logger;
		this.lang = lang;
	}

	@Override
	public void sendAuthStatus(UserIdentity user, GSAuthUserAuthenticationStatus message) {
		// A player who is offline, or not yet connected to a backend, yields an empty Optional, so
		// nothing is sent and nothing is logged.
		Optional.ofNullable(this.server.getPlayer(user.playerUuid()))
		 		.map(ProxiedPlayer::getServer)
				.ifPresent(conn -> {
					var content = WireSerializer.GSON.toJson(message);
					// The payload is already JSON text and is nested as a string inside the
					// envelope, so it is serialized twice. For example, an auth status object
					// becomes a JSON string, and that string is then escaped again as one envelope
					// field.
					var bytes = WireSerializer.GSON.toJson(new Message(Message.AUTH_STATUS, content)).getBytes(StandardCharsets.UTF_8);
					this.logger.debug(this.lang.getLogSendGSData().replace("{player}", user.playerName()).replace("{server}", conn.getInfo().getName()));
					conn.sendData(IDENTIFIER, bytes);
				});
	}

	@Override
	public void sendRequiredStatus(UserIdentity user, boolean requiredSet) {
		Optional.ofNullable(this.server.getPlayer(user.playerUuid()))
		 		.map(ProxiedPlayer::getServer)
				.ifPresent(conn -> {
					// For requiredSet true, the payload is the text true.
					var content = WireSerializer.GSON.toJson(requiredSet);
					var bytes = WireSerializer.GSON.toJson(new Message(Message.REQUIRED_STATUS, content)).getBytes(StandardCharsets.UTF_8);
					this.logger.debug(this.lang.getLogSendGSRequiredData().replace("{player}", user.playerName()).replace("{server}", conn.getInfo().getName()));
					conn.sendData(IDENTIFIER, bytes);
				});
	}

	@Override
	public void sendQR(UserIdentity user, String qr) {
		Optional.ofNullable(this.server.getPlayer(user.playerUuid()))
		 		.map(ProxiedPlayer::getServer)
				.ifPresent(conn -> {
					// Serializing the QR string adds JSON quotes, so a value abc becomes the
					// payload "abc" with its quotes.
					var content = WireSerializer.GSON.toJson(qr);
					var bytes = WireSerializer.GSON.toJson(new Message(Message.QR, content)).getBytes(StandardCharsets.UTF_8);
					this.logger.debug(this.lang.getLogSendQRData().replace("{player}", user.playerName()).replace("{server}", conn.getInfo().getName()));
					conn.sendData(IDENTIFIER, bytes);
				});
	}

	@Override
	public void hideQR(UserIdentity user) {
		Optional.ofNullable(this.server.getPlayer(user.playerUuid()))
		 		.map(ProxiedPlayer::getServer)
				.ifPresent(conn -> {
					// Only the message type matters here, so the payload is left empty and is not
					// passed through Gson.
					var content = "";
					var bytes = WireSerializer.GSON.toJson(new Message(Message.QR_HIDE, content)).getBytes(StandardCharsets.UTF_8);
					this.logger.debug(this.lang.getLogSendQRHide().replace("{player}", user.playerName()).replace("{server}", conn.getInfo().getName()));
					conn.sendData(IDENTIFIER, bytes);
				});
	}

	@Override
	public void sendDisabled(boolean disabled) {
		// One message is sent for each registered server, whether or not a player is on it.
		this.server.getServers().values().forEach(info -> {
			var content = WireSerializer.GSON.toJson(disabled);
			var bytes = WireSerializer.GSON.toJson(new Message(Message.DISABLE, content)).getBytes(StandardCharsets.UTF_8);
			this.logger.debug(this.lang.getLogSendGSDisable().replace("{server}", info.getName()));
			info.sendData(IDENTIFIER, bytes);
		});
	}

	@Override
	public void sendDisabled(String servername, boolean disabled) {
		// If no server has this name, the Optional is empty, so nothing is sent and nothing is
		// logged.
		Optional.ofNullable(this.server.getServerInfo(servername))
				.ifPresent(info -> {
					var content = WireSerializer.GSON.toJson(disabled);
					var bytes = WireSerializer.GSON.toJson(new Message(Message.DISABLE, content)).getBytes(StandardCharsets.UTF_8);
					this.logger.debug(this.lang.getLogSendGSDisable().replace("{server}", info.getName()));
					info.sendData(IDENTIFIER, bytes);
				});
	}
}
