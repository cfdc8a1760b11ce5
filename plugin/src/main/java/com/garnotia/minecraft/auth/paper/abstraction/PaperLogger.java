package com.garnotia.minecraft.auth.paper.abstraction;

import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordLogger;

import java.util.logging.Logger;

/**
 * Paper's plugin logger is a java.util.logging logger too, so the BungeeCord one serves as it is.
 */
public class PaperLogger extends BungeecordLogger {

    public PaperLogger(Logger logger) {
        super(logger);
    }
}
