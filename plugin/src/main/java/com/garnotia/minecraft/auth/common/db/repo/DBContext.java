/*
 * Creates one ORMLite DAO per entity on the given connection source and brings the schema up to
 * the newest version before the repositories use it. The constructor builds every DAO and then
 * runs migrations. DBVersionDB, which stores the schema version, reads and writes through this
 * context's version DAO, so the DAOs must exist first. Repositories such as BansDB take this
 * context and fetch their DAO from the getters, so all of them share one connection source.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.db.migration.Migration;
import com.garnotia.minecraft.auth.common.db.migration.V0_V1;
import com.garnotia.minecraft.auth.common.db.migration.V1_V2;
import com.garnotia.minecraft.auth.common.db.migration.V2_V3;
import com.garnotia.minecraft.auth.common.db.migration.V3_V4;
import com.garnotia.minecraft.auth.common.db.migration.V4_V5;
import com.garnotia.minecraft.auth.common.db.migration.V5_V6;
import com.garnotia.minecraft.auth.common.db.migration.V6_V7;
import com.garnotia.minecraft.auth.common.db.migration.V7_V8;
import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.DBVersion;
import com.garnotia.minecraft.auth.common.db.model.Kick;
import com.garnotia.minecraft.auth.common.db.model.MuteEntry;
import com.garnotia.minecraft.auth.common.db.model.PlayerEntry;
import com.garnotia.minecraft.auth.common.db.model.Report;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.db.model.Warning;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DBContext {
    private final ConnectionSource connection;
    private final ILogger logger;
    private Dao<DBVersion, Integer> versionDao;
    private Dao<PlayerEntry, Integer> playerDao;
    private Dao<Ban, Integer> banDao;
    private Dao<MuteEntry, Integer> muteDao;
    private Dao<ReportLog, Integer> reportLogDao;
    private Dao<Warning, Integer> warningDao;
    private Dao<Kick, Integer> kickDao;
    private Dao<Report, Integer> reportDao;

    /**
     * Becomes true once DAO creation and runMigrations return. A SQLException from creating any
     * DAO is printed and leaves it false, while migration errors are logged inside runMigrations
     * and do not change it.
     */
    private boolean operational = false;

    public DBContext(ConnectionSource connection, ILogger logger) {
        this.connection = connection;
        this.logger = logger;

        init();
    }

    private void init() {
        try {
            // migration
            versionDao = DaoManager.createDao(connection, DBVersion.class);

            playerDao = DaoManager.createDao(connection, PlayerEntry.class);
            banDao = DaoManager.createDao(connection, Ban.class);
            muteDao = DaoManager.createDao(connection, MuteEntry.class);
            reportLogDao = DaoManager.createDao(connection, ReportLog.class);
            warningDao = DaoManager.createDao(connection, Warning.class);
            kickDao = DaoManager.createDao(connection, Kick.class);
            reportDao = DaoManager.createDao(connection, Report.class);

            // Called only after every DAO is assigned, since migrations receive this context and
            // may use any of its DAOs.
            runMigrations();

            operational = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void runMigrations() {
        DBVersionDB dbVersionDB = new DBVersionDB(this);
        // Held in a one-element array so the transaction lambda below can replace and update the
        // version, because a lambda may only capture effectively final locals.
        DBVersion[] currentVersion = {dbVersionDB.get()};
        // Version 0 covers a missing version row or table. If the players table still answers a
        // query, the data predates version tracking, and fixOldDatabase records version 2 instead
        // of the chain replaying from the start. Reading anything but 2 afterwards means the
        // repair failed, and no migration runs.
        if (currentVersion[0].getVersion() == 0 && isOldDatabase()) {
            fixOldDatabase();
            currentVersion[0] = dbVersionDB.get();
            if (currentVersion[0].getVersion() != 2) {
                logger.error("Failed to fixup old database layout");
                return;
            }
        }

        // Listed in ascending target order, and each runs only when its targetLevel exceeds the
        // stored version. A migration targeting 6 runs when the stored version is 5 and is skipped
        // at 6 or above.
        List<Migration> migrations = List.of(
                new V0_V1(),
                new V1_V2(),
                new V2_V3(),
                new V3_V4(),
                new V4_V5(),
                new V5_V6(),
                new V6_V7(),
                new V7_V8()
        );
        for (Migration mig : migrations) {
            try {
                if (mig.targetLevel() > currentVersion[0].getVersion()) {
                    // The new version is written in the same transaction and only after execute
                    // returns, so a failed migration never records its target level.
                    TransactionManager.callInTransaction(connection, () -> {
                        logger.info("Executing migration " + mig.friendlyName());
                        mig.execute(this);
                        currentVersion[0].setVersion(mig.targetLevel());
                        dbVersionDB.update(currentVersion[0]);
                        return null;
                    });
                }
            } catch (Throwable t) {
                logger.error("Error while executing Migration " + mig.friendlyName());
                t.printStackTrace();
                return;
            }
        }
    }

    private boolean isOldDatabase() {
        try {
            // This probe succeeds only if the players table can be queried. Any failure,
            // including a missing table, counts as not an old database.
            versionDao.queryRaw("SELECT 1 from " + playerDao.getTableName() + " LIMIT 1").close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Runs V0_V1 on a database that predates version tracking and records version 2, so
     * runMigrations resumes with the migrations whose target exceeds 2. Errors are logged and
     * swallowed here, and the caller detects failure by reading the version back.
     */
    private void fixOldDatabase() {
        // Set current database version to 2
        DBVersionDB dbVersionDB = new DBVersionDB(this);
        DBVersion[] currentVersion = {dbVersionDB.get()};
        Migration mig = new V0_V1();
        try {
            TransactionManager.callInTransaction(connection, () -> {
                logger.info("Fixing old database layout with migration " + mig.friendlyName());
                mig.execute(this);
                currentVersion[0].setVersion(2);
                dbVersionDB.update(currentVersion[0]);
                return null;
            });
        } catch (Throwable t) {
            logger.error("Error while executing Migration " + mig.friendlyName());
            t.printStackTrace();
        }
    }

    public ConnectionSource getConnection() {
        return connection;
    }

    public Dao<DBVersion, Integer> getVersionDao() {
        return versionDao;
    }

    public Dao<PlayerEntry, Integer> getPlayerDao() {
        return playerDao;
    }

    public Dao<Ban, Integer> getBanDao() {
        return banDao;
    }

    public Dao<MuteEntry, Integer> getMuteDao() {
        return muteDao;
    }

    public Dao<ReportLog, Integer> getReportLogDao() {
        return reportLogDao;
    }

    public Dao<Warning, Integer> getWarningDao() {
        return warningDao;
    }

    public Dao<Kick, Integer> getKickDao() {
        return kickDao;
    }

    public Dao<Report, Integer> getReportDao() {
        return reportDao;
    }

    public boolean isOperational() {
        return operational;
    }
}
