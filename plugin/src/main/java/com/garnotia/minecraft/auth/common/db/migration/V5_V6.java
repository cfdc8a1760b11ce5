/*
 * Migration to schema level 6 that adds a nullable uniqueServerId varchar(255) column to the ban,
 * warning, mute and report-log tables. Each ALTER is sent as raw SQL through the version DAO, with
 * table names taken from the matching DAOs so they follow the entity mappings.
 */
package com.garnotia.minecraft.auth.common.db.migration;

import com.garnotia.minecraft.auth.common.db.repo.DBContext;

import java.sql.SQLException;

public class V5_V6 implements Migration {
    @Override
    public int targetLevel() {
        return 6;
    }

    @Override
    public String friendlyName() {
        return "v5 -> v6";
    }

    @Override
    public void execute(final DBContext ctx) throws SQLException {
        // Statements run in order; if one throws, the SQLException propagates and the ALTERs after
        // it are not attempted.
        ctx.getVersionDao().updateRaw("ALTER TABLE `" + ctx.getBanDao().getTableName() + "` ADD COLUMN `uniqueServerId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL");
        ctx.getVersionDao().updateRaw("ALTER TABLE `" + ctx.getWarningDao().getTableName() + "` ADD COLUMN `uniqueServerId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL");
        ctx.getVersionDao().updateRaw("ALTER TABLE `" + ctx.getMuteDao().getTableName() + "` ADD COLUMN `uniqueServerId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL");
        ctx.getVersionDao().updateRaw("ALTER TABLE `" + ctx.getReportLogDao().getTableName() + "` ADD COLUMN `uniqueServerId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL");
    }
}
