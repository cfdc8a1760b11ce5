/*
 * Connects this plugin's punishments with the LiteBans database in both directions. The kick, ban,
 * mute, warn, unban and unmute calls each queue one SQL statement on a single-thread executor and
 * return at once. Writes therefore reach LiteBans in call order, but no result or error comes back
 * to the caller. importData reads the bans, warnings, mutes and kicks tables on that same executor
 * and skips rows carrying this class's own origin tag. It converts each row into local Ban,
 * Warning, MuteEntry and ReportLog objects and hands them to the core managers, so a long import
 * delays queued writes.
 */
package com.garnotia.minecraft.auth.common.integration.impl;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.MuteEntry;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.db.model.Warning;
import com.garnotia.minecraft.auth.common.integration.Integration;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import litebans.api.Database;

import org.checkerframework.checker.nullness.qual.Nullable;

public class LiteBansIntegration implements Integration {

    /**
     * The one worker thread runs every LiteBans write and every import scan in submission order.
     * While an import's row loop is running, it holds that thread until the scan ends.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final GSAuthPlugin core;
    public LiteBansIntegration(GSAuthPlugin core) {
        this.core = core;
        // The result is discarded, so the call runs only for its own effect; anything it throws
        // propagates out of the constructor.
        Database.get();
    }

    @Override
    public String getPluginName() {
        // This name also builds the "LiteBans import" source label on imported records and fills
        // {integration} in import error messages.
        return "LiteBans";
    }

    @Override
    public void shutdown() {
        try {
            // shutdown does not cancel tasks that are already queued, so pending inserts and
            // updates still run during the wait below.
            exec.shutdown();
            // Queued writes get up to 10 seconds to finish. Any that are still pending after that
            // are abandoned, and every exception here is swallowed.
            // Waits up to 10 seconds for queued writes, and then returns whether or not they
            // finished. An interruption is swallowed. After shutdown the executor rejects new
            // tasks, so later actions submitted here throw.
            exec.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Throwable ignored) {}
    }

    @Override
    public void kick(UUID uuid, String playerName, UUID kicker, String kickerName, String reason, Date kickDate) {
        // The insert runs later on the executor and the caller gets no Future back; an
        // SQLException is only printed, so the caller never learns of a failed write.
        exec.submit(() -> {
            String query = "INSERT INTO {kicks} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, " +
                    "`time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            // try-with-resources closes the statement even when executeUpdate throws.
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                // A kicker equal to new UUID(0,0) is stored as CONSOLE and Console. The import
                // methods map these back to new UUID(0,0) through their case-insensitive console
                // check.
                st.setString(3, kicker.equals(new UUID(0,0)) ? "CONSOLE" : kicker.toString());
                st.setString(4, kicker.equals(new UUID(0,0)) ? "Console" : kickerName);
                // A kick has no duration, so time and until both get the kick instant in epoch
                // milliseconds.
                st.setLong(5, kickDate.getTime());
                st.setLong(6, kickDate.getTime());
                st.setString(7, "*");
                // The "garnotia" origin tags rows written by this class. The import queries
                // exclude that origin so these rows are not imported back as foreign history.
                st.setString(8, "garnotia");
                // Positions 9 to 12 follow the column list: silent, ipban and ipban_wildcard are
                // false, and active is true.
                st.setBoolean(9, false);
                st.setBoolean(10, false);
                st.setBoolean(11, false);
                st.setBoolean(12, true);
                st.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void ban(UUID uuid, String playerName, UUID banner, String bannerName, String reason, Date banDate, @Nullable Date endDate) {
        exec.submit(() -> {
            String query = "INSERT INTO {bans} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_date`, " +
                    "`time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                st.setString(3, banner.equals(new UUID(0,0)) ? "CONSOLE" : banner.toString());
                st.setString(4, banner.equals(new UUID(0,0)) ? "Console" : bannerName);
                // removed_by_date is always filled: with the end date if there is one, otherwise
                // with the time the task runs, not the time ban was called.
                st.setTimestamp(5, new Timestamp(endDate != null ? endDate.getTime() : System.currentTimeMillis()));
                st.setLong(6, banDate.getTime());
                // A permanent ban is written as until = -1. importBans treats any until of zero or
                // below as having no end date, so a null endDate becomes -1 here and null again on
                // import, where it is logged as Permanent_Ban.
                st.setLong(7, endDate != null ? endDate.getTime() : -1L);
                st.setString(8, "*");
                st.setString(9, "garnotia");
                st.setBoolean(10, false);
                st.setBoolean(11, false);
                st.setBoolean(12, false);
                st.setBoolean(13, true);
                st.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void unban(UUID uuid, String playerName, UUID unbanner, String unbannerName, Date unbanDate) {
        exec.submit(() -> {
            // The WHERE clause closes every active ban row for this uuid, whether this class wrote
            // it or not; matching zero rows is not an error.
            String query = "UPDATE {bans} SET `active` = false, `removed_by_uuid` = ?, `removed_by_name` = ?, " +
                    "`removed_by_date` = ? WHERE `uuid` = ? AND `active` = true";
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, unbanner.equals(new UUID(0,0)) ? "CONSOLE" : unbanner.toString());
                st.setString(2, unbanner.equals(new UUID(0,0)) ? "Console" : unbannerName);
                // removed_by_date is a SQL timestamp, while time and until are stored as epoch
                // milliseconds.
                st.setTimestamp(3, new Timestamp(unbanDate.getTime()));
                st.setString(4, uuid.toString());
                st.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // The console command runs after the UPDATE, on the executor thread. It also runs when
            // the UPDATE threw, because the catch does not return. It names the player, not the
            // uuid.
            core.getServer().dispatchCommand(core.getServer().getConsole(), "litebans:unban " + playerName);
        });
    }

    @Override
    public void mute(UUID uuid, String playerName, UUID muter, String muterName, String reason, Date muteDate, @Nullable Date endDate) {
        exec.submit(() -> {
            String query = "INSERT INTO {mutes} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_date`, " +
                    "`time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                st.setString(3, muter.equals(new UUID(0,0)) ? "CONSOLE" : muter.toString());
                st.setString(4, muter.equals(new UUID(0,0)) ? "Console" : muterName);
                // Same scheme as ban: removed_by_date holds the end date or the task's run time,
                // and until = -1 marks a permanent mute that importMutes reads back as having no
                // end date.
                st.setTimestamp(5, new Timestamp(endDate != null ? endDate.getTime() : System.currentTimeMillis()));
                st.setLong(6, muteDate.getTime());
                st.setLong(7, endDate != null ? endDate.getTime() : -1L);
                st.setString(8, "*");
                st.setString(9, "garnotia");
                st.setBoolean(10, false);
                st.setBoolean(11, false);
                st.setBoolean(12, false);
                st.setBoolean(13, true);
                st.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void unmute(UUID uuid, String playerName, UUID unmuter, String unmuterName, Date unmuteDate) {
        exec.submit(() -> {
            // Closes every active mute row for the uuid before the unmute console command is
            // dispatched.
            String query = "UPDATE {mutes} SET `active` = false, `removed_by_uuid` = ?, `removed_by_name` = ?, " +
                    "`removed_by_date` = ? WHERE `uuid` = ? AND `active` = true";
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, unmuter.equals(new UUID(0,0)) ? "CONSOLE" : unmuter.toString());
                st.setString(2, unmuter.equals(new UUID(0,0)) ? "Console" : unmuterName);
                st.setTimestamp(3, new Timestamp(unmuteDate.getTime()));
                st.setString(4, uuid.toString());
                st.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Runs even when the UPDATE above failed with an SQLException.
            core.getServer().dispatchCommand(core.getServer().getConsole(), "litebans:unmute " + playerName);
        });
    }

    @Override
    public void warn(UUID uuid, String playerName, UUID warner, String warnerName, String reason, Date warnDate, @Nullable Date endDate) {
        exec.submit(() -> {
            // Same columns as the ban insert, plus warned.
            String query = "INSERT INTO {warnings} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_date`, " +
                    "`time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`, `warned`) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                st.setString(3, warner.equals(new UUID(0,0)) ? "CONSOLE" : warner.toString());
                st.setString(4, warner.equals(new UUID(0,0)) ? "Console" : warnerName);
                st.setTimestamp(5, new Timestamp(endDate != null ? endDate.getTime() : System.currentTimeMillis()));
                st.setLong(6, warnDate.getTime());
                st.setLong(7, endDate != null ? endDate.getTime() : -1L);
                st.setString(8, "*");
                st.setString(9, "garnotia");
                st.setBoolean(10, false);
                st.setBoolean(11, false);
                st.setBoolean(12, false);
                st.setBoolean(13, true);
                // Position 14 is the extra warned column, which starts false.
                st.setBoolean(14, false);
                st.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The four imports run strictly one after another, each starting only when the previous future
     * completes. If any stage completes exceptionally, the stages after it do not run. Completes
     * with the number of LiteBans rows read.
     */
    @Override
    public CompletableFuture<Integer> importData() {
        // Example: 3 ban rows, 2 warning rows, 0 mute rows and 4 kick rows give 3+2=5, then 5+0=5,
        // then 5+4=9. Unban and Unmute log entries are not counted. Each later import is called
        // only inside the previous thenCompose, so its query starts only after the earlier stage
        // is done.
        return importBans().thenCompose(b -> importWarnings().thenApply(w -> b + w))
                .thenCompose(n -> importMutes().thenApply(m -> n + m))
                .thenCompose(n -> importKicks().thenApply(k -> n + k));
    }

    @SuppressWarnings("deprecation")
    public CompletableFuture<Integer> importBans() {
        // Both lists are created here, filled on the executor thread and read by the later stages.
        // Completion of the supplyAsync future makes the filled lists visible to those stages.
        List<Ban> bans = new ArrayList<>();
        List<ReportLog> logs = new ArrayList<>();
        // The scan runs on exec, behind any queued writes. It returns null, and results travel
        // through the captured lists. On SQLException the error is logged and the rows read so far
        // are still passed to importBans and importLogs.
        return CompletableFuture.supplyAsync(() -> {
            // The IS NULL branch is needed because server_origin <> ? is not true for a NULL
            // origin in SQL; without it, rows with no origin would be skipped.
            String query = "SELECT * FROM {bans} WHERE server_origin <> ? OR server_origin IS NULL";
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, "garnotia");
                try (ResultSet res = st.executeQuery()) {
                    while (res.next()) {
                        // A uuid that UUID.fromString cannot parse throws
                        // IllegalArgumentException, which the SQLException catch does not handle.
                        // The future then completes exceptionally, the later stages are skipped
                        // and importData does not import this table.
                        UUID uuid        = UUID.fromString(res.getString("uuid"));
                        String reason    = res.getString("reason");
                        // If banner is console, ignore uuid
                        String bannerGmid = res.getString("banned_by_uuid").equalsIgnoreCase("console") ? "CONSOLE" : null;
                        // The check ignores case, so console or CONSOLE gives new UUID(0,0) with
                        // bannerGmid CONSOLE. Any other value must parse as a UUID and leaves
                        // bannerGmid null.
                        UUID bannerUuid  = res.getString("banned_by_uuid").equalsIgnoreCase("console") ? new UUID(0, 0) : UUID.fromString(res.getString("banned_by_uuid"));
                        String banner    = res.getString("banned_by_name").equalsIgnoreCase("console") ? "CONSOLE" : res.getString("banned_by_name");
                        Date banDate     = new Date(res.getLong("time"));
                        // getLong returns 0 for SQL NULL, so wasNull below tells a NULL apart from
                        // a stored zero.
                        long endDateMillis = res.getLong("until");

                        Date endDate = null;
                        // wasNull must come straight after getLong("until"), before any other
                        // getter. Example: until NULL or -1 gives endDate null (permanent); until
                        // 5000 gives new Date(5000).
                        if (!res.wasNull() && endDateMillis > 0) {
                            endDate = new Date(endDateMillis);
                        }

                        String uniqueServerId = res.getString("server_origin");
                        boolean active        = res.getBoolean("active");

                        // join blocks the executor thread for each row's player lookup. If storage
                        // holds no entry, gmd is null.
                        Optional<PlayerEntry> playerEntry = core.getPlayerStorage().get(JavaUserIdentity.of(uuid, "")).join();
                        String gmd = playerEntry.flatMap(PlayerEntry::getGuildMemberId).orElse(null);
                        String name = playerEntry.map(PlayerEntry::getPlayerName).orElse("");

                        Ban b = new Ban(0, true, core.getKeyManager().getServerId(),
                                uniqueServerId, banDate, endDate, gmd, uuid, name,
                                bannerGmid, bannerUuid, banner, getPluginName() + " import", false, reason, active);
                        bans.add(b);

                        // The log type depends only on endDate, so an until of zero or less is
                        // logged as Permanent_Ban.
                        String type = endDate == null ? "Permanent_Ban" : "Temporary_Ban";
                        ReportLog l = new ReportLog(0, true, type, core.getKeyManager().getServerId(), uniqueServerId,
                                banDate, gmd, uuid, name, bannerGmid, bannerUuid, banner,
                                getPluginName() + " import", reason);
                        logs.add(l);

                        // A non-null removed_by_uuid adds a second Unban log, dated at
                        // removed_by_date, with the remover as actor and the ban's target and
                        // reason. The ban itself keeps its stored active flag.
                        if (res.getString("removed_by_uuid") != null) {
                            UUID unbannerUuid = res.getString("removed_by_uuid").equalsIgnoreCase("console") ? new UUID(0, 0) : UUID.fromString(res.getString("removed_by_uuid"));
                            String unbanner   = res.getString("removed_by_name").equalsIgnoreCase("console") ? "CONSOLE" : res.getString("removed_by_name");
                            Date unbanTime    = new Date(res.getTimestamp("removed_by_date").getTime());

                            // Resolve the unbanner's guild member id
                            playerEntry = core.getPlayerStorage().get(JavaUserIdentity.of(unbannerUuid, "")).join();
                            String unbannerGmid = playerEntry.flatMap(PlayerEntry::getGuildMemberId).orElse(null);

                            l = new ReportLog(0, true, "Unban", core.getKeyManager().getServerId(), uniqueServerId,
                                    unbanTime, gmd, uuid, name, unbannerGmid, unbannerUuid, unbanner,
                                    getPluginName() + " import", reason);
                            logs.add(l);
                        }
                    }
                }
            } catch (SQLException e) {
                core.getLogger().error(core.getLang().getLogIntegrationImportBansFailed().replace("{integration}", getPluginName()));
                e.printStackTrace();
            }

            // importBans runs before importLogs. The stage result is the number of ban rows read,
            // not the number of logs written.
            return null;
        }, exec).thenCompose((i) -> core.getBanManager().importBans(bans))
        .thenCompose((i) -> core.getReportLogManager().importLogs(logs))
        .thenApply((i) -> bans.size());
    }

    @SuppressWarnings("deprecation")
    public CompletableFuture<Integer> importWarnings() {
        List<Warning> warnings = new ArrayList<>();
        List<ReportLog> logs = new ArrayList<>();
        // Same scan scheme as importBans: only rows from other origins are read, and on an SQL
        // failure the error is logged and the partial results are kept.
        return CompletableFuture.supplyAsync(() -> {
            String query = "SELECT * FROM {warnings} WHERE server_origin <> ? OR server_origin IS NULL";
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, "garnotia");
                try (ResultSet res = st.executeQuery()) {
                    while (res.next()) {
                        UUID uuid        = UUID.fromString(res.getString("uuid"));
                        String reason    = res.getString("reason");
                        // If banner is console, ignore uuid
                        String bannerGmid = res.getString("banned_by_uuid").equalsIgnoreCase("console") ? "CONSOLE" : null;
                        UUID bannerUuid  = res.getString("banned_by_uuid").equalsIgnoreCase("console") ? new UUID(0, 0) : UUID.fromString(res.getString("banned_by_uuid"));
                        String banner    = res.getString("banned_by_name").equalsIgnoreCase("console") ? "CONSOLE" : res.getString("banned_by_name");
                        Date banDate     = new Date(res.getLong("time"));
                        long endDateMillis = res.getLong("until");

                        Date endDate = null;
                        // As with bans, a NULL or non-positive until means no end date.
                        if (!res.wasNull() && endDateMillis > 0) {
                            endDate = new Date(endDateMillis);
                        }

                        String uniqueServerId = res.getString("server_origin");
                        boolean active        = res.getBoolean("active");

                        Optional<PlayerEntry> playerEntry = core.getPlayerStorage().get(JavaUserIdentity.of(uuid, "")).join();
                        String gmd = playerEntry.flatMap(PlayerEntry::getGuildMemberId).orElse(null);
                        String name = playerEntry.map(PlayerEntry::getPlayerName).orElse("");

                        // Each warning row gives one Warning and one Warn log. The removed_by
                        // columns are not read here, so removed warnings get no extra log.
                        Warning w = new Warning(0, true, core.getKeyManager().getServerId(),
                                uniqueServerId, banDate, endDate, gmd, uuid, name,
                                bannerGmid, bannerUuid, banner, getPluginName() + " import", false, reason, active);
                        warnings.add(w);

                        ReportLog l = new ReportLog(0, true, "Warn", core.getKeyManager().getServerId(), uniqueServerId,
                                banDate, gmd, uuid, name, bannerGmid, bannerUuid, banner,
                                getPluginName() + " import", reason);
                        logs.add(l);
                    }
                }
            } catch (SQLException e) {
                core.getLogger().error(core.getLang().getLogIntegrationImportWarningsFailed().replace("{integration}", getPluginName()));
                e.printStackTrace();
            }

            // The stage result is warnings.size(), the number of warning rows read.
            return null;
        }, exec).thenCompose((i) -> core.getWarningManager().importWarnings(warnings))
        .thenCompose((i) -> core.getReportLogManager().importLogs(logs))
        .thenApply((i) -> warnings.size());
    }

    @SuppressWarnings("deprecation")
    public CompletableFuture<Integer> importMutes() {
        List<MuteEntry> mutes = new ArrayList<>();
        List<ReportLog> logs = new ArrayList<>();
        return CompletableFuture.supplyAsync(() -> {
            // The same origin filter as the other imports, so mutes written by mute() are not
            // imported back.
            String query = "SELECT * FROM {mutes} WHERE server_origin <> ? OR server_origin IS NULL";
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, "garnotia");
                try (ResultSet res = st.executeQuery()) {
                    while (res.next()) {
                        UUID uuid        = UUID.fromString(res.getString("uuid"));
                        String reason    = res.getString("reason");
                        // If banner is console, ignore uuid
                        String bannerGmid = res.getString("banned_by_uuid").equalsIgnoreCase("console") ? "CONSOLE" : null;
                        UUID bannerUuid  = res.getString("banned_by_uuid").equalsIgnoreCase("console") ? new UUID(0, 0) : UUID.fromString(res.getString("banned_by_uuid"));
                        String banner    = res.getString("banned_by_name").equalsIgnoreCase("console") ? "CONSOLE" : res.getString("banned_by_name");
                        Date banDate     = new Date(res.getLong("time"));
                        long endDateMillis = res.getLong("until");

                        Date endDate = null;
                        if (!res.wasNull() && endDateMillis > 0) {
                            endDate = new Date(endDateMillis);
                        }

                        String uniqueServerId = res.getString("server_origin");
                        boolean active        = res.getBoolean("active");

                        Optional<PlayerEntry> playerEntry = core.getPlayerStorage().get(JavaUserIdentity.of(uuid, "")).join();
                        String gmd = playerEntry.flatMap(PlayerEntry::getGuildMemberId).orElse(null);
                        String name = playerEntry.map(PlayerEntry::getPlayerName).orElse("");

                        MuteEntry m = new MuteEntry(0, core.getKeyManager().getServerId(),
                                uniqueServerId, banDate, endDate, gmd, uuid, name,
                                bannerGmid, bannerUuid, banner, getPluginName() + " import", false, reason, active);
                        mutes.add(m);

                        ReportLog l = new ReportLog(0, true, "Mute", core.getKeyManager().getServerId(), uniqueServerId,
                                banDate, gmd, uuid, name, bannerGmid, bannerUuid, banner,
                                getPluginName() + " import", reason);
                        logs.add(l);

                        // As in importBans, a removed mute adds an Unmute log dated at
                        // removed_by_date, with the remover's guild member id looked up from
                        // player storage.
                        if (res.getString("removed_by_uuid") != null) {
                            UUID unbannerUuid = res.getString("removed_by_uuid").equalsIgnoreCase("console") ? new UUID(0, 0) : UUID.fromString(res.getString("removed_by_uuid"));
                            String unbanner   = res.getString("removed_by_name").equalsIgnoreCase("console") ? "CONSOLE" : res.getString("removed_by_name");
                            Date unbanTime    = new Date(res.getTimestamp("removed_by_date").getTime());

                            // Resolve the unmuter's guild member id
                            playerEntry = core.getPlayerStorage().get(JavaUserIdentity.of(unbannerUuid, "")).join();
                            String unbannerGmid = playerEntry.flatMap(PlayerEntry::getGuildMemberId).orElse(null);

                            l = new ReportLog(0, true, "Unmute", core.getKeyManager().getServerId(), uniqueServerId,
                                    unbanTime, gmd, uuid, name, unbannerGmid, unbannerUuid, unbanner,
                                    getPluginName() + " import", reason);
                            logs.add(l);
                        }
                    }
                }
            } catch (SQLException e) {
                core.getLogger().error(core.getLang().getLogIntegrationImportMutesFailed().replace("{integration}", getPluginName()));
                e.printStackTrace();
            }

            // Mutes go to the mute manager before the logs, and the stage result is mutes.size().
            return null;
        }, exec).thenCompose((i) -> core.getMuteManager().importMutes(mutes))
        .thenCompose((i) -> core.getReportLogManager().importLogs(logs))
        .thenApply((i) -> mutes.size());
    }

    @SuppressWarnings("deprecation")
    public CompletableFuture<Integer> importKicks() {
        List<ReportLog> logs = new ArrayList<>();
        return CompletableFuture.supplyAsync(() -> {
            // Kicks become report logs only; until and active are not read for them.
            String query = "SELECT * FROM {kicks} WHERE server_origin <> ? OR server_origin IS NULL";
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, "garnotia");
                try (ResultSet res = st.executeQuery()) {
                    while (res.next()) {
                        UUID uuid        = UUID.fromString(res.getString("uuid"));
                        String reason    = res.getString("reason");
                        // If banner is console, ignore uuid
                        String bannerGmid = res.getString("banned_by_uuid").equalsIgnoreCase("console") ? "CONSOLE" : null;
                        UUID bannerUuid  = res.getString("banned_by_uuid").equalsIgnoreCase("console") ? new UUID(0, 0) : UUID.fromString(res.getString("banned_by_uuid"));
                        String banner    = res.getString("banned_by_name").equalsIgnoreCase("console") ? "CONSOLE" : res.getString("banned_by_name");
                        Date banDate     = new Date(res.getLong("time"));

                        String uniqueServerId = res.getString("server_origin");

                        Optional<PlayerEntry> playerEntry = core.getPlayerStorage().get(JavaUserIdentity.of(uuid, "")).join();
                        String gmd = playerEntry.flatMap(PlayerEntry::getGuildMemberId).orElse(null);
                        String name = playerEntry.map(PlayerEntry::getPlayerName).orElse("");

                        // One Kick log per row, so logs.size() equals the number of kick rows
                        // read.
                        ReportLog l = new ReportLog(0, true, "Kick", core.getKeyManager().getServerId(), uniqueServerId,
                                banDate, gmd, uuid, name, bannerGmid, bannerUuid, banner,
                                getPluginName() + " import", reason);
                        logs.add(l);
                    }
                }
            } catch (SQLException e) {
                core.getLogger().error(core.getLang().getLogIntegrationImportKicksFailed().replace("{integration}", getPluginName()));
                e.printStackTrace();
            }

            // Only importLogs runs after the scan, and the count returned is logs.size().
            return null;
        }, exec).thenCompose((i) -> core.getReportLogManager().importLogs(logs))
        .thenApply((i) -> logs.size());
    }
}
