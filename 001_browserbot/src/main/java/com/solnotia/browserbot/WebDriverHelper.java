package com.solnotia.browserbot;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.solnotia.browserbot.errors.TabStuckException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

/**
 * Abstracts away all web driver instructions (references to
 * <code>driver.doXXXX()</code> commands).
 */
public class WebDriverHelper {

    /**
     * These timeouts are in milliseconds and are mutable statics, so a change affects every
     * instance.
     */
    public static int PAGE_LOADED_TIMEOUT = 1500;
    public static int TAKE_SCREENSHOT_TIMEOUT = 500;

    private final static int MAX_PAGE_LOAD_COUNT = 1000;
    private final static long ONE_DAY_MS = 24L*60*60*1000;  // one day in ms

    private final static String LOAD_STATUS_ERR_MSG = "cannot determine loading status";

    private final static long TRIGGER_STOP_BLANK_TIMEOUT = 2000;

    public static Logger logger = Logger.getLogger(WebDriverHelper.class.getName());

    private volatile WebDriver driver;
    private BrowserConfig config;
    private HarProcessorHelper harProcessorHelper;
    private HarProcessor harProcessor;

    private PerfLogForwarder perfLogForwarder;
    private Thread logThread;

    // HAR related
    private String rootWindowHandle;
    /**
     * Volatile because the stop trigger callback reads and clears it on another thread.
     */
    private volatile String backupWindowRef = null;
    /**
     * Read by CloseWindowThread to decide whether its delayed close still applies.
     */
    private volatile boolean inDriverSession = false;
    private int pageLoadCount;
    private long lastReboot;
    private static boolean harDebug = false;

    public static class TriggerStopMsg {
        public Long sessionId;
        public boolean timedout;
    }

    public WebDriverHelper(BrowserConfig config, HarProcessorHelper harProcessorHelper) {
        this.config = config;
        this.harProcessorHelper = harProcessorHelper;
        this.harProcessor = harProcessorHelper.harProcessor;
    }

    public WebDriver getDriver() {
        return driver;
    }

    /**
     * Decides whether browser should be rebooted based on heuristics. If the bot is
     * disconnected, reboot as well
     */
    public void checkToRebootBrowser() {
        // Reboot after more than 1000 page loads, a day of uptime, or a lost bot connection.
        if (pageLoadCount > MAX_PAGE_LOAD_COUNT
                || (System.currentTimeMillis() - lastReboot) >= ONE_DAY_MS
                || !harProcessor.getIsBotConnected()) {
            logger.info("Rebooting browser because load count, time exceeded, or bot disconnected");
            rebootBrowser();
        }
    }

    /**
     * Starts a new browser instance and sets up log forwarding and the stop trigger.
     */
    public void startBrowser() {
        logger.debug("Starting browser");
        // Cache off means the previous Chrome profile is wiped so no cached state carries over.
        Utils.cleanUpBrowserProfiles(!config.getEnableCache());
        pageLoadCount = 0;
        lastReboot = System.currentTimeMillis();
        driver = new PagePerfChromeDriver(config);
        rootWindowHandle = driver.getWindowHandle();

        // Open a window, then close the first and use the second
        String newWindowHandle = createWindow();
        // The window the driver opened first is dropped and the one created through window.open()
        // is used as the root from now on.
        closeWindow(rootWindowHandle);
        rootWindowHandle = newWindowHandle;
        driver.switchTo().window(rootWindowHandle);
        logger.debug("Root window handle: " + rootWindowHandle);
        backupWindowRef = null;

        // If the bot does not connect, reboot recursively starts a fresh browser; the rest of this
        // call then still runs on the rebooted driver.
        if (!harProcessorHelper.waitForBotConnected()) {
            rebootBrowser();
        }

        resizeBrowser();

        // Stops the forwarder thread of the previous browser before a new one is bound to the new
        // driver.
        if (logThread != null) {
            logThread.interrupt();
        }
        perfLogForwarder = new PerfLogForwarder(driver, harProcessor);
        logThread = new Thread(perfLogForwarder, "Log forwarder");
        harProcessor.setTriggerStop(new Function<TriggerStopMsg, Void>() {

            public Void apply(TriggerStopMsg m) {
                // close the current window
                final Thread closeWindowThread = new CloseWindowThread(
                        "forwardingCloseWindowThread",
                        200,
                        true);
                // Requests a close after 200 ms unless forwarding stops first and interrupts it,
                // or the driver session has ended.
                closeWindowThread.start();

                logger.debug("Disable log forwarding");
                // Forwarding must stop before the window is navigated away, so about:blank events
                // are not recorded into the HAR.
                perfLogForwarder.setForwardingEnabled(false);
                logger.debug("Disable log forwarding complete");
                closeWindowThread.interrupt();

                try {
                    if (rootWindowHandle.equals(driver.getWindowHandle())) {
                        // send about:blank with a short page load timeout; if it doesn't
                        // complete in time, the window is closed by the thread below
                        final Thread aboutBlankCloseWindowThread = new CloseWindowThread(
                                "getBlankCloseWindowThread",
                                TRIGGER_STOP_BLANK_TIMEOUT+100,
                                false);

                        logger.debug("Test finished, closing window.");
                        // Setting this page load timeout keeps the about:blank load from blocking
                        // longer than 2000 ms; the close thread fires 100 ms after that as a
                        // fallback.
                        driver.manage().timeouts().pageLoadTimeout(
                                TRIGGER_STOP_BLANK_TIMEOUT,
                                TimeUnit.MILLISECONDS);
                        aboutBlankCloseWindowThread.start();
                        driver.get("about:blank");
                        aboutBlankCloseWindowThread.interrupt();
                        harProcessor.sendMessage(Collections.singletonMap("control", "closeWindow"));
                    }
                } catch (NoSuchWindowException e) {
                    // Already closed, ignore
                    logger.debug("Test finished, window already closed.");
                } catch (WebDriverException e) {
                    // A "cannot determine loading status" error means the window went away during
                    // navigation and is treated like an already closed window.
                    if (!e.getMessage().contains(LOAD_STATUS_ERR_MSG)) {
                        logger.warn("Unexpected WebDriver error", e);
                    } else {
                        // Window has already closed, ignore
                        logger.debug("Test finished, window already closed.");
                    }
                }

                if (backupWindowRef != null) {
                    logger.debug("Switch to backup window: " + backupWindowRef);
                    try {
                        driver.switchTo().window(backupWindowRef);
                        // The backup window becomes the new root, so the next recording opens a
                        // fresh backup.
                        rootWindowHandle = backupWindowRef;
                    } catch (WebDriverException e) {
                        // just report
                        logger.warn("Failed to switch to backup window", e);
                    } finally {
                        backupWindowRef = null;
                    }
                } else {
                    logger.debug("Backup window is null");
                }

                logger.debug("Calling finishHar");
                // The HAR is committed only after the window is closed or cleared, whatever the
                // outcome above.
                finishHar(m.sessionId, m.timedout);
                return null;
            }
        });
        // The forwarder thread starts only once the stop trigger is installed.
        logThread.start();
    }

    /**
     * Correct browser size so that the viewport is 1024x768
     */
    public void resizeBrowser() {
        driver.get("about:blank");
        @SuppressWarnings("unchecked")
        List<Object> dims =
                (List<Object>) ((JavascriptExecutor)driver).executeScript(
                        "return [window.innerWidth, window.innerHeight];");
        logger.debug("View port dimensions" + dims);
        // Adds the browser chrome size to the target, e.g. an inner width of 1008 gives a window
        // width of 1040 for a 1024 viewport.
        final int width = PagePerfChromeDriver.DESIRED_WIDTH
                + (PagePerfChromeDriver.DESIRED_WIDTH - ((Number) dims.get(0)).intValue());
        final int height = PagePerfChromeDriver.DESIRED_HEIGHT
                + (PagePerfChromeDriver.DESIRED_HEIGHT - ((Number) dims.get(1)).intValue());
        Dimension dim = new Dimension(width, height);
        driver.manage().window().setSize(dim);
        logger.debug("Correcting window size to " + dim + " for viewport of " +
            PagePerfChromeDriver.DESIRED_WIDTH + ", " + PagePerfChromeDriver.DESIRED_HEIGHT);
    }

    /**
     * Kill browser and its children
     */
    public void killBrowser() {
        PagePerfChromeDriver.killAll();
    }

    /**
     * Cleanup and restart Chrome (kill leftover Chrome processes and start new one)
     */
    public void rebootBrowser() {
        logger.info("Cleaning up browser processes");
        killBrowser();
        startBrowser();
    }

    /**
     * Dismiss any modal dialog
     */
    public void closeModalDialog() {
        try {
            driver.switchTo().alert().dismiss();
        } catch (NoAlertPresentException e) {
            // No problem
        }
    }

    /**
     * Makes sure that only the root and backup windows are open.
     * If other windows are found, close the extra windows and switch to rootWindowHandle
     */
    public void closeExtraWindows() {
        Set<String> remainingWindows = Sets.newHashSet(driver.getWindowHandles());
        remainingWindows.remove(rootWindowHandle);
        // The backup window is kept so a stop can still switch to it.
        remainingWindows.remove(backupWindowRef);
        if (remainingWindows.size() > 0) {
            logger.debug("Found " + remainingWindows.size() + " extra windows open");
            for (String handle : remainingWindows) {
                logger.debug("Closing window " + handle);
                driver.switchTo().window(handle);
                // Closing a window does not move the driver's focus, so it is switched back to the
                // root below.
                driver.close();
            }
            driver.switchTo().window(rootWindowHandle);
        }
    }

    /**
     * Load a URL with selenium
     * @param url the URL to load
     * @throws WebDriverException upon a webdriver error other than a page that failed to load, or
     *         if a page load timeout occurs
     */
    public void doPageLoad(String url) throws WebDriverException {
        try {
            driver.get(url);
        } catch (WebDriverException e) {
            // chromedriver reports a page that failed to load (net::ERR_...) as an error; the error
            // page stays in the tab, and the HAR tells what went wrong
            if (e.getMessage() == null || !e.getMessage().contains("net::ERR_")) {
                throw e;
            }
        }
        // Counted only after a successful load; a load that throws does not count toward a reboot.
        pageLoadCount++;
    }

    /**
     * Navigates the driver to a blank page to avoid interference between test case
     * executions on the same window
     */
    public void resetPage() {
        // Reset back to main frame... let's hope this is enough...
        logger.debug("Driver switch to default content");
        driver.switchTo().defaultContent();

        // Should also switch back to 'about:blank' here.
        // If the page doesn't navigate within 'pageLoadTimout',it is completely stuck
        // (inactive, but also unresponsive)
        logger.debug("Switching to about:blank");
        driver.get("about:blank");

        // check that window is not stuck
        if (!"about:blank".equals(driver.getCurrentUrl())) {
            throw new TabStuckException();
        }
    }

    /**
     * Prepare start recording of the page load (for usage with page load command)
     * @param recordingTimeoutMs timeout for how long to record
     * @param options additional options to be sent to Bot (black box)
     * @return true it could start recording, false otherwise
     */
    public boolean prepRecordPageLoad(int recordingTimeoutMs, EyebrowBotOptions options) {
        // Holding the HAR thread lock keeps the start message and the ready wait from interleaving
        // with other recording control.
        synchronized (harProcessorHelper.getHarThreadSync()) {
            startRecording(recordingTimeoutMs, true, options);
            return Boolean.TRUE.equals(harProcessorHelper.waitForBotReady());
        }
    }

    /**
     * Start recording network traffic from the WebDriver.  A page load is expected to
     * occur from the client.
     * @param recordingTimeoutMs timeout for how long to record
     * @param options additional options to be sent to Bot (black box)
     * @return true it could start recording, false otherwise
     */
    public boolean startRecording(int recordingTimeoutMs, EyebrowBotOptions options) {
        synchronized (harProcessorHelper.getHarThreadSync()) {
            startRecording(recordingTimeoutMs, false, options);
            return Boolean.TRUE.equals(harProcessorHelper.waitForBotReady());
        }
    }

    /**
     * Instruct the HarProcessor to start recording and open a backup window used to avoid
     * stop recording failures
     *
     * @param recordingTimeoutMs timeout for how long to record
     * @param singlePageLoadMode does not record HAR until a single page load occurs
     * @param options additional options to be sent to Bot (black box)
     */
    public void startRecording(int recordingTimeoutMs, boolean singlePageLoadMode,
            EyebrowBotOptions options) {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
                .put("harExportModeDebugging", harDebug)
                .put("takeTimeoutScreenshot", true)
                .put("screenshotIntervalMs", 0)
                .put("recordingTimeoutMs", recordingTimeoutMs)
                .put("inactivityTimeoutMs", PAGE_LOADED_TIMEOUT)
                .put("singlePageLoadMode", singlePageLoadMode)
                .put("harExportModeEnableCache", config.getEnableCache());
        builder.put("botOptions", options);

        ImmutableMap<String, Object> message = ImmutableMap.of("control", "startRecording",
                "config", builder.build());

        // Creating backup window
        if(backupWindowRef == null) {
            logger.debug("Creating backup window");
            ((JavascriptExecutor) driver).executeScript("window.open();");
            Set<String> remainingWindows = Sets.newHashSet(driver.getWindowHandles());
            remainingWindows.remove(rootWindowHandle);
            // Takes any handle other than the root, which assumes only one other window is open at
            // this point.
            backupWindowRef = Iterables.getFirst(remainingWindows, null);
            logger.debug("Backup window: " + backupWindowRef);
        }
        // Flushing is on only in single page load mode.
        perfLogForwarder.setFlushingEnabled(singlePageLoadMode);
        perfLogForwarder.setForwardingEnabled(true);
        harProcessor.newSessionCollector(singlePageLoadMode);
        harProcessor.sendMessage(message);
        // Set last so a CloseWindowThread sees the session as active only after recording has been
        // requested.
        inDriverSession = true;
    }

    /**
     * Opens a window and returns its window handle
     * @return the window handle string
     */
    public String createWindow() {
        logger.debug("Creating new window");
        ((JavascriptExecutor) driver).executeScript("window.open();");
        Set<String> remainingWindows = Sets
                .newHashSet(driver.getWindowHandles());
        remainingWindows.remove(rootWindowHandle);
        String windowHandle = Iterables.getFirst(remainingWindows, null);
        logger.debug("Window created: " + windowHandle);
        return windowHandle;
    }

    /**
     * Closes a window
     * @param windowHandle the handle of the window to be closed
     */
    public void closeWindow(String windowHandle) {
        logger.debug("Closing window: " + windowHandle);
        driver.switchTo().window(windowHandle);
        driver.close();
    }

    /**
     * Sets end of current driver session
     */
    public void endDriverSession() {
        this.inDriverSession = false;
    }

    public void afterEachTest() {
        perfLogForwarder.setForwardingEnabled(false);
    }

    /**
     * Send a message to the HarProcessor house-keeping thread telling it to stop recording
     * @param hasTimedOut if this stop was entered because of a timeout
     */
    public void stopRecording(final boolean hasTimedOut) {
        Map<String,Object> stopMessage = new HashMap<String, Object>() {{
            put("control", "stopRecording");
            put("timedout", hasTimedOut);
        }};
        harProcessor.sendMessage(stopMessage);
    }

    /**
     * Instructs the HarProcessor thread to take a screenshot
     */
    public void takeScreenshot() {
        Map<String,Object> screenshotMessage = new HashMap<String, Object>() {{
            put("control", "takeScreenshot");
        }};
        harProcessor.sendMessage(screenshotMessage);
        try {
            Thread.sleep(TAKE_SCREENSHOT_TIMEOUT);
        } catch (InterruptedException e) {
            // Do nothing.
        }
    }

    public static void setHarDebug(boolean harDebug) {
        WebDriverHelper.harDebug = harDebug;
    }

    /**
     * Flush pending browser logs, and instruct the HarProcessor thread to generate HAR
     * from the recorded data.
     * 
     * @param sessionId  the session id
     * @param timedout  whether the recording timed out
     */
    public void finishHar(Long sessionId, boolean timedout) {
        // Pending logs are flushed before the commit message so the HAR includes them.
        perfLogForwarder.forwardLogs(true);
        harProcessor.sendMessage(ImmutableMap.of("control", "commitHar", "sessionId", sessionId, "timedout", timedout));
    }

    /**
     * Thread that optionally waits to close the window if driver is still in session.
     */
    public class CloseWindowThread extends Thread {

        private final long timeoutMs;
        private final boolean terminateOnDriverSessionEnd;

        public CloseWindowThread(String threadName, long timeoutMs, boolean terminateOnDriverSessionEnd) {
            super(threadName);
            this.timeoutMs = timeoutMs;
            this.terminateOnDriverSessionEnd = terminateOnDriverSessionEnd;
        }

        @Override
        public void run() {
            boolean threadInterrupted = false;

            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                logger.debug(getName() + " thread interrupted");
                threadInterrupted = true;
            }

            // Closes only when the full wait ran and, for session-bound threads, the driver
            // session is still active.
            if (!threadInterrupted && (!terminateOnDriverSessionEnd || inDriverSession)) {
                logger.debug(getName() + " closing window");
                harProcessor.sendMessage(Collections.singletonMap("control", "closeWindow"));
            } else {
                logger.debug(getName() + " thread complete, driverSession:" + inDriverSession);
            }
        }
    }
}
