// Stand-in for the Velocity API's com.velocitypowered.api.proxy.Player: a connected player, an Adventure audience (called members only).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource, ChannelMessageSource, ChannelMessageSink {
	String getUsername();

	UUID getUniqueId();

	Locale getEffectiveLocale();

	InetSocketAddress getRemoteAddress();

	Optional<ServerConnection> getCurrentServer();

	void disconnect(Component reason);
}
