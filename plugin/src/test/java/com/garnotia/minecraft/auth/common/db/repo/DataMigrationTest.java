/*
 * Checks that opening a DBContext brings the schema up to version 8, both from an empty database
 * and from one put back into the version 5 layout. Each test gets its own database from
 * DataTestCore.freshDatabase and opens it through open(), which wraps a pooled JDBC source. The
 * version is then read back through DBVersionDB. The second test opens the database twice: the
 * first context creates the version 8 schema that raw SQL strips down, and the second context is
 * the one that runs the migration.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordLogger;
import com.garnotia.minecraft.auth.common.DataTestCore;
import com.garnotia.minecraft.auth.common.db.model.Kick;
import com.garnotia.minecraft.auth.common.api.Category;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * Job 4: an empty database (through a jdbc:mysql: URL) and a version 5 one are both migrated to version 8.
 */
class DataMigrationTest {

    /**
     * Both tests log in with the same fixed user and password. The assertions follow open()
     * directly, so building the context is what creates or migrates the schema.
     */
    private static DBContext open(String url) throws Exception {
        return new DBContext(new JdbcPooledConnectionSource(url, "gsauth", "gsauth"), new BungeecordLogger(Logger.getLogger("data-test")));
    }

    @Test
    void emptyDatabaseIsMigratedToV8() throws Exception {
        // through MySQL Connector/J, as config.yml's default type and URL scheme
        var ctx = open(DataTestCore.freshDatabase("gsauth_data_migrate_empty").replace("jdbc:mariadb:", "jdbc:mysql:"));

        assertTrue(ctx.isOperational());
        assertEquals(8, new DBVersionDB(ctx).get().getVersion());
        // V6_V7's kicks table and V7_V8's report-log duration are in place
        ctx.getKickDao().create(new Kick(0, false, "org", null, new Date(), null, UUID.randomUUID(), "Kim", null, DataTestCore.CONSOLE_UUID, "CONSOLE", Category.HACKING, false, "r"));
        assertEquals(Category.HACKING, ctx.getKickDao().queryForAll().get(0).getCategory());
        assertTrue(ctx.getReportLogDao().queryForAll().isEmpty());
    }

    @Test
    void version5DatabaseIsMigratedToV8() throws Exception {
        String url = DataTestCore.freshDatabase("gsauth_data_migrate_v5");
        var v8 = open(url);
        // Back to the version 5 layout: what V5_V6, V6_V7 and V7_V8 add is taken away again.
        for (String sql : new String[]{
                "ALTER TABLE garnotia_bans DROP CONSTRAINT if_ipban_then_playerhostaddress_is_not_null, DROP COLUMN ipBan, DROP COLUMN playerHostAddress, DROP COLUMN uniqueServerId",
                "ALTER TABLE garnotia_players DROP COLUMN hostAddress",
                "ALTER TABLE garnotia_reportlog DROP COLUMN duration, DROP COLUMN uniqueServerId",
                "ALTER TABLE garnotia_mutes DROP COLUMN uniqueServerId",
                "ALTER TABLE garnotia_warnings DROP COLUMN uniqueServerId",
                "DROP TABLE garnotia_kicks",
                "UPDATE garnotia_dbversion SET version = 5",
                "INSERT INTO garnotia_bans (submitted, organization, timestamp, playerUuid, playerName, reporterPlayerUuid, reporterPlayerName, category, wasChildInvolved, description, active) "
                        + "VALUES (1, 'org', NOW(), '" + UUID.randomUUID() + "', 'Old', '" + DataTestCore.CONSOLE_UUID + "', 'CONSOLE', 'hacking', 0, 'old ban', 1)"}) {
            // The statements run in array order. The constraint is dropped in the same statement
            // as, and before, the columns it refers to. The old ban row is inserted only after the
            // newer columns are gone, so its column list matches the version 5 layout.
            v8.getVersionDao().executeRaw(sql);
        }
        // The first context's connections are closed before a second context opens the same URL,
        // which then finds version 5 and migrates it.
        v8.getConnection().close();

        var ctx = open(url);

        assertEquals(8, new DBVersionDB(ctx).get().getVersion());
        // The ban inserted under version 5 must survive the migration with its data intact.
        var oldBan = ctx.getBanDao().queryForAll().get(0);
        assertEquals("old ban", oldBan.getDescription());
        // The re-added ipBan column reads back as false for the old row.
        assertFalse(oldBan.isIpBan());
        // The recreated kicks table starts empty.
        assertEquals(0, ctx.getKickDao().countOf());
    }
}
