/*
 * Schema step to level 1 that creates the version table through the version DAO, using that DAO's
 * table name. The table has an auto-increment id key and an integer version column, and uses
 * InnoDB with the utf8mb4 Unicode collation.
 */
package com.garnotia.minecraft.auth.common.db.migration;

import com.garnotia.minecraft.auth.common.db.repo.DBContext;

import java.sql.SQLException;

public class V0_V1 implements Migration {

    @Override
    public int targetLevel() {
        return 1;
    }

    @Override
    public String friendlyName() {
        return "v0 -> v1";
    }

    @Override
    public void execute(DBContext ctx) throws SQLException {
        ctx.getVersionDao().updateRaw("CREATE TABLE `" + ctx.getVersionDao().getTableName() + "` (" +
                "  `id` int(11) NOT NULL AUTO_INCREMENT," +
                "  `version` int(11) NOT NULL," +
                "  PRIMARY KEY (`id`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
    }
}
