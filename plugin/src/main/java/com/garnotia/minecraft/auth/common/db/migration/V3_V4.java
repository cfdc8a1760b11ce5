/*
 * Schema step to level 4 that drops a table named by a fixed literal instead of a DAO's table
 * name. IF EXISTS makes the step finish without error on databases where that table is absent.
 */
package com.garnotia.minecraft.auth.common.db.migration;

import com.garnotia.minecraft.auth.common.db.repo.DBContext;

import java.sql.SQLException;

public class V3_V4 implements Migration {

    @Override
    public int targetLevel() {
        return 4;
    }

    @Override
    public String friendlyName() {
        return "v3 -> v4";
    }

    @Override
    public void execute(DBContext ctx) throws SQLException {
        // legacy table
        ctx.getVersionDao().updateRaw("DROP TABLE IF EXISTS `garnotia_reports`");
    }
}
