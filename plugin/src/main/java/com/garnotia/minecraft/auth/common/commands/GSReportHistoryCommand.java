/*
 * Pages through all report logs on the server. The optional page is parsed with the shared
 * parsePage, the total count is fetched first to compute and clamp the page count, and then only
 * that page's range is requested from ReportLogManager. Lines use the shared formatEntry under a
 * header. Unlike the per-player lists, nothing is filtered or sorted here.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.permissions.Permission;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import java.util.List;

/**
 * Lists every report log of the server, PAGE_SIZE to a page: {@code [page]}.
 */
public class GSReportHistoryCommand extends ICommand {

    private final ReportLogManager reportLogManager;

    public GSReportHistoryCommand(GSAuthPlugin core, ReportLogManager reportLogManager) {
        super(core);
        this.reportLogManager = reportLogManager;
    }

    @Override
    public String getName() {
        return "gsreporthistory";
    }

    @Override
    public List<String> getAliases() {
        return List.of();
    }

    @Override
    public String getPermission() {
        return Permission.REPORT_HISTORY.toString();
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }
        if (args.length > 1) {
            sender.sendMessage(Component.text("/" + getName() + " [page]").color(NamedTextColor.RED));
            return;
        }
        Integer page = args.length == 1 ? GSPunishmentListCommand.parsePage(args[0]) : Integer.valueOf(1);
        if (page == null) {
            sender.sendMessage(withPrefix(core.getLang().getCommandPageNumberPositive()));
            return;
        }
        // join() blocks on the count; a zero count sends the no-reports message and no header.
        long count = reportLogManager.getCount().join();
        if (count == 0) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoReportsServer()));
            return;
        }
        // A page past the end shows the last one.
        int pageSize = GSPunishmentListCommand.PAGE_SIZE;
        // Ceiling division on the long count, cast to int after dividing: 95 logs give 10 pages.
        int pageCount = (int) ((count + pageSize - 1) / pageSize);
        // A page past the end shows the last one.
        int shown = Math.min(page, pageCount);
        // For page 2 the bounds are 10 and 20. The logs are printed in the order the manager
        // returns them.
        List<ReportLog> logs = reportLogManager.getAllReportLogs((shown - 1) * pageSize, shown * pageSize).join();
        sender.sendMessage(withPrefix(core.getLang().getCommandReportHistoryHeader()
                .replace("{page}", Integer.toString(shown))
                .replace("{pagecount}", Integer.toString(pageCount))));
        logs.forEach(log -> sender.sendMessage(GSPunishmentListCommand.formatEntry(core.getLang(), log)));
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        // No suggestions are offered, not even for the page number.
        return List.of();
    }
}
