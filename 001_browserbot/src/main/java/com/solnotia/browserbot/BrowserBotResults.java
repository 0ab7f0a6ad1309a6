/*
 * Plain result record with public fields; toString renders the two paths, the problem detail, the
 * step count and the time spent as a bracketed list.
 */
package com.solnotia.browserbot;

import java.util.Vector;

class BrowserBotResults {
	public BrowserBotResults() {}

	@Override
	public String toString() {
		return "[\"" + harPath + "\", \"" + screenshotPath + "\", \"" + probDetail + "\", " + stepsCompleted + ", " +
			timeSpent + "]";
	}

	public String harPath = "";
	public String screenshotPath = "";
	public String probDetail = "";
	public int stepsCompleted = 0;
	public int timeSpent = 0;
	public Vector<String> domains = new Vector<String>();
}
