/*
 * Schema step to level 3 that adds two nullable varchar columns, ageGroupLabel and
 * ageGroupConfidence, to the players table in one ALTER. Existing rows get NULL in both, and the
 * confidence value is stored as text.
 */
package com.garnotia.minecraft.auth.common.db.migration;

import com.garnotia.minecraft.auth.common.db.repo.DBContext;

import java.sql.SQLException;

public class V2_V3 implements Migration {

    @Override
    public int targetLevel() {
        return 3;
    }

    @Override
    public String friendlyName() {
        return "v2 -> v3";
    }

    @Override
    public void execute(DBContext ctx) throws SQLException {
        ctx.getVersionDao().updateRaw("ALTER TABLE `" + ctx.getPlayerDao().getTableName() + "`" +
                "  ADD COLUMN `ageGroupLabel` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  ADD COLUMN `ageGroupConfidence` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL");
    }
}
