/*
 * Player operations a host platform supplies: chat, action bar, boss bar, title, books, commands,
 * kicks, identity and locale. The two default send methods route a configured message onto these
 * primitives, and the compound form returns one future that controls the boss bar and title
 * futures.
 */
package com.garnotia.minecraft.auth.common.abstraction;

import com.garnotia.minecraft.auth.common.configuration.MessageConfiguration;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

public interface IPlayer extends ISender {

	/**
	 * The boss bar is always solid purple, and the title gets an empty subtitle. Any slot besides
	 * the three named goes to chat. For action bar and chat, the result is a new future that this
	 * method never completes.
	 */
	default CompletableFuture<Void> send(MessageConfiguration.MessageSlot slot, String message, int time)
	{
		switch (slot) {
			case ACTIONBAR:
				sendActionBar(message);
				return new CompletableFuture<>();
			case BOSSBAR:
				return sendBossbar(message, MessageConfiguration.BossBarStyle.SOLID, MessageConfiguration.BossBarColor.PURPLE, time);
			case TITLE:
				return sendTitle(message, "", time);
			default:
				sendMessage(message);
				return new CompletableFuture<>();
		}
	}

	default CompletableFuture<Void> send(MessageConfiguration.MessageCompound message)
	{
		// Capacity 2, since only the boss bar and title parts produce futures.
		final List<CompletableFuture<Void>> futures = new ArrayList<>(2);

		// Enabled parts go out in a fixed order: action bar, boss bar, chat, title, then commands.
		if (message.isActionbarEnabled())
			sendActionBar(message.getActionbarMessage());
		if (message.isBossbarEnabled())
			futures.add(sendBossbar(
				message.getBossbarMessage(),
				message.getBossbarStyle(),
				message.getBossbarColor(),
				message.getBossbarTime()
			));
		if (message.isChatEnabled())
			sendMessage(message.getChatMessage());
		if (message.isTitleEnabled())
			futures.add(sendTitle(message.getTitleMessage(), message.getSubtitleMessage(), message.getTitleTime()));
		if (message.isCommandsEnabled())
			executeCommands(message.getCommands());

		// Calling complete(value) on the result first completes each collected future, then this
		// one. Completing it any other way, such as exceptionally, does not reach them.
		return new CompletableFuture<Void>() {
			@Override
			public boolean complete(Void value) {
				futures.forEach(f -> f.complete(value));
				return super.complete(value);
			}
		};
	}

	void sendActionBar(String message);

	void sendActionBar(Component message);

	void openBook(Book book);

	/**
	 * The backend server the player is on; empty where the host has no such notion.
	 */
	Optional<String> getServerName();

	CompletableFuture<Void> sendBossbar(String message, MessageConfiguration.BossBarStyle style, MessageConfiguration.BossBarColor color, int time);

	@Override
	void sendMessage(String message);

	CompletableFuture<Void> sendTitle(String message, String submessage, int time);

	void executeCommands(List<String> commands);

	UserIdentity identity();

	void kick(Component message);

	boolean same(IPlayer player);

	Locale getLocale();

}
