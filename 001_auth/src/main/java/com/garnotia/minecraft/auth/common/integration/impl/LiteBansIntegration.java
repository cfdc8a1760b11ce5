/*
 * Mirrors moderation events into LiteBans' database, writing rows through the LiteBans API's
 * connection. Each action method wraps its arguments in a task on a private single-thread executor
 * and returns at once. Writes therefore run off the caller's thread, one at a time, in submission
 * order. Kick, ban, mute and warn insert a new active row, while unban and unmute deactivate the
 * player's active rows and then run the matching litebans console command. SQL errors are printed
 * inside the task and never reach the caller, and shutdown drains the queue for a bounded time.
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
     * A single worker thread shared by all actions, so a later unban cannot overtake the ban
     * submitted before it.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final GSAuthPlugin core;

    /**
     * If Database.get() throws, construction fails and IntegrationManager leaves this integration
     * out.
     */
    public LiteBansIntegration(final GSAuthPlugin core) {
        this.core = core;

        // Fails here when the LiteBans API is not available
        Database.get();
    }

    @Override
    public String getPluginName() {
        return "LiteBans";
    }

    @Override
    public void shutdown() {
        // shutdown() rejects new tasks but lets queued ones finish. awaitTermination waits at most
        // 10 seconds and then returns while writes may still be running. An interrupt or any other
        // Throwable here is swallowed.
        try {
            this.exec.shutdown();
            this.exec.awaitTermination(10, TimeUnit.SECONDS);
        } catch (final Throwable ignored) { }
    }

    @Override
    public void kick(
            final UUID uuid,
            final String playerName,
            final UUID kicker,
            final String kickerName,
            final String reason,
            final Date kickDate) {

        // The task is queued and this method returns before the row is written; exceptions other
        // than SQLException are not caught inside the task.
        this.exec.submit(() -> {
            // The braced table name is not plain SQL; the text is handed unchanged to LiteBans'
            // Database.prepareStatement. The twelve columns match the twelve placeholders bound
            // below.
            final String query =
                    "INSERT INTO {kicks} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

            try (final PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                // An issuer equal to new UUID(0, 0) is recorded with uuid "CONSOLE" and name
                // "Console" instead of its own UUID and name; every action applies the same rule.
                st.setString(3, kicker.equals(new UUID(0, 0)) ? "CONSOLE" : kicker.toString());
                st.setString(4, kicker.equals(new UUID(0, 0)) ? "Console" : kickerName);
                // time and until hold the same epoch milliseconds, so the record spans no time;
                // for example, a kick at 1000 ms writes 1000 to both.
                st.setLong(5, kickDate.getTime());
                st.setLong(6, kickDate.getTime());
                // Server scope "*" and origin "garnotia" are fixed values written into every row
                // this class inserts.
                st.setString(7, "*");
                st.setString(8, "garnotia");
                // silent, ipban and ipban_wildcard are bound to false, and active to true.
                st.setBoolean(9, false);
                st.setBoolean(10, false);
                st.setBoolean(11, false);
                st.setBoolean(12, true);
                st.executeUpdate();
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void ban(
            final UUID uuid,
            final String playerName,
            final UUID banner,
            final String bannerName,
            final String reason,
            final Date banDate,
            final @Nullable Date endDate) {

        this.exec.submit(() -> {
            final String query =
                    "INSERT INTO {bans} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_date`, `time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

            try (final PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                st.setString(3, banner.equals(new UUID(0, 0)) ? "CONSOLE" : banner.toString());
                st.setString(4, banner.equals(new UUID(0, 0)) ? "Console" : bannerName);
                // removed_by_date gets endDate when one is given and otherwise the time the task
                // runs. For example, a null endDate with the task running at 5000 ms gives
                // removed_by_date 5000 and until -1.
                st.setTimestamp(5, new Timestamp(endDate != null ? endDate.getTime() : System.currentTimeMillis()));
                // time and until are epoch milliseconds bound as longs, unlike removed_by_date,
                // which is a SQL Timestamp.
                st.setLong(6, banDate.getTime());
                st.setLong(7, endDate != null ? endDate.getTime() : -1);
                st.setString(8, "*");
                st.setString(9, "garnotia");
                st.setBoolean(10, false);
                st.setBoolean(11, false);
                st.setBoolean(12, false);
                st.setBoolean(13, true);
                st.executeUpdate();
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void unban(
            final UUID uuid,
            final String playerName,
            final UUID unbanner,
            final String unbannerName,
            final Date unbanDate) {

        this.exec.submit(() -> {
            // Deactivates every active ban row for the player's UUID, not just the newest. If none
            // is active, the update changes zero rows and the command below still runs.
            final String query = "UPDATE {bans} SET `active` = false, " +
                        "`removed_by_uuid` = ?, `removed_by_name` = ?, `removed_by_date` = ? " +
                        "WHERE `uuid` = ? AND `active` = true";

            try (final PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, unbanner.equals(new UUID(0, 0)) ? "CONSOLE" : unbanner.toString());
                st.setString(2, unbanner.equals(new UUID(0, 0)) ? "Console" : unbannerName);
                st.setTimestamp(3, new Timestamp(unbanDate.getTime()));
                st.setString(4, uuid.toString());
                st.executeUpdate();
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            // Runs after the update whether or not it threw an SQLException, on the executor
            // thread, issuing "litebans:unban <playerName>" as the console; playerName is used
            // only in this command.
            this.core.getServer().dispatchCommand(this.core.getServer().getConsole(), "litebans:unban " + playerName);
        });
    }

    @Override
    public void mute(
            final UUID uuid,
            final String playerName,
            final UUID muter,
            final String muterName,
            final String reason,
            final Date muteDate,
            final @Nullable Date endDate) {

        // Binds the same columns and values as a ban but writes to the mutes table; a null endDate
        // again gives until -1 and a removed_by_date equal to the task time.
        this.exec.submit(() -> {
            final String query =
                    "INSERT INTO {mutes} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_date`, `time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

            try (final PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, uuid.toString());
                st.setString(2, reason);
                st.setString(3, muter.equals(new UUID(0, 0)) ? "CONSOLE" : muter.toString());
                st.setString(4, muter.equals(new UUID(0, 0)) ? "Console" : muterName);
                st.setTimestamp(5, new Timestamp(endDate != null ? endDate.getTime() : System.currentTimeMillis()));
                st.setLong(6, muteDate.getTime());
                st.setLong(7, endDate != null ? endDate.getTime() : -1);
                st.setString(8, "*");
                st.setString(9, "garnotia");
                st.setBoolean(10, false);
                st.setBoolean(11, false);
                st.setBoolean(12, false);
                st.setBoolean(13, true);
                st.executeUpdate();
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void unmute(
            final UUID uuid,
            final String playerName,
            final UUID unmuter,
            final String unmuterName,
            final Date unmuteDate) {

        this.exec.submit(() -> {
             // Same as unban but against the mutes table, followed by "litebans:unmute
             // <playerName>".
             final String query = "UPDATE {mutes} SET `active` = false, " +
                        "`removed_by_uuid` = ?, `removed_by_name` = ?, `removed_by_date` = ? " +
                        "WHERE `uuid` = ? AND `active` = true";

            try (final PreparedStatement st = Database.get().prepareStatement(query)) {
                st.setString(1, unmuter.equals(new UUID(0, 0)) ? "CONSOLE" : unmuter.toString());
                st.setString(2, unmuter.equals(new UUID(0, 0)) ? "Console" : unmuterName);
                st.setTimestamp(3, new Timestamp(unmuteDate.getTime()));
                st.setString(4, uuid.toString());
                st.executeUpdate();
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            this.core.getServer().dispatchCommand(this.core.getServer().getConsole(), "litebans:unmute " + playerName);
        });
    }

    @Override
    public void warn(
            final UUID uuid,
            final String playerName,
            final UUID warner,
            final String warnerName,
            final String reason,
            final Date warnDate,
            final @Nullable Date endDate) {

        this.exec.submit(() -> {
            // Like a ban row, plus a fourteenth column, warned, bound to false.
            final String query =
                    "INSERT INTO {warnings} (`uuid`, `reason`, `banned_by_uuid`, `banned_by_name`, `removed_by_date`, `time`, `until`, `server_scope`, `server_origin`, `silent`, `ipban`, `ipban_wildcard`, `active`, `warned`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            try (final PreparedStatement st = Database.get().prepareStatement(query)) {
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
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        });
    }
}
