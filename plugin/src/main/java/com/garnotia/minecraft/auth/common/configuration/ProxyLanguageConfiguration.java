/*
 * Adds proxy-only log message templates to the shared language configuration. The fields start
 * with English defaults. loadValues lets the parent read its own values first, then overrides each
 * template from the log.send section. A key that is absent keeps the current value, and the
 * getters expose the results.
 */
package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.io.File;

import org.spongepowered.configurate.CommentedConfigurationNode;

public class ProxyLanguageConfiguration extends LanguageConfiguration {

    /**
     * These templates keep the {player} and {server} placeholders for the code that formats them;
     * the gs-disable template has only {server}.
     */
    protected String logSendGSData = "Sending GS data of {player} to server '{server}'";
    protected String logSendGSRequiredData = "Sending GS required data of {player} to server '{server}'";
    protected String logSendQRData = "Sending QR data of {player} to server '{server}'";
    protected String logSendQRHide = "Sending QR hide of {player} to server '{server}'";
    protected String logSendGSDisable = "Sending gsdisable to server '{server}'";

    public ProxyLanguageConfiguration(File file, ILogger logger) {
        super(file, logger);
    }

    @Override
    protected void loadValues(CommentedConfigurationNode configuration) {
        super.loadValues(configuration);

        // getString(default) returns the field's current value when the node holds nothing, so a
        // missing key such as log.send.gs-data leaves the default in place.
        logSendGSData = configuration.node("log", "send", "gs-data").getString(logSendGSData);
        logSendGSRequiredData = configuration.node("log", "send", "gs-required-data").getString(logSendGSRequiredData);
        logSendQRData = configuration.node("log", "send", "qr-data").getString(logSendQRData);
        logSendQRHide = configuration.node("log", "send", "qr-hide").getString(logSendQRHide);
        logSendGSDisable = configuration.node("log", "send", "gs-disable").getString(logSendGSDisable);
    }

    public String getLogSendGSData() {
        return logSendGSData;
    }

    public String getLogSendGSRequiredData() {
        return logSendGSRequiredData;
    }

    public String getLogSendQRData() {
        return logSendQRData;
    }

    public String getLogSendQRHide() {
        return logSendQRHide;
    }

    public String getLogSendGSDisable() {
        return logSendGSDisable;
    }

}
