// Stand-in for the Velocity API's com.velocitypowered.api.plugin.Dependency: another plugin this one needs (or may use).
package com.velocitypowered.api.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Dependency {
	String id();

	boolean optional() default false;
}
