/*
 * Runs GSAuth commands against a database that the LiteBans API also uses, and checks the
 * litebans_ tables with plain JDBC. start() creates the database once for the class, sets up the
 * LiteBans API with the credentials in the URL query, then builds a DataTestCore over a temporary
 * folder. stop() closes that core after all tests. Both tests share this database and core, and
 * each works on its own player, selected by uuid in the WHERE clauses.
 */
package com.garnotia.minecraft.auth.common.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnotia.minecraft.auth.common.DataTestCore;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import litebans.api.Database;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 22 and 27: the LiteBans tables are imported by /gsimport and mirror every punishment.
 */
class DataLiteBansTest {

    @TempDir
    static Path dir;
    static String url;
    static DataTestCore t;

    @BeforeAll
    static void start() throws Exception {
        url = DataTestCore.freshDatabase("gsauth_data_litebans");
        Database.setup(url + "?user=gsauth&password=gsauth");
        t = new DataTestCore(dir.toFile(), url, false, "http://127.0.0.1:9/");
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /**
     * Opens a new connection per call and returns the first column of each row as a string; an
     * empty result gives an empty list.
     */
    private static List<String> rows(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "gsauth", "gsauth"); var rs = c.createStatement().executeQuery(sql)) {
            var rows = new ArrayList<String>();
            while (rs.next()) rows.add(rs.getString(1));
            return rows;
        }
    }

    @Test
    void punishmentsAreMirrored() throws Exception {
        var jay = t.join("Jay", null);
        for (String line : List.of("gsban Jay hacking b", "gsunban Jay", "gsmute Jay spamming -t 1h m", "gsunmute Jay", "gswarn Jay spamming w", "gskick Jay spamming k")) {
            t.run(t.console.handle, line);
        }
        String where = " WHERE uuid = '" + jay.uuid + "'";
        // Each row is flattened to "active origin remover reason", with "-" when nobody removed
        // it, so one string comparison checks four columns. For example, a console ban with reason
        // b that was then unbanned reads "0 garnotia Console b".
        String query = "SELECT CONCAT(active, ' ', server_origin, ' ', IFNULL(removed_by_name, '-'), ' ', reason) FROM litebans_";
        // Mirroring happens asynchronously. The wait lasts until the unmute has been forwarded as
        // a litebans:unmute command and the row for the kick, the last command, has appeared.
        DataTestCore.await(() -> t.events.contains("command litebans:unmute Jay") && rows(query + "kicks" + where).size() == 1);

        assertEquals(List.of("0 garnotia Console b"), rows(query + "bans" + where));
        assertEquals(List.of("0 garnotia Console m"), rows(query + "mutes" + where));
        // Warnings and kicks are never removed here, so they stay active with no remover.
        assertEquals(List.of("1 garnotia - w"), rows(query + "warnings" + where));
        assertEquals(List.of("1 garnotia - k"), rows(query + "kicks" + where));
        assertTrue(t.events.contains("command litebans:unban Jay"));
    }

    @Test
    void importTakesOverForeignRows() throws Exception {
        UUID kay = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // The columns shared by every insert. The list is left open so that the mute can append
        // its removal columns before closing it.
        String values = " (uuid, reason, banned_by_uuid, banned_by_name, time, until, server_scope, server_origin, silent, ipban, ipban_wildcard, active";
        try (Connection c = DriverManager.getConnection(url, "gsauth", "gsauth"); var st = c.createStatement()) {
            st.executeUpdate("INSERT INTO litebans_bans" + values + ") VALUES ('" + kay + "', 'old ban', 'CONSOLE', 'Console', " + now + ", -1, '*', 'lobby', 0, 0, 0, 1)");
            // This mute is inactive and carries a removal by the console, which is why the
            // imported log holds both Mute and Unmute.
            st.executeUpdate("INSERT INTO litebans_mutes" + values + ", removed_by_uuid, removed_by_name, removed_by_date) VALUES ('" + kay + "', 'old mute', 'CONSOLE', 'Console', " + now + ", -1, '*', 'lobby', 0, 0, 0, 0, 'CONSOLE', 'Console', NOW())");
            st.executeUpdate("INSERT INTO litebans_warnings" + values + ") VALUES ('" + kay + "', 'old warn', 'CONSOLE', 'Console', " + now + ", " + (now + 86_400_000L) + ", '*', NULL, 0, 0, 0, 1)");
            st.executeUpdate("INSERT INTO litebans_kicks" + values + ") VALUES ('" + kay + "', 'old kick', 'CONSOLE', 'Console', " + now + ", " + now + ", '*', 'lobby', 0, 0, 0, 1)");
            // This kick already has server_origin garnotia, the origin the mirror writes. Five
            // rows go in but only four records are imported, so rows from that origin are skipped.
            st.executeUpdate("INSERT INTO litebans_kicks" + values + ") VALUES ('" + kay + "', 'mirrored', 'CONSOLE', 'Console', " + now + ", " + now + ", '*', 'garnotia', 0, 0, 0, 1)");
        }

        t.run(t.console.handle, "gsimport litebans");
        DataTestCore.await(() -> t.console.last().contains("imported"));

        assertEquals("[GSAuth] 4 records imported from LiteBans. Uninstall LiteBans to prevent potential conflicts.", t.console.last());
        assertTrue(t.api.isBanned(kay));
        assertTrue(t.api.isWarned(kay));
        Set<String> types = t.api.getReportLogs(kay).join().stream().map(ReportLog::getType).collect(Collectors.toSet());
        // Only the ban has until -1, and Permanent_Ban is the one ban type in the set, so an
        // open-ended ban imports as Permanent_Ban.
        assertEquals(Set.of("Permanent_Ban", "Mute", "Unmute", "Warn", "Kick"), types);
    }
}
