package com.garnotia.minecraft.auth.common.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite maps this class to the one-row table that holds the schema version (created by V0_V1).
 */
@DatabaseTable(tableName = "garnotia_dbversion")
public class DBVersion {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    private int version;

    DBVersion() {
    }

    public DBVersion(int version) {
        this.version = version;
    }

    public int getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
