/*
 * Lists a player's ban entries by giving GSPunishmentListCommand a log filter, an empty-result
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

public class GSBanListCommand extends GSPunishmentListCommand {

    public GSBanListCommand(GSAuthPlugin core, ReportLogManager reportLogManager, IPlayerStorage playerStorage) {
        super(core, reportLogManager, playerStorage);
    }

    @Override
    Predicate<? super ReportLog> getPunishmentsFilter() {
        // A case-sensitive substring test, so any log type whose text contains 'Ban' passes, not
        // just one exact type.
        return reportLog -> reportLog.getType().contains("Ban");
    }

    @Override
    String getMsgCommandNoPunishmentsPlayer() {
        return core.getLang().getCommandNoBansPlayer();
    }

    @Override
    String getMsgCommandPunishmentListHeader() {
        return core.getLang().getCommandBanListHeader();
    }

    @Override
    public String getName() {
        return "gsbanlist";
    }

    @Override
    public List<String> getAliases() {
        return List.of("banlist", "blist");
    }

    @Override
    public String getPermission() {
        return Permission.BAN_LIST.toString();
    }

}
