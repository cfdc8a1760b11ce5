/*
 * Adapts the general punishment list command to mutes by supplying a report-log type filter, the
 * language texts for an empty result and for the list header, and its own command name, aliases
 * and permission.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;

import java.util.List;
import java.util.function.Predicate;

/**
 * Lists a player's report logs whose type is a mute.
 */
public class GSMuteListCommand extends GSPunishmentListCommand {

    /**
     * All dependencies go unchanged to the parent constructor; this class keeps no state of its
     * own.
     */
    public GSMuteListCommand(GSAuthPlugin core, ReportLogManager reportLogManager, IPlayerStorage playerStorage) {
        super(core, reportLogManager, playerStorage);
    }

    @Override
    Predicate<? super ReportLog> getPunishmentsFilter() {
        // Any type ending in "Mute" matches, case-sensitively, so "Unmute" does not.
        return reportLog -> reportLog.getType().endsWith("Mute");
    }

    /**
     * Both language texts are read from the core's language object on each call, not cached.
     */
    @Override
    String getMsgCommandNoPunishmentsPlayer() {
        return core.getLang().getCommandNoMutesPlayer();
    }

    @Override
    String getMsgCommandPunishmentListHeader() {
        return core.getLang().getCommandMuteListHeader();
    }

    @Override
    public String getName() {
        return "gsmutelist";
    }

    /**
     * List.of returns an immutable list, so callers cannot add aliases to it.
     */
    @Override
    public List<String> getAliases() {
        return List.of("mutelist", "mlist");
    }

    @Override
    public String getPermission() {
        return Permission.MUTE_LIST.toString();
    }

}
