/*
 * Holds two browser flags, both false by default, fixed at construction and read through getters.
 */
package com.solnotia.browserbot;

public class BrowserConfig {
	public BrowserConfig() {
		this.ignoreCertErrors = false;
		this.enableCache = false;
	}

	public BrowserConfig(boolean ignoreCertErrors, boolean enableCache) {
		this.ignoreCertErrors = ignoreCertErrors;
		this.enableCache = enableCache;
	}

	public boolean getIgnoreCertErrors() {
		return ignoreCertErrors;
	}

	public boolean getEnableCache() {
		return enableCache;
	}

	@Override
	public String toString() {
		return "{ ignoreCertErrors: " + this.getIgnoreCertErrors() + " , enableCache: " + this.getEnableCache() + " }";
	}

	protected boolean ignoreCertErrors;
	protected boolean enableCache;
}
