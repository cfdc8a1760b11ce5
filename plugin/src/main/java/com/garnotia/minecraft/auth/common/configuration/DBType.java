/*
 * Resolves database type names to constants without regard to case, through a lowercase lookup
 * table built once when the enum is initialized.
 */
package com.garnotia.minecraft.auth.common.configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public enum DBType {
	MySQL,
	MariaDB;

	private static final Map<String, DBType> types;
	static {
		Map<String, DBType> m = new HashMap<>();
		Arrays.stream(values()).forEach(v -> m.put(v.name().toLowerCase(Locale.ROOT), v));
		types = Collections.unmodifiableMap(m);
	}

	/**
	 * Both "mariadb" and "MARIADB" give MariaDB; an unknown name gives empty.
	 */
	public static Optional<DBType> fromName(String name) {
		return Optional.ofNullable(types.get(name.toLowerCase(Locale.ROOT)));
	}
}
