/*
 * Empty marker class used as a Jackson JSON view for masked output.
 */
package com.solnotia.browserbot;

public class LogView {
}
