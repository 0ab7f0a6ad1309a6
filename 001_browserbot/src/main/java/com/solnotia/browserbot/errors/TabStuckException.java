package com.solnotia.browserbot.errors;

/**
 * Thrown when the tab does not reach about:blank, so the browser has to be rebooted.
 */
public class TabStuckException extends RuntimeException {
}
