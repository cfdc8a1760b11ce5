/*
 * ORMLite persister that stores a Category as its string id in a STRING column and maps the stored
 * id back to a Category when reading. getSingleton hands out the one shared instance.
 */
package com.garnotia.minecraft.auth.common.db.persister;

import com.garnotia.minecraft.auth.common.api.Category;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

public class CategoryPersister extends StringType {

    private static final CategoryPersister singleton = new CategoryPersister();

    protected CategoryPersister() {
        super(SqlType.STRING, new Class[] { Category.class });
    }

    public static CategoryPersister getSingleton() {
        return singleton;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object obj) {
        var category = (Category) obj;
        return category.getId();
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        // A NULL column stays null instead of becoming OTHER.
        if (sqlArg == null)
            return null;

        // An id that matches no Category is read as Category.OTHER rather than failing.
        return Category.getFromId((String) sqlArg).orElse(Category.OTHER);
    }
}
