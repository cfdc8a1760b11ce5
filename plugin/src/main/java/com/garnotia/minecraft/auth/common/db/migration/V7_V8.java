/*
 * Schema migration to level 8 that adds an unsigned integer duration column right after timestamp
 * in the report log table.
 */
package com.garnotia.minecraft.auth.common.db.migration;

import com.garnotia.minecraft.auth.common.db.repo.DBContext;

import java.sql.SQLException;

public class V7_V8 implements Migration {

    @Override
    public int targetLevel() {
        return 8;
    }

    @Override
    public String friendlyName() {
        return "v7 -> v8";
    }

    @Override
    public void execute(DBContext ctx) throws SQLException {
        // The table name comes from the report log DAO, while the version DAO only runs the raw
        // statement.
        ctx.getVersionDao().updateRaw("ALTER TABLE `" + ctx.getReportLogDao().getTableName()
                + "` ADD COLUMN `duration` INTEGER UNSIGNED AFTER `timestamp`");
    }

}
