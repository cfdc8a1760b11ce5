package com.garnotia.minecraft.auth.paper.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.text.MessageFormat;
import java.util.logging.Logger;

/**
 * ILogger over the plugin's java.util.logging logger. Params fill {0}, {1}, ... placeholders;
 * debug lines are only written while verbose logging is on.
 */
public class PaperLogger implements ILogger {

    private final Logger logger;
    private boolean verbose;

    public PaperLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message, Object... params) {
        logger.info(format(message, params));
    }

    @Override
    public void warn(String message, Object... params) {
        logger.warning(format(message, params));
    }

    @Override
    public void error(String message, Object... params) {
        logger.severe(format(message, params));
    }

    @Override
    public void debug(String message, Object... params) {
        if (verbose) {
            logger.info(format(message, params));
        }
    }

    @Override
    public boolean isVerbose() {
        return verbose;
    }

    @Override
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    private static String format(String message, Object... params) {
        // Messages without params are taken as they are, so quotes in them survive.
        return params.length == 0 ? message : MessageFormat.format(message, params);
    }
}
