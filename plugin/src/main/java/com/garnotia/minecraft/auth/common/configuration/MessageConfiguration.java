/*
 * Loads from a YAML file, under a messages root node, the join, rejoin, reminder and success
 * message settings, the warning, mute, unmute and ban texts, and the reminder timer delay.
 * loadConfig makes sure the file exists, loads it, lets loadValues copy each value into the fields
 * and saves the tree back, so absent keys and comments are added to the file. Each section becomes
 * a MessageCompound built by loadMessageCompound, which falls back to the field's current compound
 * for any missing key. Enum and list values go through tryGet and tryGetList, which log and keep
 * the fallback when conversion fails. Until loadConfig runs, the getters return the built-in
 * defaults.
 */
package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.bossbar.BossBar;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.loader.HeaderMode;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * This configuration class loads the gs-auth message settings from a YAML file.
 */
public class MessageConfiguration {
	/**
	 * Fields hold built-in defaults; loadValues replaces each with the file value when present.
	 */
	private final File file;
	/**
	 * Receives the creation, load and save errors and the warnings for rejected or unrecognized
	 * values.
	 */
	private final ILogger ilogger;

	/**
	 * Each section passes its own compound as the fallback, so defaults differ per section.
	 */
	protected MessageCompound firstJoinMessageCompound = new MessageCompound(
			true, "&5Search for GarnoTia in your phone app store.",
			false, "", BossBarColor.BLUE, BossBarStyle.SOLID, 0,
			true, "&5Welcome to the server: Use GarnoTia to join our guild!",
			false, "", "", 0,
			false, List.of()
	);
	/**
	 * Unlike first join, the rejoin defaults turn the boss bar on with a time of 20 and leave the
	 * action bar off.
	 */
	protected MessageCompound rejoinMessageCompound = new MessageCompound(
			false, "&5Search for GarnoTia in your phone's app store.",
			true, "&bAuthenticate with GarnoTia", BossBarColor.BLUE, BossBarStyle.SOLID, 20,
			true, "&5Welcome back! Check your smartphone to authenticate.",
			false, "", "", 0,
			false, List.of()
	);
	protected MessageCompound reminderMessageCompound = new MessageCompound(
			false, "",
			false, "", BossBarColor.BLUE, BossBarStyle.SOLID, 0,
			true, "&5Remember to authenticate with the GarnoTia app!",
			false, "", "", 0,
			false, List.of()
	);
	/**
	 * Chat is on in all four default compounds, but only this one turns the title on, with a time
	 * of 10.
	 */
	protected MessageCompound successMessageCompound = new MessageCompound(
			false, "",
			false, "", BossBarColor.BLUE, BossBarStyle.SOLID, 0,
			true, "&5Success! You have authenticated and now have all your permissions.",
			true, "&5Success!", "&5Enjoy the server.", 10,
			false, List.of()
	);
	protected String messageOnWarning = "You have been warned!";
	protected String messageOnMute = "You have been muted!";
	protected String messageOnUnmute = "You have been unmuted. Please relog to be able to chat again.";
	/**
	 * Read from the key on-ban-or-kick-extra, whose name differs from the field's.
	 */
	protected String messageOnBanExtra = "Please contact us if you want to appeal.";
	/**
	 * Read from messages.reminder.timer-delay; only zero or positive values from the file replace
	 * it.
	 */
	protected int reminderMessageTimerDelay = 3000;

	public MessageConfiguration(File file, ILogger ilogger) {
		this.file = file;
		this.ilogger = ilogger;
	}

	/**
	 * Declared final, so subclasses change what is read only through loadValues, not the create,
	 * load, apply and save order. Because fallbacks are the current field values, a second call
	 * keeps values from the first load for keys since removed from the file.
	 */
	public final void loadConfig() {
		// Creates parent folders first so createNewFile can succeed; an existing file is left as
		// is.
		file.getParentFile().mkdirs();
		try {
			// createNewFile returns false without error when the file already exists; if it
			// throws, the error is logged and loading still goes on.
			file.createNewFile();
		} catch (IOException e) {
			ilogger.error("Error while creating the config file: " + e.getLocalizedMessage());
		}

		// Indent width and block style decide how save later lays out the file; the loader reads
		// the same file it writes.
		YamlConfigurationLoader.Builder builder =
				YamlConfigurationLoader.builder()
						.indent(3)
						.file(file)
						.nodeStyle(NodeStyle.BLOCK)
						.headerMode(HeaderMode.PRESERVE);

		// With copy-defaults on, each getter called with a fallback on an absent node stores that
		// fallback in the tree, so the save below writes every missing key into the file.
		builder.defaultOptions(opts -> opts.shouldCopyDefaults(true));
		final YamlConfigurationLoader loader = builder.build();

		final CommentedConfigurationNode root;
		try {
			// A freshly created empty file loads as an empty tree, so every read in loadValues
			// takes its fallback.
			root = loader.load();
		} catch (IOException e) {
			ilogger.error("An error occurred while loading this configuration: " + e.getMessage());
			if (e.getCause() != null) {
				// Only the cause's stack trace is printed; the logged line carries the exception's
				// own message.
				e.getCause().printStackTrace();
			}
			// On a load failure every field keeps its default and the file is not rewritten.
			return;
		}

		// loadValues is called virtually, so a subclass override runs here and its reads are saved
		// too.
		loadValues(root);

		try {
			// Saving after loadValues writes back comments added through commentIfAbsent;
			// HeaderMode.PRESERVE keeps the file's header.
			loader.save(root);
		} catch (ConfigurateException ex) {
			// A save failure is only logged; the fields already hold the values just read.
			ilogger.error("Failed to add config defaults: Failed to save config: " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Subclasses override this and call super first. Any exception stops reading, and values not
	 * yet reached keep their previous contents.
	 */
	protected void loadValues(CommentedConfigurationNode root) {
		try {
			//
			// Messages.
			//

			root.node("messages", "first-join")
					.commentIfAbsent("These messages will display to the player the very first time they join your server network.")
			;

			// First Join.
			firstJoinMessageCompound = loadMessageCompound(root, "first-join", this.firstJoinMessageCompound);

			// commentIfAbsent sets the comment only when the node has none, so a comment edited in
			// the file is kept across loads.
			root.node("messages", "rejoin")
					.commentIfAbsent("These messages will display to players with the following permission each time they log back into the server network.\n")
			;

			// Rejoin.
			rejoinMessageCompound = loadMessageCompound(root, "rejoin", this.rejoinMessageCompound);

			// Reminder.
			root.node("messages", "reminder")
					.commentIfAbsent("""
							If the player does not authenticate within a certain time limit, they will see this message.
							Use the timer setting with the amount of time in seconds between each reminder message.
							Required Permission: gsauth.message.reminder"""
					);

			reminderMessageCompound = loadMessageCompound(root, "reminder", this.reminderMessageCompound);

			// Reminder Message Timer.
			int reminderMessageTimerDelay = root.node("messages", "reminder", "timer-delay").getInt(this.reminderMessageTimerDelay);
			// Negative delays are rejected and the previous value kept, e.g. -5 leaves 3000; zero
			// is accepted.
			if (reminderMessageTimerDelay >= 0) {
				// The local shadows the field; the field is written only after the range check
				// passes.
				this.reminderMessageTimerDelay = reminderMessageTimerDelay;
			} else {
				// The logger fills {0} with the rejected value and {1} with the value kept.
				ilogger.error("Invalid message reminder timer delay {0}! Using {1} instead.", reminderMessageTimerDelay, this.reminderMessageTimerDelay);
			}

			// Success.
			root.node("messages", "success")
					.commentIfAbsent("""
							Sent once the player has successfully authenticated with their GarnoTia account.
							Required Permission: gsauth.message.success"""
					);

			successMessageCompound = loadMessageCompound(root, "success", this.successMessageCompound);


			// Admin Commands and Sentence Messages.

			messageOnWarning = root.node("messages", "on-warning").getString(this.messageOnWarning);
			// These sentence texts, like on-warning above, fall back to the current field value
			// when their key is absent.
			messageOnMute = root.node("messages", "on-mute").getString(this.messageOnMute);
			messageOnUnmute = root.node("messages", "on-unmute").getString(this.messageOnUnmute);
			messageOnBanExtra = root.node("messages", "on-ban-or-kick-extra").getString(this.messageOnBanExtra);
		} catch (Exception e) {
			// The exception is printed rather than sent to ilogger, and loadConfig still saves the
			// tree afterwards.
			e.printStackTrace();
		}
	}

	/**
	 * All keys live under messages.<sectionName>; anything absent takes the matching value from
	 * defaults.
	 */
	private MessageCompound loadMessageCompound(CommentedConfigurationNode root, String sectionName, MessageCompound defaults) {
		// Every key is read from messages.<sectionName>; for example, an absent
		// messages.first-join.actionbar-enabled yields true from the first-join defaults.
		boolean actionbarEnabled = root.node("messages", sectionName, "actionbar-enabled").getBoolean(defaults.isActionbarEnabled());
		String actionbarMessage = root.node("messages", sectionName, "actionbar-message").getString(defaults.getActionbarMessage());
		boolean bossbarEnabled = root.node("messages", sectionName, "bossbar-enabled").getBoolean(defaults.isBossbarEnabled());
		String bossbarMessage = root.node("messages", sectionName, "bossbar-message").getString(defaults.getBossbarMessage());
		// Enums go through tryGet, so an unknown name such as "ORANGE" logs and falls back instead
		// of aborting loadValues.
		var bossbarColor = tryGet(root, BossBarColor.class, defaults.getBossbarColor(), sectionName + " bossbar color","messages", sectionName, "bossbar-color");
		var bossbarStyle = tryGet(root, BossBarStyle.class, defaults.getBossbarStyle(), sectionName + " bossbar style", "messages", sectionName, "bossbar-style");
		// Bossbar and title times are read as plain ints and passed on unchanged.
		int bossbarTime = root.node("messages", sectionName, "bossbar-time").getInt(defaults.getBossbarTime());
		boolean chatEnabled = root.node("messages", sectionName, "chat-enabled").getBoolean(defaults.isChatEnabled());
		String chatMessage = root.node("messages", sectionName, "chat-message").getString(defaults.getChatMessage());
		boolean titleEnabled = root.node("messages", sectionName, "title-enabled").getBoolean(defaults.isTitleEnabled());
		String titleMessage = root.node("messages", sectionName, "title-message").getString(defaults.getTitleMessage());
		String subtitleMessage = root.node("messages", sectionName, "subtitle-message").getString(defaults.getSubtitleMessage());
		int titleTime = root.node("messages", sectionName, "title-time").getInt(defaults.getTitleTime());
		// Only this key gets a comment added, and the chained call still returns the node, so the
		// boolean is read from it.
		boolean commandsEnabled =
				root.node("messages", sectionName, "commands-enabled")
						.commentIfAbsent("You can also add commands that run if you prefer.")
						.getBoolean(defaults.isCommandsEnabled());
		// The default lists in all four built-in compounds are empty, so a section without
		// commands yields an empty list.
		List<String> commands = tryGetList(root, String.class, defaults.getCommands(), sectionName + " commands", "messages", sectionName, "commands");

		// Arguments are positional and several share a type, so their order must match the
		// constructor's parameters exactly; a swap of two Strings or booleans would still compile.
		return new MessageCompound(
				actionbarEnabled,
				actionbarMessage,
				bossbarEnabled,
				bossbarMessage,
				bossbarColor,
				bossbarStyle,
				bossbarTime,
				chatEnabled,
				chatMessage,
				titleEnabled,
				titleMessage,
				subtitleMessage,
				titleTime,
				commandsEnabled,
				commands
		);
	}

	/**
	 * Each load replaces the compound objects, so a caller holding an earlier one keeps the old
	 * values.
	 */
	public MessageCompound getFirstJoinMessageCompound() {
		return firstJoinMessageCompound;
	}

	public MessageCompound getRejoinMessageCompound() {
		return rejoinMessageCompound;
	}

	public MessageCompound getReminderMessageCompound() {
		return reminderMessageCompound;
	}

	public MessageCompound getSuccessMessageCompound() {
		return successMessageCompound;
	}

	public String getMessageOnWarning() {
		return messageOnWarning;
	}

	public String getMessageOnMute() {
		return messageOnMute;
	}

	public String getMessageOnUnmute() {
		return messageOnUnmute;
	}

	public String getMessageOnBanExtra() {
		return messageOnBanExtra;
	}

	public int getReminderMessageTimerDelay() {
		return reminderMessageTimerDelay;
	}

	/**
	 * Returns def when the node cannot be converted; def must be non-null, since its toString is
	 * logged.
	 */
	protected <T> T tryGet(CommentedConfigurationNode root, Class<T> clazz, T def, String friendlyOptionName, Object... path) {
		try {
			// An absent node returns def, which copy-defaults also stores in the tree; only a
			// value that cannot be converted reaches the catch.
			return root.node(path).get(clazz, def);
		} catch (Exception e) {
			// The logger fills {0} with the raw text of the node and {1} with the fallback.
			ilogger.error("Unrecognized " + friendlyOptionName + " {0}! Using {1} instead.", root.node(path).getString(), def.toString());
			return def;
		}
	}

	/**
	 * Same fallback as tryGet, for a list of values.
	 */
	protected <T> List<T> tryGetList(CommentedConfigurationNode root, Class<T> clazz, List<T> def, String friendlyOptionName, Object... path) {
		try {
			// Works like tryGet, but converts each list element to clazz.
			return root.node(path).getList(clazz, def);
		} catch (Exception e) {
			ilogger.error("Unrecognized " + friendlyOptionName + " {0}! Using {1} instead.", root.node(path).getString(), def.toString());
			return def;
		}
	}

	/**
	 * Lookup is case-insensitive; a null name throws NullPointerException.
	 */
	public enum MessageSlot {
		ACTIONBAR,
		BOSSBAR,
		CHAT,
		TITLE,
		;

		private static final Map<String, MessageSlot> byName;
		static {
			byName = new HashMap<>();
			// Keys are the lowercased constant names, so getByName("Chat") finds CHAT; both sides
			// use the default locale.
			Arrays.stream(values()).forEach(slot -> byName.put(slot.name().toLowerCase(), slot));
		}

		public static Optional<MessageSlot> getByName(String name) {
			// An unknown name gives an empty Optional.
			return Optional.ofNullable(byName.get(name.toLowerCase()));
		}
	}

	public enum BossBarStyle {
		/**
		 * Each style maps to an Adventure overlay; SOLID becomes PROGRESS and the segmented styles
		 * map to the matching notch counts.
		 */
		SOLID(BossBar.Overlay.PROGRESS),
		SEGMENTED_6(BossBar.Overlay.NOTCHED_6),
		SEGMENTED_10(BossBar.Overlay.NOTCHED_10),
		SEGMENTED_12(BossBar.Overlay.NOTCHED_12),
		SEGMENTED_20(BossBar.Overlay.NOTCHED_20);

		private final BossBar.Overlay adventureOverlay;

		BossBarStyle(BossBar.Overlay adventureOverlay) {
			this.adventureOverlay = adventureOverlay;
		}

		public BossBar.Overlay getAdventureOverlay() {
			return adventureOverlay;
		}
	}

	public enum BossBarColor {
		BLUE,
		GREEN,
		PINK,
		PURPLE,
		RED,
		WHITE,
		YELLOW;

		public BossBar.Color getAdventureColor() {
			// Resolved by constant name, so each constant here must share its name with an
			// Adventure BossBar.Color; BLUE gives BossBar.Color.BLUE.
			return BossBar.Color.valueOf(name());
		}
	}

	/**
	 * Field initializers apply only to the no-argument constructor; the full constructor
	 * overwrites every field.
	 */
	public static class MessageCompound {
		private boolean actionbarEnabled = false;
		private String actionbarMessage = "&9This is an example actionbar message that will be sent.";
		private boolean bossbarEnabled = false;
		private String bossbarMessage = "&fExample bossbar";
		private BossBarColor bossbarColor = BossBarColor.PURPLE;
		private BossBarStyle bossbarStyle = BossBarStyle.SOLID;
		private int bossbarTime = 30;
		private boolean chatEnabled = false;
		private String chatMessage = "&9This is an example chat message that will be sent.";
		private boolean titleEnabled = false;
		private String titleMessage = "&9Example Title";
		private String subtitleMessage = "&9Example Sub Title";
		private int titleTime = 30;
		private boolean commandsEnabled = false;
		private List<String> commands = new ArrayList<>();

		public MessageCompound() {
		}

		public MessageCompound(boolean actionbarEnabled, String actionbarMessage, boolean bossbarEnabled, String bossbarMessage, BossBarColor bossbarColor, BossBarStyle bossbarStyle, int bossbarTime, boolean chatEnabled, String chatMessage, boolean titleEnabled, String titleMessage, String subtitleMessage, int titleTime, boolean commandsEnabled, List<String> commands) {
			this.actionbarEnabled = actionbarEnabled;
			this.actionbarMessage = actionbarMessage;
			this.bossbarEnabled = bossbarEnabled;
			this.bossbarMessage = bossbarMessage;
			this.bossbarColor = bossbarColor;
			this.bossbarStyle = bossbarStyle;
			this.bossbarTime = bossbarTime;
			this.chatEnabled = chatEnabled;
			this.chatMessage = chatMessage;
			this.titleEnabled = titleEnabled;
			this.titleMessage = titleMessage;
			this.subtitleMessage = subtitleMessage;
			this.titleTime = titleTime;
			this.commandsEnabled = commandsEnabled;
			// The list is stored as passed, not copied.
			this.commands = commands;
		}

		public boolean isActionbarEnabled() {
			return actionbarEnabled;
		}

		public String getActionbarMessage() {
			return actionbarMessage;
		}

		public boolean isBossbarEnabled() {
			return bossbarEnabled;
		}

		public String getBossbarMessage() {
			return bossbarMessage;
		}

		public BossBarColor getBossbarColor() {
			return bossbarColor;
		}

		public BossBarStyle getBossbarStyle() {
			return bossbarStyle;
		}

		public int getBossbarTime() {
			return bossbarTime;
		}

		public boolean isChatEnabled() {
			return chatEnabled;
		}

		public String getChatMessage() {
			return chatMessage;
		}

		public boolean isTitleEnabled() {
			return titleEnabled;
		}

		public String getTitleMessage() {
			return titleMessage;
		}

		public String getSubtitleMessage() {
			return subtitleMessage;
		}

		public int getTitleTime() {
			return titleTime;
		}

		public boolean isCommandsEnabled() {
			return commandsEnabled;
		}

		/**
		 * Returns a read-only view, so later changes to the stored list show through.
		 */
		public List<String> getCommands() {
			return Collections.unmodifiableList(commands);
		}
	}
}
