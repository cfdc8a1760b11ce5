package com.garnotia.minecraft.auth.common.permissions;

public enum Permission {

    BAN_PERMANENT,
    BAN_TEMPORARY,
    UNBAN,
    BANIP_PERMANENT,
    BANIP_TEMPORARY,
    UNBANIP,
    MUTE_PERMANENT,
    MUTE_TEMPORARY,
    UNMUTE,
    REPORT_HISTORY,
    REPORT_PHISTORY,
    MUTE_LIST,
    BAN_LIST,
    WARN_LIST,
    KICK_LIST,
    LINK,
    LINK_OTHER,
    VERIFYPLAYER,
    ROOM,
    ROOM_OTHER,
    MESSAGE_SUCCESS,
    MESSAGE_REMINDER,
    KICK,
    WARN,
    RELOAD,
    CHECK,
    CHECK_GSALTS,
    CHECK_IPALTS,
    CHECK_AGE;

    private final String permission;

    Permission() {
        // Derives the node from the constant name, e.g. CHECK_GSALTS becomes
        // "gsauth.check.gsalts".
        this.permission = "gsauth." + super.name().toLowerCase().replace("_", ".");
    }

    @Override
    public String toString() {
        // Returns the permission node, not the constant name. Use name() for the latter.
        return this.permission;
    }
}
