/*
 * Schema step to level 5 that makes reporterGuildMemberId in the report log table nullable, where
 * the v1 to v2 step created it NOT NULL. MODIFY replaces the whole column definition, so the type
 * and collation are restated to keep them unchanged.
 */
package com.garnotia.minecraft.auth.common.db.migration;

import com.garnotia.minecraft.auth.common.db.repo.DBContext;

import java.sql.SQLException;

public class V4_V5 implements Migration {

    @Override
    public int targetLevel() {
        return 5;
    }

    @Override
    public String friendlyName() {
        return "v4 -> v5";
    }

    @Override
    public void execute(DBContext ctx) throws SQLException {
        // Allow reporterGuildMemberId to be NULL
        ctx.getVersionDao().updateRaw("ALTER TABLE `" + ctx.getReportLogDao().getTableName() + "`" +
                " MODIFY `reporterGuildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL");
    }
}
