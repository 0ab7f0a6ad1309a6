/*
 * Wraps a HarProcessor that runs on its own thread, started in the constructor, and lets the
 * caller's thread prepare, wait for and collect HAR recordings. Calls that read or change
 * processor state are made while holding harThreadSync, the monitor also handed to the processor.
 * The wait methods wait on that monitor with a timeout and wake early only when it is notified.
 * writeAndGetHarResult takes the HAR under the lock and resets the processor, then writes files
 * and derives the problem text, screenshot path and domains outside the lock.
 */
package com.solnotia.browserbot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Basically a façade for HarProcessor. Protects the mess inside and is run in the context of BrowserBot
 * thread, not in the context of HarProcessor.
 */
public class HarProcessorHelper {
    /**
     * Maps the last page's _error text to the problem detail reported; any text not listed falls
     * back to DEFAULT_INDEX_ERROR_PROBDETAIL in getProbDetail.
     */
    private static final Map<String, String> ERROR_TO_PROBDETAIL = ImmutableMap.<String, String>builder()
        .put("net::ERR_INSECURE_RESPONSE", "SSL Certificate Error")
        .put("net::ERR_NAME_NOT_RESOLVED", "Unable to resolve DNS")
        .put("httpAuthError", "HTTP Authentication Error")
        .put("proxyAuthError", "Proxy Authentication Error")
        .build();
    private static final String DEFAULT_INDEX_ERROR_PROBDETAIL = "Error occurred while loading page";
    /**
     * getProbDetail ignores this error text when the recording timed out.
     */
    private static final String ABORT_ERROR = "net::ERR_ABORTED";
    /**
     * Top-level HAR key holding debug data; writeHar moves it into a separate _debug.json file, so
     * the .har file does not contain it.
     */
    private static final String HAR_DEBUG_PATH = "_dev";
    /**
     * Milliseconds allowed by waitForBotConnected and waitForBotReady, counted from when each call
     * holds the monitor.
     */
    private static final int WAIT_FOR_BROWSER_READY_TIMEOUT = 10000;

    /**
     * The defaults mean "nothing recorded": empty paths, no problem detail, no timeout and no
     * domains. The caller gets exactly this when no HAR arrives, or whatever was set before an
     * IOException.
     */
    public class HarProcessorHelperResult {
        public String harPath = "";
        public String screenshotPath = "";
        public String probDetail = null;
        public boolean hasRecordingTimedOut = false;
        public Vector<String> domains = new Vector<String>();
    }
    
    public static Logger logger = Logger.getLogger(HarProcessorHelper.class.getName());
    public HarProcessor harProcessor;
    
    private Thread harThread;
    /**
     * Monitor shared with HarProcessor. The helper waits on it and holds it while calling into the
     * processor.
     */
    private final Object harThreadSync = new Object();

    /**
     * An IOException from the HarProcessor constructor propagates, and no thread is started.
     */
    public HarProcessorHelper(int port) throws IOException {
        harProcessor = new HarProcessor(port, harThreadSync);
        harThread = new Thread(harProcessor);
        harThread.start();
    }
    
    /**
     * Lets other code lock the same monitor as the helper and the processor.
     */
    public Object getHarThreadSync() {
        return harThreadSync;
    }
    
    /**
     * Marks the next recording as a page load while holding the monitor, so the processor thread
     * cannot be inside a locked section at the same moment.
     */
    public void prepForPageLoad() {
        synchronized (harThreadSync) {
            harProcessor.setUrlRequest();
        }
    }
    
    /**
     * Same as prepForPageLoad, but marks the next recording as a transaction.
     */
    public void prepForTransaction() {
        synchronized (harThreadSync) {
            harProcessor.setTxRequest();
        }
    }
    
    /**
     * Loops because wait can return early. Each pass recomputes the time left, e.g. after 3000 ms
     * the next wait is 7000 ms. On timeout it returns the flag once more instead of false, so a
     * connection made at the last moment still counts. Interrupts are ignored and the loop
     * continues.
     */
    public boolean waitForBotConnected() {
        synchronized (harThreadSync) {
            long startTime = System.currentTimeMillis();
            while (!harProcessor.getIsBotConnected()) {
                long duration = System.currentTimeMillis() - startTime;
                if (duration >= WAIT_FOR_BROWSER_READY_TIMEOUT) {
                    return harProcessor.getIsBotConnected();
                }
                try {
                    logger.debug("Waiting on bot to be connected " + (WAIT_FOR_BROWSER_READY_TIMEOUT - duration) + " ms");
                    harThreadSync.wait(WAIT_FOR_BROWSER_READY_TIMEOUT - duration);
                } catch (InterruptedException e) {
                }
            }
        }
        // Reached only when the flag became true inside the loop.
        logger.debug("Bot is connected");
        return true;
    }
    
    /**
     * Same timed wait as waitForBotConnected, but the value has three states. Null means no answer
     * yet, and a null return tells the caller the timeout passed without one; true or false is the
     * processor's own answer.
     */
    public Boolean waitForBotReady() {
        synchronized (harThreadSync) {
            long startTime = System.currentTimeMillis();
            while (harProcessor.getIsBotReady() == null) {
                long duration = System.currentTimeMillis() - startTime;
                if (duration >= WAIT_FOR_BROWSER_READY_TIMEOUT) {
                    return harProcessor.getIsBotReady();
                }
                try {
                    logger.debug("Waiting on bot to be ready for " + (WAIT_FOR_BROWSER_READY_TIMEOUT - duration) + " ms");
                    harThreadSync.wait(WAIT_FOR_BROWSER_READY_TIMEOUT - duration);
                } catch (InterruptedException e) {
                }
            }
            return harProcessor.getIsBotReady();
        }
    }
    
    public HarProcessorHelperResult writeAndGetHarResult(URL testURL, Vector<ScriptStep> script, boolean useScreenshot) {
        HarProcessorHelperResult result = new HarProcessorHelperResult();
        String harName = getHarName(testURL, script);
        try {
            JsonNode harData;
            Vector<String> domains;
            JsonNode screenshots = null;
            JsonNode hasRecordingTimedOut = null;
            // The domains are copied into a new Vector while locked, so the result does not share
            // the processor's collection across resetHarData.
            synchronized (harThreadSync) {
                harData = harProcessor.getHarData(script);
                domains = new Vector<String>(harProcessor.getDomains());
                if (harData != null) {
                    // remove returns the detached node, so screenshots and the timeout flag are
                    // taken out before the HAR is written to disk.
                    screenshots = ((ObjectNode)harData).remove("_screenshots");
                    hasRecordingTimedOut = ((ObjectNode)harData).remove("_hasRecordingTimedOut");
                }
                // The reset runs whether or not any HAR data was returned.
                harProcessor.resetHarData();
                logger.debug("Got HAR data from HarProcessor, about to write to disk");
            }
            // Disk writes run after the lock is released, so the processor thread is not held up
            // by file I/O.
            if (harData != null) {
                result.harPath = writeHar(harName, harData);
                result.domains = domains;
                result.hasRecordingTimedOut = hasRecordingTimedOut.booleanValue();
                result.probDetail = getProbDetail(harData, result.hasRecordingTimedOut);
                // A screenshot is written when requested, and always when the recording timed out.
                if (useScreenshot || result.hasRecordingTimedOut)
                    result.screenshotPath = writeLastScreenshotAsFile(screenshots);
            }
            else
                logger.error("Didn't get HAR file!");
        } catch (IOException e) {
            // If writeHar threw, harPath stays "" and the later fields keep their defaults.
            logger.error("Error reading/writing HAR file: " + e);
        }
        
        return result;
    }
    
    /**
     * Reads only the last entry of log.pages. With no pages, size()-1 is -1, path yields a missing
     * node, and null is returned. E.g. "net::ERR_NAME_NOT_RESOLVED" gives "Unable to resolve DNS",
     * while any unlisted text gives the default detail.
     */
    private String getProbDetail(JsonNode har, boolean timedOut) {
        JsonNode pages = har.path("log").path("pages");
        JsonNode error = pages.path(pages.size()-1).path("_error");
        if (!error.isMissingNode()) {
            String errorStr = error.asText();
            // If error is ABORT and session was interrupted by timeout,
            // error should be empty
            if(timedOut && ABORT_ERROR.equals(errorStr))
                return null;
            String probDetail = ERROR_TO_PROBDETAIL.get(errorStr);
            if (probDetail == null) {
                logger.info("Unmapped error " + errorStr);
                probDetail = DEFAULT_INDEX_ERROR_PROBDETAIL;
            }
            return probDetail;
        }
        return null;
    }
    
    /**
     * Host, then "_script" when a script is given, then "+" and the current milliseconds, e.g.
     * "example.com_script+<millis>". Two calls for the same host within one millisecond yield the
     * same name.
     */
    public String getHarName(URL testURL, Vector<ScriptStep> script) {
        return testURL.getHost() + (script == null ? "" : "_script") + "+" + System.currentTimeMillis();

    }

    /**
     * Files go into BrowserBot.HAR_DIR. createNewFile leaves an existing file in place, and
     * writeValue overwrites its content. The _dev node is removed from the caller's own tree.
     */
    public String writeHar(String harName, JsonNode harData) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode harDebug = harData.get(HAR_DEBUG_PATH);
        if (harDebug != null) {
            ((ObjectNode) harData).remove(HAR_DEBUG_PATH);
            File harDebugFile = new File(BrowserBot.HAR_DIR, harName + "_debug.json");
            harDebugFile.createNewFile();
            mapper.writeValue(harDebugFile, harDebug);
        }
        File harFile = new File(BrowserBot.HAR_DIR, harName + ".har");
        harFile.createNewFile();
        mapper.writeValue(harFile, harData);
        return harFile.getAbsolutePath();
    }

    /**
     * Returns "" on failure instead of throwing, so callers get an empty path.
     */
    public String writeHarFile(JsonNode harData, URL testURL, Vector<ScriptStep> script) {
        try {
            return writeHar(getHarName(testURL, script), harData);
        } catch (IOException err) {
            logger.error("Error reading/writing HAR file: " + err);
        }
        
        return "";
    }
    
   /**
    * Writes a HAR that the processor builds from the script's timings, for runs with no recorded
    * data.
    */
   public void writeEmptyHarFile(URL testURL, Vector<ScriptStep> script, BrowserBotResults result) {
       JsonNode harData = harProcessor.createEmptyHarWithTimings(script);
       result.harPath = writeHarFile(harData, testURL, script);
   }

    // Wait until we receive a HAR file, i.e. until getCurrentPageId()
    // is no longer 0.
    // @returns true if HAR received before timeout expired
    public boolean waitForHar(long timeout) {
        // A current page id of 0 means no page has arrived yet. Unlike the bot waits, this one
        // uses the caller's timeout and returns plain false on expiry.
        synchronized (harThreadSync) {
            long startTime = System.currentTimeMillis();
            while (harProcessor.getCurrentPageId() == 0) {
                long duration = System.currentTimeMillis() - startTime;
                if (duration >= timeout) {
                    return false;
                }
                try {
                    logger.debug("Waiting on HAR for " + (timeout - duration) + " ms");
                    harThreadSync.wait(timeout - duration);
                } catch (InterruptedException e) {
                }
            }
            return true;
        }
    }

    /**
     * Expects _screenshots to be an array of data-URI strings and writes only the last one.
     * Returns "" when the node is null or the array is empty.
     */
    private String writeLastScreenshotAsFile(JsonNode screenshots) {
        if (screenshots != null) {
            ArrayNode screenshotArray = (ArrayNode)screenshots;
            BrowserBot.logger.debug(screenshotArray.size() + " screenshot(s) found.");
            if (screenshotArray.size() > 0) {
                JsonNode jsonNode = screenshotArray.get(screenshotArray.size() - 1);
                return Utils.writeScreenshotFileFromDataURI(jsonNode.textValue());
            }
        }
        return "";
    }

    /**
     * Interrupts the processor thread, then asks the processor to shut down.
     */
    public void shutdown() {
        if (harThread != null) {
            harThread.interrupt();
            harProcessor.shutdown();
        }
    }
    
    /**
     * Runs shutdown when the helper is finalized, then the superclass finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }
}
