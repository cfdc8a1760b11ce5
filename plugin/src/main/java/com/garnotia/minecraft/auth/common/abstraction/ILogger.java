/*
 * Logging contract with printf-style parameters at four levels, plus a verbose flag that can be
 * read and switched.
 */
package com.garnotia.minecraft.auth.common.abstraction;

public interface ILogger {

	void info(String message, Object... params);

	void warn(String message, Object... params);

	void error(String message, Object... params);

	void debug(String message, Object... params);

	boolean isVerbose();

	void setVerbose(boolean verbose);

}
