package com.garnotia.minecraft.auth.velocity.abstraction;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.text.MessageFormat;

import org.slf4j.Logger;

/**
 * ILogger over the slf4j logger Velocity injects. Params fill {0}, {1}, ... placeholders here,
 * since slf4j itself uses {}; debug lines are only written while verbose logging is on.
 */
public class VelocityLogger implements ILogger {

    private final Logger logger;
    private boolean verbose;

    public VelocityLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message, Object... params) {
        logger.info(format(message, params));
    }

    @Override
    public void warn(String message, Object... params) {
        logger.warn(format(message, params));
    }

    @Override
    public void error(String message, Object... params) {
        logger.error(format(message, params));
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
