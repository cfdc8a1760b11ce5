/*
 * Records moderation actions as rows through the LiteBans Database API. Each public action method
 * queues one SQL statement on a private single-thread executor and returns at once, so writes run
 * off the caller's thread, one at a time and in submission order. Kick, ban, mute and warning
 * records are inserted, while unban and unmute deactivate a player's active rows. SQL errors are
 * printed and never reported to callers, and shutdown waits at most 10 seconds for queued writes.
 */
package com.garnotia.minecraft.auth.common.integration.impl;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.integration.Integration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import litebans.api.Database;

import org.checkerframework.checker.nullness.qual.Nullable;

public class LiteBansIntegration implements Integration {
    /**
     * One worker thread runs the writes in order; for example, a ban queued before an unban for
     * the same player is inserted before the update runs.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final GSAuthPlugin core;

    public LiteBansIntegration(GSAuthPlugin core) {
        this.core = core;
        Database.get();
    }

    @Override
    public String getPluginName() {
        return "LiteBans";
    }

    @Override
    public void shutdown() {
        try {
            // shutdown refuses new tasks, then awaitTermination waits up to 10 seconds; writes
            // still running after that keep going while this method returns, and any interruption
            // or error is ignored.
            this.exec.shutdown();
            this.exec.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void kick(UUID uuid, String playerName, UUID kicker, String kickerName, String reason, Date kickDate) {
        // Runs on the executor; any exception other than SQLException is held in the Future that
        // submit returns, which is discarded here.
        this.exec.submit(() -> {
            String query = "INSERT INTO {kicks} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

            // try-with-resources closes the statement after each write, whether or not the write
            // succeeds.
            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                st.setString(3, kicker.equals(new UUID(0, 0)) ? "CONSOLE" : kicker.toString());
                st.setString(4, kicker.equals(new UUID(0, 0)) ? "Console" : kickerName);
                // time and until both get the kick instant in epoch milliseconds, so the two
                // columns are equal for a kick.
                st.setLong(5, kickDate.getTime());
                st.setLong(6, kickDate.getTime());
                // Columns 8 to 12 hold fixed values: scope "*", origin "garnotia", not silent,
                // no IP ban, no wildcard, and active.
                st.setString(7, "*");
                st.setString(8, "garnotia");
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
        this.exec.submit(() -> {
            String query = "INSERT INTO {bans} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_date`, `time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                st.setString(3, banner.equals(new UUID(0, 0)) ? "CONSOLE" : banner.toString());
                st.setString(4, banner.equals(new UUID(0, 0)) ? "Console" : bannerName);
                // removed_by_date gets a SQL timestamp: the end date when one is given, otherwise
                // the current time when the task runs, not when ban was called.
                st.setTimestamp(5, new Timestamp(endDate != null ? endDate.getTime() : System.currentTimeMillis()));
                st.setLong(6, banDate.getTime());
                // until stores the end date in epoch milliseconds, or -1 when endDate is null; for
                // example, an end one hour after banDate gives until = time + 3600000.
                st.setLong(7, endDate != null ? endDate.getTime() : -1);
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
        this.exec.submit(() -> {
            // Deactivates every active ban row for the uuid and records who lifted it and when; if
            // no row is active, the update changes zero rows and nothing else happens.
            String query = "UPDATE {bans} SET `active` = false, `removed_by_uuid` = ?, `removed_by_name` = ?, `removed_by_date` = ? WHERE `uuid` = ? AND `active` = true";

            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, unbanner.equals(new UUID(0, 0)) ? "CONSOLE" : unbanner.toString());
                st.setString(2, unbanner.equals(new UUID(0, 0)) ? "Console" : unbannerName);
                // removed_by_date is written as a SQL timestamp taken from unbanDate.
                st.setTimestamp(3, new Timestamp(unbanDate.getTime()));
                st.setString(4, uuid.toString());
                st.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void mute(UUID uuid, String playerName, UUID muter, String muterName, String reason, Date muteDate, @Nullable Date endDate) {
        this.exec.submit(() -> {
            String query = "INSERT INTO {mutes} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_date`, `time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                st.setString(3, muter.equals(new UUID(0, 0)) ? "CONSOLE" : muter.toString());
                st.setString(4, muter.equals(new UUID(0, 0)) ? "Console" : muterName);
                // Same mapping as ban: a null endDate gives removed_by_date the current time and
                // until -1L.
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
        this.exec.submit(() -> {
            // Mirrors unban against the mutes table, deactivating every active mute row for the
            // uuid.
            String query = "UPDATE {mutes} SET `active` = false, `removed_by_uuid` = ?, `removed_by_name` = ?, `removed_by_date` = ? WHERE `uuid` = ? AND `active` = true";

            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, unmuter.equals(new UUID(0, 0)) ? "CONSOLE" : unmuter.toString());
                st.setString(2, unmuter.equals(new UUID(0, 0)) ? "Console" : unmuterName);
                st.setTimestamp(3, new Timestamp(unmuteDate.getTime()));
                st.setString(4, uuid.toString());
                st.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void warn(UUID uuid, String playerName, UUID warner, String warnerName, String reason, Date warnDate, @Nullable Date endDate) {
        this.exec.submit(() -> {
            // Same columns as a ban plus a trailing warned flag, which parameter 14 sets to false.
            String query = "INSERT INTO {warnings} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_date`, `time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`, `warned`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            try (PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                st.setString(3, warner.equals(new UUID(0, 0)) ? "CONSOLE" : warner.toString());
                st.setString(4, warner.equals(new UUID(0, 0)) ? "Console" : warnerName);
                st.setTimestamp(5, new Timestamp(endDate != null ? endDate.getTime() : System.currentTimeMillis()));
                st.setLong(6, warnDate.getTime());
                st.setLong(7, endDate != null ? endDate.getTime() : -1);
                st.setString(8, "*");
                st.setString(9, "garnotia");
                st.setBoolean(10, false);
                st.setBoolean(11, false);
                st.setBoolean(12, false);
                st.setBoolean(13, true);
                st.setBoolean(14, false);
                st.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }
}
