// Stand-in for the slf4j Logger Velocity hands each plugin: prints "[<plugin id>] <level>: <message>" through the shared console.
package standin.velocity;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

import standin.console.Console;

final class ConsoleLogger extends LegacyAbstractLogger {
	ConsoleLogger(String name) {
		this.name = name;
	}

	@Override
	protected String getFullyQualifiedCallerName() {
		return null;
	}

	@Override
	protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern, Object[] arguments, Throwable throwable) {
		Console.out(name, level.name().toLowerCase(), MessageFormatter.basicArrayFormat(messagePattern, arguments));
		if (throwable != null) {
			throwable.printStackTrace(System.out);
		}
	}

	/**
	 * Trace and debug are always off and info, warn and error always on, whatever the logging
	 * configuration.
	 */
	@Override
	public boolean isTraceEnabled() {
		return false;
	}

	@Override
	public boolean isDebugEnabled() {
		return false;
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public boolean isErrorEnabled() {
		return true;
	}
}
