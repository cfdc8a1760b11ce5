package com.garnotia.minecraft.auth.common.db.migration;

import com.garnotia.minecraft.auth.common.db.repo.DBContext;

import java.sql.SQLException;

/**
 * One schema step: the level it brings the database to, a display name, and the SQL work it runs
 * against the database context.
 */
public interface Migration {

    int targetLevel();

    String friendlyName();

    void execute(DBContext ctx) throws SQLException;

}
