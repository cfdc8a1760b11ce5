/*
 * Schema step to level 2 that creates the five data tables in order: bans, mutes, players, report
 * log and warnings. Each name comes from its own DAO, but every statement is sent through the
 * version DAO's updateRaw.
 */
package com.garnotia.minecraft.auth.common.db.migration;

import com.garnotia.minecraft.auth.common.db.repo.DBContext;

import java.sql.SQLException;

public class V1_V2 implements Migration {

    @Override
    public int targetLevel() {
        return 2;
    }

    @Override
    public String friendlyName() {
        return "v1 -> v2";
    }

    @Override
    public void execute(DBContext ctx) throws SQLException {
        // Plain CREATE TABLE with no IF NOT EXISTS, so an existing table makes this throw
        // SQLException. The statements after it do not run, and tables created earlier in this
        // method stay, since MySQL commits DDL implicitly. playerUuid is varchar(48), wider than
        // the 36-character hyphenated UUID text. The nullable guildMemberId and timestampEnding
        // columns let a row have no guild link and no ending time.
        ctx.getVersionDao().updateRaw("CREATE TABLE `" + ctx.getBanDao().getTableName() + "` (" +
                "  `id` int(11) NOT NULL AUTO_INCREMENT," +
                "  `submitted` tinyint(1) NOT NULL," +
                "  `organization` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `timestamp` datetime NOT NULL," +
                "  `timestampEnding` datetime DEFAULT NULL," +
                "  `guildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `playerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `playerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `reporterGuildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `reporterPlayerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `reporterPlayerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `category` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `wasChildInvolved` tinyint(1) NOT NULL," +
                "  `description` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `active` tinyint(1) NOT NULL," +
                "  PRIMARY KEY (`id`)," +
                "  KEY `bans_guildMemberId_idx` (`guildMemberId`)," +
                "  KEY `bans_playerUuid_idx` (`playerUuid`)," +
                "  KEY `garnotia_bans_playerUuid_idx` (`playerUuid`)," +
                "  KEY `garnotia_bans_guildMemberId_idx` (`guildMemberId`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

        // The mutes table follows the bans layout but has no submitted column, and it names the
        // acting side muter instead of reporter.
        ctx.getVersionDao().updateRaw("CREATE TABLE `" + ctx.getMuteDao().getTableName() + "` (" +
                "  `id` int(11) NOT NULL AUTO_INCREMENT," +
                "  `organization` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `timestamp` datetime NOT NULL," +
                "  `timestampEnding` datetime DEFAULT NULL," +
                "  `guildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `playerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `playerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `muterGuildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `muterPlayerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `muterPlayerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `category` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `wasChildInvolved` tinyint(1) NOT NULL," +
                "  `description` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `active` tinyint(1) NOT NULL," +
                "  PRIMARY KEY (`id`)," +
                "  KEY `mutes_guildMemberId_idx` (`guildMemberId`)," +
                "  KEY `mutes_playerUuid_idx` (`playerUuid`)," +
                "  KEY `garnotia_mutes_guildMemberId_idx` (`guildMemberId`)," +
                "  KEY `garnotia_mutes_playerUuid_idx` (`playerUuid`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

        // The unique key on playerUuid allows at most one player row per uuid. guildMemberId is
        // nullable, so a player can exist without a guild link.
        ctx.getVersionDao().updateRaw("CREATE TABLE `" + ctx.getPlayerDao().getTableName() + "` (" +
                "  `id` int(11) NOT NULL AUTO_INCREMENT," +
                "  `guildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `playerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `playerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  PRIMARY KEY (`id`)," +
                "  UNIQUE KEY `playerUuid` (`playerUuid`)," +
                "  KEY `players_guildMemberId_idx` (`guildMemberId`)," +
                "  KEY `players_playerName_idx` (`playerName`)," +
                "  KEY `garnotia_players_playerName_idx` (`playerName`)," +
                "  KEY `garnotia_players_guildMemberId_idx` (`guildMemberId`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

        // Unlike the other tables, reporterGuildMemberId is created NOT NULL here, and category
        // and description may be NULL. The v4 to v5 step later makes reporterGuildMemberId
        // nullable.
        ctx.getVersionDao().updateRaw("CREATE TABLE `" + ctx.getReportLogDao().getTableName() + "` (" +
                "  `id` int(11) NOT NULL AUTO_INCREMENT," +
                "  `submitted` tinyint(1) NOT NULL," +
                "  `organization` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `type` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `timestamp` datetime NOT NULL," +
                "  `guildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `playerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `playerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `reporterGuildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `reporterPlayerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `reporterPlayerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `category` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `description` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  PRIMARY KEY (`id`)," +
                "  KEY `reportlog_guildMemberId_idx` (`guildMemberId`)," +
                "  KEY `reportlog_reporterPlayerUuid_idx` (`reporterPlayerUuid`)," +
                "  KEY `reportlog_reporterGuildMemberId_idx` (`reporterGuildMemberId`)," +
                "  KEY `reportlog_playerUuid_idx` (`playerUuid`)," +
                "  KEY `garnotia_reportlog_reporterPlayerUuid_idx` (`reporterPlayerUuid`)," +
                "  KEY `garnotia_reportlog_guildMemberId_idx` (`guildMemberId`)," +
                "  KEY `garnotia_reportlog_reporterGuildMemberId_idx` (`reporterGuildMemberId`)," +
                "  KEY `garnotia_reportlog_playerUuid_idx` (`playerUuid`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");

        // The warnings table has the same columns as the bans table, one for one, and indexes only
        // guildMemberId and playerUuid. These are the two keys that WarningCache looks warnings up
        // by.
        ctx.getVersionDao().updateRaw("CREATE TABLE `" + ctx.getWarningDao().getTableName() + "` (" +
                "  `id` int(11) NOT NULL AUTO_INCREMENT," +
                "  `submitted` tinyint(1) NOT NULL," +
                "  `organization` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `timestamp` datetime NOT NULL," +
                "  `timestampEnding` datetime DEFAULT NULL," +
                "  `guildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `playerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `playerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `reporterGuildMemberId` varchar(255) COLLATE utf8mb4_unicode_ci DEFAULT NULL," +
                "  `reporterPlayerUuid` varchar(48) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `reporterPlayerName` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `category` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `wasChildInvolved` tinyint(1) NOT NULL," +
                "  `description` varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                "  `active` tinyint(1) NOT NULL," +
                "  PRIMARY KEY (`id`)," +
                "  KEY `garnotia_warnings_guildMemberId_idx` (`guildMemberId`)," +
                "  KEY `garnotia_warnings_playerUuid_idx` (`playerUuid`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
    }

}
