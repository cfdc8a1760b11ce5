/*
 * ORMLite persister that stores a java.time.Duration as a whole number of seconds in an INTEGER
 * column and rebuilds the Duration when reading. getSingleton hands out the one shared instance.
 */
package com.garnotia.minecraft.auth.common.db.persister;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.IntType;

public class DurationPersister extends IntType {

    private static final DurationPersister singleton = new DurationPersister();

    protected DurationPersister() {
        super(SqlType.INTEGER, new Class[] { java.time.Duration.class });
    }

    public static DurationPersister getSingleton() {
        return singleton;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object obj) {
        var duration = (java.time.Duration) obj;
        // Only whole seconds are kept, so any fraction is dropped: a Duration of 90.5 seconds is
        // stored as 90.
        return duration.toSeconds();
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        if (sqlArg == null)
            return null;

        // The column value is read as an int count of seconds, so a stored 3600 becomes a one-hour
        // Duration.
        return java.time.Duration.ofSeconds((int) sqlArg);
    }
}
