package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.io.File;

/**
 * This configuration class loads the gs-auth settings.
 */
public class ProxyConfiguration extends SharedConfiguration {

	/**
	 * Adds no settings of its own; behaviour is that of SharedConfiguration.
	 */
	public ProxyConfiguration(File file, ILogger ilogger) {
		super(file, ilogger);
	}

}
