/*
 * Reads and writes the schema version row used by DBContext's migration runner, synchronously on
 * the calling thread and through the context's version DAO. A missing row, or an error whose
 * message contains "doesn't exist", reads as version 0.
 */
package com.garnotia.minecraft.auth.common.db.repo;

import com.garnotia.minecraft.auth.common.db.model.DBVersion;

import java.sql.SQLException;
import java.util.Optional;

public class DBVersionDB {

    private final DBContext dbContext;

    public DBVersionDB(DBContext dbContext) {
        this.dbContext = dbContext;
        init();
    }

    private void init() {

    }

    public void update(DBVersion version) {
        try {
            // Id 0 marks a version not yet stored, such as the default from get, so the first
            // update inserts it.
            if (version.getId() == 0) {
                dbContext.getVersionDao().create(version);
            } else {
                dbContext.getVersionDao().update(version);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public DBVersion get() {
        try {
            DBVersion dbVersion = dbContext.getVersionDao().queryBuilder().queryForFirst();
            return Optional.ofNullable(dbVersion).orElse(new DBVersion(0));

        } catch (SQLException e) {
            if (e.getMessage().contains("doesn't exist")) {
                return new DBVersion(0);
            }

            throw new RuntimeException(e);
        }
    }
}
