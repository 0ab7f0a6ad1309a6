package com.solnotia.browserbot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

/**
 * Utilities toolbox.
 */
public class Utils {

    public static Logger logger = Logger.getLogger(Utils.class.getName());

    private static final String HEADER_DELIMITER = ":";
    private static final String JPEG_URL_PREFIX = "data:image/jpeg;base64,";

    /**
     * Strips the user info part from a full URL, replacing it with '*' characters.
     *
     * @param fullUrl the URL with possible user info part.
     * @return the input URL with the user info stripped (if any), or the same input URL if
     *         no user info part could be stripped.
     */
    public static String stripAuthInfo(String fullUrl) {
        try {
            // A malformed URL is returned unchanged rather than raising, so callers can log any
            // input.
            URL url = new URL(fullUrl);

            String userInfo = url.getUserInfo();
            if (userInfo == null) {
                return fullUrl;
            }
            // Replaces the exact "user:pass@" text, so every occurrence in the string is masked,
            // not only the one in the authority.
            return fullUrl.replace(userInfo + "@", "*****:*****@");
        } catch (MalformedURLException ex) {
            return fullUrl;
        }
    }

    /**
     * Inserts the given credentials in the given URL's userinfo part
     *
     * @param fullUrl The URL to add the authentication information into
     * @param credentials The authentication credentials to insert in the URL
     * @return The URL with the credentials added into its userinfo part
     * @throws MalformedURLException if the input URL is malformed
     * @throws URISyntaxException if the filled in URL is malformed 
     */
    public static URL getAuthUrl(String fullUrl, EyebrowBotOptions.AuthInfo credentials)
            throws MalformedURLException, URISyntaxException
    {
        return getAuthUrl(fullUrl, credentials.getUsername(), credentials.getPassword());
    }

    /**
     * Inserts the given credentials in the given URL's userinfo part.
     * <br>Does nothing if the username is empty
     *
     * @param fullUrl The URL to add the authentication information into
     * @param username The username to insert in the URL's userinfo part
     * @param password The password to insert in the URL's userinfo part
     * @return The URL with the authentication information in its userinfo part
     * @throws MalformedURLException if the input URL is malformed
     * @throws URISyntaxException if the filled in URL is malformed
     */
    public static URL getAuthUrl(String fullUrl, String username, String password)
            throws MalformedURLException, URISyntaxException
    {
        // An empty username returns the URL untouched, even if a password is given; a null
        // username throws NullPointerException here.
        if (username.equals("")) {
            // no authentication information given: do nothing
            return new URL(fullUrl);
        }
        // URIBuilder encodes the user info, so reserved characters in the credentials do not break
        // the authority part.
        URIBuilder builder = new URIBuilder(fullUrl).setUserInfo(username, password);
        return builder.build().toURL();
    }

    /**
     * Parses http headers from binary data.
     *
     * @param headers the serialized header data.
     * @return a map of header key/values pairs. If the header name or value could not be
     *         parsed, it is excluded. If a header name appears multiple times, the values
     *         are merged and separated with ", ".
     */
    public static Map<String, String> getHeadersMap(byte[] headers)
            throws IOException {
        if (headers == null || headers.length == 0) {
            return Collections.emptyMap();
        }

        Map<String, String> headersMap = Maps.newHashMap();
        // Decodes with the platform default charset and splits on "\n" only; a trailing "\r" from
        // CRLF input is removed by the trim below.
        for (String s : new String(headers).split("\n")) {
            // Splits on the first colon only, so values such as "Host: a:8080" keep their own
            // colons.
            int delimiterIdx = s.indexOf(HEADER_DELIMITER);
            if (delimiterIdx == -1) {
                if (!s.isEmpty()) {
                    logger.warn("Non-empty header of invalid format: " + s);
                }
                continue; // ignore invalid headers
            }

            String key = s.substring(0, delimiterIdx).trim();
            String value = s.substring(delimiterIdx + HEADER_DELIMITER.length()).trim();
            if (key.isEmpty()) {
                continue; // ignore headers without name
            }

            // A repeated header is joined in arrival order, e.g. "Accept: a" then "Accept: b"
            // gives "a, b".
            if (headersMap.containsKey(key)) {
                // join with existing value if exists
                value = headersMap.get(key) + ", " + value;
            }
            headersMap.put(key, value);
        }
        // The result is immutable, matching the empty map returned above for null or empty input.
        return ImmutableMap.copyOf(headersMap);
    }

    /** 
     * Computes the real URL so that it can be recorded in HAR.
     *
     * @param openUrl the url of the first HTML document to be loaded in a
     *          driver.get() command.
     * @param compiledScriptSteps the compiled script steps
     * @return the real URL for the top level HTML document to be loaded: if the
     *              script contains a <code>open()</code> command, then the HTML
     *              location specified in the <code>open()</code> command is
     *              applied to the root document location in <code>openUrl</code>
     *             Otherwise, returns <code>openUrl</code> unmodified
     * @throws URISyntaxException if the resulting uri does not follow format rules
     * @throws MalformedURLException if the resulting url does not follow format rules
     */
    public static String getRealUrlFromScript(String openUrl, Vector<ScriptStep> compiledScriptSteps)
            throws MalformedURLException, URISyntaxException {
        
        // Only a first step of "open" with at least one argument changes the URL; an open later in
        // the script is ignored.
        if (compiledScriptSteps.size() == 0
                || !compiledScriptSteps.get(0).command.equals("open")
                || compiledScriptSteps.get(0).args.size() == 0) {
            return openUrl;
        }

        String openAddress = compiledScriptSteps.get(0).args.get(0);

        String finalUrl = openUrl;
        // make url absolute (for correctly parsing the path afterwards)
        String openPath = new URL(openUrl).getPath();
        if (openPath.length() == 0) {
            finalUrl += "/";
        }
        return new URI(finalUrl).resolve(openAddress).toString();
    }

    /**
     * Add relative step number to error messages, for ease of JS debugging.
     */
    public static String stepErrorMessage(int stepNum, String message) {
        return "Step " + stepNum + ": " + message;
    }
    
    /**
     * Cleans up a selenium-generated error message:
     *  1. Removes any accompanying warning.
     *  2. Discards all lines except the 1st one.
     * @param message selenium-generated error message
     * @return The cleaned-up message
     */
    public static String cleanUpErrorMessage(String message) {
        int endOfLine = message.indexOf('\n');
        int endOfMsg = message.indexOf(" (WARNING: The server did not provide any stacktrace information)");
        // The warning suffix is cut only when it starts before the first newline, or when there is
        // no newline after position 0.
        if (endOfMsg > 0 && (endOfMsg < endOfLine || endOfLine <= 0)) {
            return message.substring(0, endOfMsg);
        }
        // A message starting with "\n" (index 0) is returned whole, since only positive indexes
        // are cut.
        if (endOfLine > 0) {
            return message.substring(0, endOfLine);
        }
        return message;
    }

    /**
     * Ensures that a directory exists, creating it if it doesn't exist.
     * 
     * @param dir  the directory to ensure existence of.
     */
    public static void ensureDirectoryExists(File dir) throws IOException {
        if (!dir.exists()) {
            // mkdir creates only the last path element, so a missing parent fails here with an
            // IOException.
            if (!dir.mkdir()) {
                throw new IOException("Error creating " + dir.getAbsolutePath());
            }
        } else if (!dir.isDirectory()) {
            throw new IOException(dir.getAbsolutePath() + " exists but is not a directory");
        }
    }

    /**
     * Clean up leftover browser profiles in /tmp, and the Chrome user directory if requested
     */
    public static void cleanUpBrowserProfiles(boolean cleanChrome) {
        try {
            // Runs through bash so the glob patterns expand; waitFor makes each removal finish
            // before the next step.
            Runtime.getRuntime().exec(new String[] { "/bin/bash", "-c", "rm -rf /tmp/anonymous*webdriver-profile /tmp/plugtmp*" }).waitFor();
            Runtime.getRuntime().exec(new String[] { "/bin/bash", "-c", "rm -rf /tmp/.org.chromium.Chromium.*" }).waitFor();
            if (cleanChrome) {
                // The Chrome user directory is removed only when asked, i.e. when caching is off
                // for the new browser.
                Runtime.getRuntime().exec(new String[] { "/bin/bash", "-c", "rm -rf " + PagePerfChromeDriver.CHROME_USER_DIR }).waitFor();
            }
        } catch (IOException e) {
            logger.error("Could not remove existing browser profiles");
        } catch (InterruptedException e) {
            logger.warn("Removal of old profiles interrupted");
        }
    }

    /**
     * Write a screenshot (received as a dataURI) into the default directory (HAR_DIR)
     * @param dataUri the screenshot, as a dataURI of a base64 jpeg image
     * @return the path of the generated file, or an empty string on failure
     */
    public static String writeScreenshotFileFromDataURI(String dataUri) {

        // Ignore if dataURI does not have the expected prefix
        if (!dataUri.startsWith(JPEG_URL_PREFIX)) {
            return "";
        }

        // Time plus a random long keeps names distinct when several screenshots are written in the
        // same millisecond.
        File outputScreenshotFile = new File(BrowserBot.HAR_DIR, "screenshot"
                + System.currentTimeMillis()
                + BrowserBot.rand.nextLong() + ".jpg");

        try {
            // skip the "data:image/jpeg;base64," prefix
            InputStream base64Screenshot = IOUtils.toInputStream(dataUri);
            // Skips the prefix so only the base64 payload reaches the decoder.
            base64Screenshot.skip(JPEG_URL_PREFIX.length());

            try (OutputStream output = new FileOutputStream(outputScreenshotFile)) {
                IOUtils.copy(new Base64InputStream(base64Screenshot), output);
            }

        } catch (IOException e) {
            logger.error("Could not write " + outputScreenshotFile.toString(), e);
            return "";
        }

        return outputScreenshotFile.toString();
    }

    /**
     * Sort HAR's entries array field by the 'startedDateTime' sub-field.
     * Entries with equal start times keep their original order.
     * 
     * @param entriesArray 'log.entries' array of a HAR
     * @return entriesArray sorted by startedDateTime
     */
    public static ArrayNode sortHarEntriesByStartedDateTime(ArrayNode entriesArray) {
        // The sequence number makes equal timestamps distinct, so the TreeSet keeps every entry
        // and holds arrival order for ties.
        TreeSet<EntrySortingElem> treeSet = new TreeSet<EntrySortingElem>();
        int seqNumGenerator = 0;
        for (JsonNode entry : entriesArray) {
            String startedDateTime = entry.path("startedDateTime").textValue();
            // An entry without a startedDateTime or with an unparsable one makes the sort fail for
            // the whole array.
            long startTime = ISO8601Utils.parse(startedDateTime).getTime();
            treeSet.add(new EntrySortingElem(startTime, seqNumGenerator++, entry));
        }
        ArrayNode sortedEntries = JsonNodeFactory.instance.arrayNode();
        for (EntrySortingElem elem : treeSet) {
            sortedEntries.add(elem.entry);
        }
        return sortedEntries;
    }

    private static class EntrySortingElem implements Comparable<EntrySortingElem>{

        long timestamp;
        int seqNum;
        JsonNode entry;

        public EntrySortingElem(long timestamp, int seqNum, JsonNode entry) {
            this.timestamp = timestamp;
            this.seqNum = seqNum;
            this.entry = entry;
        }

        @Override
        public int compareTo(EntrySortingElem other) {
            if (this.timestamp == other.timestamp) {
                // Two entries compare equal only with the same seqNum, which the generator above
                // never repeats.
                return this.seqNum == other.seqNum ? 0 : this.seqNum < other.seqNum ? -1 : 1;
            }
            return this.timestamp < other.timestamp ? -1 : 1;
        }
    }
}
