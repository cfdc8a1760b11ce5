package com.garnotia.minecraft.auth.common.permissions;

/**
 * List of permission nodes used by this plugin. Follows the 'gsauth.[feature].[subfeature]' pattern.
 */
public enum Permission {

	/**
	 * Ban a user.
	 */
	BAN_PERMANENT,

	/**
	 * Ban a user with a time limit.
	 */
	BAN_TEMPORARY,

	/**
	 * Unban a user.
	 */
	UNBAN,

	/**
	 * Ban an IP address.
	 */
	BANIP_PERMANENT,

	/**
	 * Ban an IP address with a time limit.
	 */
	BANIP_TEMPORARY,

	/**
	 * Unban an IP address.
	 */
	UNBANIP,

	/**
	 * Mute a user.
	 */
	MUTE_PERMANENT,

	/**
	 * Mute a user with a time limit.
	 */
	MUTE_TEMPORARY,

	/**
	 * Unmute a user.
	 */
	UNMUTE,

	/**
	 * Open the report-history menu.
	 */
	REPORT_HISTORY,

	/**
	 * List all you reports.
	 */
	REPORT_LIST,

	/**
	 * Ask to link your account.
	 */
	LINK,

	/**
	 * Link another users account.
	 */
	LINK_OTHER,

	/**
	 * Perform the room command.
	 */
	ROOM,

	/**
	 * Perform the room command for another player.
	 */
	ROOM_OTHER,

	/**
	 * List messages of a player.
	 */
	MESSAGE_SUCCESS,

	/**
	 * List messages to remind a player.
	 */
	MESSAGE_REMINDER,

	/**
	 * Kick a player.
	 */
	KICK,

	/**
	 * Warn a player.
	 */
	WARN,

	/**
	 * Reload the configuration and whitelists.
	 */
	RELOAD;

	// the permission string

	private final String permission;

	/**
	 * The node comes from the constant name, lowercased, with underscores turned into dots. For
	 * example, BAN_TEMPORARY gives "gsauth.ban.temporary". Renaming a constant changes its node.
	 */
	Permission() {
		this.permission = "gsauth."
						+ super.name().toLowerCase().replace("_", ".");
	}

	/**
	 * Returns the permission node, not the constant name. Use name() for the latter.
	 */
	@Override
	public String toString() {
		return this.permission;
	}

}
