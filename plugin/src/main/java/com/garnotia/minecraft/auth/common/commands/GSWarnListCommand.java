/*
 * Specializes the shared punishment-list command for warnings. The base class does the listing,
 * and this subclass supplies the report-log filter, the empty and header messages, the command
 * name, aliases and permission.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;

import java.util.List;
import java.util.function.Predicate;

public class GSWarnListCommand extends GSPunishmentListCommand {

    public GSWarnListCommand(GSAuthPlugin core, ReportLogManager reportLogManager, IPlayerStorage playerStorage) {
        super(core, reportLogManager, playerStorage);
    }

    @Override
    Predicate<? super ReportLog> getPunishmentsFilter() {
        // This is an exact, case-sensitive match, so a report log whose type is "warn" would not
        // be listed.
        return (reportLog) -> reportLog.getType().equals("Warn");
    }

    @Override
    String getMsgCommandNoPunishmentsPlayer() {
        return core.getLang().getCommandNoWarnsPlayer();
    }

    @Override
    String getMsgCommandPunishmentListHeader() {
        return core.getLang().getCommandWarnListHeader();
    }

    @Override
    public String getName() {
        return "gswarnlist";
    }

    @Override
    public List<String> getAliases() {
        return List.of("warnlist", "wlist");
    }

    @Override
    public String getPermission() {
        return Permission.WARN_LIST.toString();
    }

}
