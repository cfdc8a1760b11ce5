/*
 * Migration to schema level 7 with three raw statements run in order through the version DAO. It
 * creates the kicks table that the Kick entity maps, adds a nullable hostAddress column to the
 * player table, and extends the ban table with playerHostAddress and an ipBan flag tied together
 * by a check constraint. A thrown SQLException stops the sequence at that statement.
 */
package com.garnotia.minecraft.auth.common.db.migration;

import com.garnotia.minecraft.auth.common.db.repo.DBContext;

import java.sql.SQLException;

public class V6_V7 implements Migration {
    @Override
    public int targetLevel() {
        return 7;
    }

    @Override
    public String friendlyName() {
        return "v6 -> v7";
    }

    @Override
    public void execute(final DBContext ctx) throws SQLException {
        // Column types mirror Kick's mapping: UUIDs as varchar(48), booleans as tinyint(1), Date
        // as datetime, and NOT NULL wherever the entity sets canBeNull=false.
        ctx.getVersionDao().updateRaw("CREATE TABLE `" + ctx.getKickDao().getTableName() + "` (" +
                "  `id` int(11) NOT NULL AUTO_INCREMENT," +
                "  `submitted` tinyint(1) NOT NULL," +
                "  `organization` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `uniqueServerId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `timestamp` datetime NOT NULL," +
                "  `guildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `playerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `playerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `reporterGuildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `reporterPlayerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `reporterPlayerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `category` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `wasChildInvolved` tinyint(1) NOT NULL," +
                "  `reason` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  PRIMARY KEY (`id`)," +
                "  KEY `kicks_guildMemberId_idx` (`guildMemberId`)," +
                "  KEY `kicks_playerUuid_idx` (`playerUuid`)," +
                "  KEY `garnotia_kicks_playerUuid_idx` (`playerUuid`)," +
                "  KEY `garnotia_kicks_guildMemberId_idx` (`guildMemberId`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
        ctx.getVersionDao().updateRaw("ALTER TABLE `" + ctx.getPlayerDao().getTableName() + "` ADD COLUMN `hostAddress` char(15) AFTER `playerName`");
        // The three changes are made in one ALTER. The check allows ipBan=1 only when
        // playerHostAddress is set: ipBan=1 with a NULL address gives (NOT 1) OR false, which is
        // false, so the row is rejected. Existing rows get ipBan=0 by default, so they satisfy the
        // check.
        ctx.getVersionDao().updateRaw("ALTER TABLE `" + ctx.getBanDao().getTableName() + "` " +
                "ADD COLUMN `playerHostAddress` char(15) AFTER `playerName`, " +
                "ADD COLUMN `ipBan` tinyint(1) NOT NULL DEFAULT 0 AFTER `playerHostAddress`, " +
                "ADD CONSTRAINT if_ipban_then_playerhostaddress_is_not_null CHECK ((NOT ipBan) OR (playerHostAddress IS NOT NULL))");
    }
}
