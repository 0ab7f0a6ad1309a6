/*
 * Holds fixed build identifiers, prints them on one line to standard output, and reads a debug
 * flag from a system property.
 */
package com.solnotia.browserbot;

public class Version {

    // Major.Medium.Minor
    public static final String version = "0.75.19";
    // HEAD ID of the build
    public static final String build = "10b04a7cdd69843559913ac2ff225b3efb5eca7b";
    // Date of the build
    public static final String date = "Fri Jul 10 11:05:16 PDT 2015";

    /**
     * Read once at class load; an unset property defaults to "true", so only another value turns
     * debug mode off.
     */
    public static final boolean isDev = "true".equals(
            System.getProperty("browserbot.debugMode", "true"));

    public static void printVersion() {
        System.out.println("SolnoTia BrowserBot version "
                + version
                + " (build " + build + ")"
                + " " + date);
    }
}
