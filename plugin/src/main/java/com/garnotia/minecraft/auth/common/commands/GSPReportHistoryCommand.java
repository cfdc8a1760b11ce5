/*
 * Shows a player's full report log by giving GSPunishmentListCommand a filter that accepts
 * everything, plus report-specific empty and header messages. Its name, gspreporthistory, is the
 * command GSCheckCommand dispatches after listing alts.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;

import java.util.List;
import java.util.function.Predicate;

public class GSPReportHistoryCommand extends GSPunishmentListCommand {

    public GSPReportHistoryCommand(GSAuthPlugin core, ReportLogManager reportLogManager, IPlayerStorage playerStorage) {
        super(core, reportLogManager, playerStorage);
    }

    @Override
    Predicate<? super ReportLog> getPunishmentsFilter() {
        // Accepts every entry, so the list holds every report log type, bans and kicks included.
        return reportLog -> true;
    }

    @Override
    String getMsgCommandNoPunishmentsPlayer() {
        return core.getLang().getCommandNoReportsPlayer();
    }

    @Override
    String getMsgCommandPunishmentListHeader() {
        return core.getLang().getCommandReportListHeader();
    }

    @Override
    public String getName() {
        return "gspreporthistory";
    }

    @Override
    public List<String> getAliases() {
        return List.of("preporthistory", "playerhistory", "phistory", "phist", "preportlist", "prlist");
    }

    @Override
    public String getPermission() {
        return Permission.REPORT_PHISTORY.toString();
    }

}
