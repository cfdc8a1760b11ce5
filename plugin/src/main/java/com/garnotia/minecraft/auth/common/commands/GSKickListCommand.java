/*
 * Lists a player's kick entries by giving GSPunishmentListCommand a log filter, an empty-result
 * message and a list header from the language configuration.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;

import java.util.List;
import java.util.function.Predicate;

public class GSKickListCommand extends GSPunishmentListCommand {

    public GSKickListCommand(GSAuthPlugin core, ReportLogManager reportLogManager, IPlayerStorage playerStorage) {
        super(core, reportLogManager, playerStorage);
    }

    @Override
    Predicate<? super ReportLog> getPunishmentsFilter() {
        // An exact, case-sensitive match, unlike the ban list's substring test, so only the type
        // 'Kick' passes.
        return reportLog -> reportLog.getType().equals("Kick");
    }

    @Override
    String getMsgCommandNoPunishmentsPlayer() {
        return core.getLang().getCommandNoKicksPlayer();
    }

    @Override
    String getMsgCommandPunishmentListHeader() {
        return core.getLang().getCommandKickListHeader();
    }

    @Override
    public String getName() {
        return "gskicklist";
    }

    @Override
    public List<String> getAliases() {
        return List.of("kicklist", "klist");
    }

    @Override
    public String getPermission() {
        return Permission.KICK_LIST.toString();
    }
}
