/*
 * Shared base for per-player punishment lists. execute checks the permission, accepts one or two
 * arguments, parses the optional page, resolves the player, then loads every report log for that
 * player through ReportLogManager. The logs are filtered with the subclass predicate, sorted
 * newest first and paged in memory. The static PAGE_SIZE, parsePage and formatEntry are
 * package-visible so GSReportHistoryCommand uses the same page size, page parsing and line format.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.api.Category;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.garnotia.minecraft.auth.common.util.Format;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Lists a player's report logs, newest first, PAGE_SIZE to a page: {@code <player> [page]}.
 * Subclasses choose which logs count and the texts.
 */
public abstract class GSPunishmentListCommand extends ICommand {

    /**
     * Also used by GSReportHistoryCommand, so both lists page by the same size.
     */
    static final int PAGE_SIZE = 10;

    private final ReportLogManager reportLogManager;
    private final IPlayerStorage playerStorage;

    protected GSPunishmentListCommand(GSAuthPlugin core, ReportLogManager reportLogManager, IPlayerStorage playerStorage) {
        super(core);
        this.reportLogManager = reportLogManager;
        this.playerStorage = playerStorage;
    }

    /**
     * Selects which of the player's report logs this list counts; applied before sorting and
     * paging.
     */
    abstract Predicate<? super ReportLog> getPunishmentsFilter();

    /**
     * Sent when no log passes the filter; its {player} placeholder is replaced.
     */
    abstract String getMsgCommandNoPunishmentsPlayer();

    /**
     * Header text; {player}, {page} and {pagecount} are replaced before sending.
     */
    abstract String getMsgCommandPunishmentListHeader();

    @Override
    public void execute(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) {
            sender.sendMessage(withPrefix(core.getLang().getCommandNoPermission()));
            return;
        }
        if (args.length < 1 || args.length > 2) {
            sender.sendMessage(Component.text("/" + getName() + " <" + core.getLang().getSnipPlayername() + "> [page]").color(NamedTextColor.RED));
            return;
        }
        // The page defaults to 1 when omitted; parsePage gives null for anything that is not a
        // whole number of at least 1.
        Integer page = args.length == 2 ? parsePage(args[1]) : Integer.valueOf(1);
        if (page == null) {
            sender.sendMessage(withPrefix(core.getLang().getCommandPageNumberPositive()));
            return;
        }
        GSAuthApi.LookupResult lookupResult = CommandUtils.lookupUserFromPlayerName(playerStorage, sender, args[0]);
        // A failed lookup ends the command without any message from this method.
        if (!lookupResult.success()) return;

        // The identity carries only the UUID with an empty name. All of the player's logs are
        // fetched and join() blocks, so even one page loads the full history before filtering in
        // memory.
        List<ReportLog> logs = reportLogManager.getReportLogs(JavaUserIdentity.of(lookupResult.playerUuid(), "")).join().stream()
                .filter(getPunishmentsFilter())
                .sorted(Comparator.comparing(ReportLog::getTimestamp).reversed())
                .collect(Collectors.toList());
        // An empty result sends no header, and it keeps pageCount at least 1 below.
        if (logs.isEmpty()) {
            sender.sendMessage(withPrefix(getMsgCommandNoPunishmentsPlayer().replace("{player}", lookupResult.playerName())));
            return;
        }
        // A page past the end shows the last one.
        int pageCount = (logs.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // Ceiling division then clamp: 23 logs give (23 + 9) / 10 = 3 pages, and a request for
        // page 5 shows page 3.
        int shown = Math.min(page, pageCount);
        sender.sendMessage(withPrefix(getMsgCommandPunishmentListHeader()
                .replace("{player}", lookupResult.playerName())
                .replace("{page}", Integer.toString(shown))
                .replace("{pagecount}", Integer.toString(pageCount))));
        // Page 3 of 23 logs covers indices 20 to 23 exclusive, three entries. Entry lines are sent
        // without the prefix.
        logs.subList((shown - 1) * PAGE_SIZE, Math.min(shown * PAGE_SIZE, logs.size()))
                .forEach(log -> sender.sendMessage(formatEntry(core.getLang(), log)));
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        if (!sender.hasPermission(getPermission())) return List.of();
        return switch (args.length) {
            // Only the player name is completed; the page number gets no suggestions.
            case 0, 1 -> playerStorage.getAllPlayerNames().join().stream()
                    .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
            default -> List.of();
        };
    }

    /**
     * The page number, or null unless it is a whole number of at least 1.
     */
    static Integer parsePage(String arg) {
        try {
            // parseInt also accepts a leading "+", and numbers beyond the int range throw, giving
            // null.
            int page = Integer.parseInt(arg);
            return page >= 1 ? page : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * One list line: date, player, type, localized category, who acted and the description.
     */
    static String formatEntry(LanguageConfiguration lang, ReportLog log) {
        // A null category prints as empty; an id that Category.getFromId does not know is printed
        // as the raw id.
        String category = log.getCategory() == null ? "" : Category.getFromId(log.getCategory()).map(c -> c.getLocalizedName(lang)).orElse(log.getCategory());
        // The description is appended after ": " only when it is non-null and non-empty.
        return Format.formatDate(log.getTimestamp(), null) + " " + log.getPlayerName() + " " + log.getType() + " (" + category + ") "
                + lang.getSnipBy() + " " + log.getReporterPlayerName() + (log.getDescription() == null || log.getDescription().isEmpty() ? "" : ": " + log.getDescription());
    }
}
