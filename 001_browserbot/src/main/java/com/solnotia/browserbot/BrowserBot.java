/*
 * A local socket service that drives a Chrome browser through Selenium and chromedriver to load
 * one URL or run a scripted transaction, records the traffic as a HAR, and replies with the HAR
 * and screenshot paths, the domains seen and any problem text. main reads a properties file to set
 * up logging and loads browser settings from an SQLite table. It then either runs tests named on
 * the command line or loops forever building instances and calling run. run serves one connection
 * at a time: it decodes a binary parameter map, dispatches to handleUrlRequest when there is no
 * script and to handleTransactionRequest otherwise, cleans the browser with afterEachTest, and
 * writes a binary map back. Both handlers share the driver and HAR helpers, arm a TimeoutThread,
 * and finish in retrieveHarResult, which waits for the HAR and settles the problem text.
 */
package com.solnotia.browserbot;

import com.thoughtworks.selenium.SeleniumException;
import com.thoughtworks.selenium.Wait;
import com.thoughtworks.selenium.webdriven.WebDriverCommandProcessor;
import com.solnotia.browserbot.errors.TabStuckException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class BrowserBot {
    /**
     * Exit status for a bad command line or an unreadable or invalid config file; EX_SOFTWARE is
     * used when directories cannot be created or the request port cannot be bound.
     */
    public static final int EX_USAGE = 64;
    public static final int EX_SOFTWARE = 70;
    /**
     * Port handed to HarProcessorHelper; it is separate from PORT, on which requests are accepted.
     */
    public static final int WEBSERVER_PORT = 8999;
    /**
     * Extra milliseconds the guard thread waits beyond the test timeout. The driver's page-load
     * timeout is set to the bare timeout, so it has this margin to fire first.
     */
    private static final int TIMEOUT_THREAD_ALLOWANCE = 5 * 1000;
    /**
     * Both the floor and the addition for the HAR wait in retrieveHarResult, in milliseconds.
     */
    private static final int MIN_HAR_WAIT_TIME = 3 * 1000;
    /**
     * File names are appended straight onto this value, so an override through the system property
     * needs a trailing slash.
     */
    public static final String LIB_DIR = System.getProperty("browserbot.libdir", "/var/lib/te-browserbot/");

    /**
     * Timeouts in milliseconds, used only by runTests in command-line mode; a non-numeric property
     * makes class initialization fail.
     */
    private static final int SINGLE_TEST_PAGE_LOAD_TIMEOUT = Integer.parseInt(System.getProperty("browserbot.pageload.timeout", "30000"));
    private static final int SINGLE_TEST_TRANSACTION_TIMEOUT = Integer.parseInt(System.getProperty("browserbot.transaction.timeout", "60000"));

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final String CHROMEDRIVER_PATH = "support/chromedriver";

    /**
     * Keys looked up in the agent properties file by configureLogging.
     */
    private static final String AGENT_LOG_PATH = "log-path";
    private static final String AGENT_LOG_SIZE = "log-file-size";
    private static final String AGENT_LOG_LEVEL = "log-level";
    private static final String HAR_DEBUG_PATH = "har-debug";
    private static final String AGENT_NUM_LOG_FILES = "num-log-files";
    /**
     * SQLite file read by loadConfigOptions for the browser flags.
     */
    private static final File DB_CONFIG_FILE = new File(LIB_DIR + "te-browserbot.sqlite");
    public static final File HAR_DIR = new File(LIB_DIR + "har");
    /**
     * Emptied by afterEachTest so files downloaded by one test do not remain for the next.
     */
    private static final File DOWNLOAD_DIR = new File(PagePerfChromeDriver.DEFAULT_DOWNLOAD_DIR);

    /**
     * Request port, bound to the loopback address only by the constructor.
     */
    private static final int PORT = 8998;

    /**
     * Formats the timeout in the transaction timeout message with the default locale's grouping,
     * e.g. 60000 may print as "60,000".
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Reseeded from the current time by every constructor call.
     */
    static public Random rand;
    static public Logger logger = Logger.getLogger(BrowserBot.class.getName());

    private ServerSocket serverSocket;
    protected WebDriverHelper driverHelper;
    private HarProcessorHelper harHelper;

    /**
     * Setup order matters: the directories and helpers come first, then the socket is bound and
     * the browser started. If binding or start-up fails, shutdown closes whatever was opened and
     * the exception is rethrown. A BindException therefore reaches main, which exits.
     */
    public BrowserBot(BrowserConfig browserBotOptions) throws IOException {
        logger.info("Browserbot instantiated with configuration: " + browserBotOptions.toString());

        rand = new Random(System.currentTimeMillis());

        BrowserBot.checkDirectories();

        harHelper = new HarProcessorHelper(WEBSERVER_PORT);
        driverHelper = new WebDriverHelper(browserBotOptions, harHelper);

        try {
            // A backlog of 0 selects the default, and getByName(null) yields the loopback address,
            // so only local clients can connect.
            serverSocket = new ServerSocket(PORT, 0/*default*/,
                    InetAddress.getByName(null));
            driverHelper.startBrowser();
        } catch (IOException | RuntimeException e) {
            shutdown();
            throw e;
        }

        logger.info("Listening on localhost:" + PORT);
    }

    /**
     * Closes the listening socket and then the HAR helper. The constructor calls it on failure,
     * and main calls it before building the next instance. It does not quit the browser.
     */
    public void shutdown() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }

            if (harHelper != null) {
                harHelper.shutdown();
            }
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * Quits the browser when the garbage collector finalizes the instance; driver errors during
     * quit are ignored.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            driverHelper.getDriver().quit();
        } catch (WebDriverException e) {
            // Ignore
        } finally {
            super.finalize();
        }
    }

    /**
     * Loads one URL while the HAR helper records. If the driver is not ready, the browser is
     * rebooted and preparation is retried once; a second failure returns a fresh result without
     * loading. After the load, a value recorded by the guard thread marks a timeout, forces a
     * screenshot and uses a fixed HAR wait. Otherwise one step counts as completed and the HAR
     * wait is the unused time. Example: timeout 30000 and a load of 12000 ms gives 18000 plus the
     * screenshot allowance when takeShot is set.
     */
    private BrowserBotResults handleUrlRequest(String url,
                                               int timeout,
                                               boolean takeShot,
                                               EyebrowBotOptions extraOpts)
        throws MalformedURLException, URISyntaxException
    {
        BrowserBotResults results = new BrowserBotResults();
        // The log line below uses this copy, and credentials from extraOpts are embedded only
        // afterwards, so passwords never reach the log.
        String sanitizedUrl = Utils.stripAuthInfo(url); // For logging

        if (extraOpts.hasMainFrameAuth()) {
            url = Utils.getAuthUrl(url, extraOpts.getMainFrameAuth()).toString();
        }

        logger.info(
            "URL Request: " + sanitizedUrl +
            ", timeout " + timeout +
            ", using " + "HTTP auth: " + extraOpts.hasMainFrameAuth()
        );

        driverHelper.checkToRebootBrowser();

        harHelper.prepForPageLoad();

        // The HAR helper is prepared again after a reboot because preparation is tied to the
        // browser that was just replaced.
        if (!driverHelper.prepRecordPageLoad(timeout, extraOpts)) {
            logger.error("eyebrow-bot is not ready, rebooting browser, and retrying.");

            driverHelper.rebootBrowser();

            harHelper.prepForPageLoad();

            if (!driverHelper.prepRecordPageLoad(timeout, extraOpts)) {
                driverHelper.rebootBrowser();
                return new BrowserBotResults();
            }
        }

        // Guard against a hung request with a thread that times out after the test has elapsed
        TimeoutThread timeoutThread = new TimeoutThread(timeout + TIMEOUT_THREAD_ALLOWANCE, this);
        timeoutThread.start();

        driverHelper.getDriver().manage().timeouts().pageLoadTimeout(timeout, TimeUnit.MILLISECONDS);
        // Puts the driver back on the top-level document in case a previous test left it inside a
        // frame.
        driverHelper.getDriver().switchTo().defaultContent();

        long startTime = System.currentTimeMillis();
        long nextWaitTimeout = 0;

        try {
            driverHelper.doPageLoad(url);
        } catch (TimeoutException e) {
            logger.warn("Selenium page load timed out");
        } catch (WebDriverException e) {
            logger.warn("Selenium failure (" + e.toString() + "), restarting browser");
            driverHelper.rebootBrowser();
        }

        // The session ends before the guard is interrupted, so a load that hangs in this call is
        // still covered by the guard.
        driverHelper.endDriverSession();

        timeoutThread.interrupt();
        // Results are looked up by thread name; a non-null value is treated as the guard having
        // fired.
        Throwable t = ThreadReturn.get(timeoutThread.getName());

        if (t != null) {
            results.probDetail = "Page load timed out";
            takeShot = true;
            nextWaitTimeout = WebDriverHelper.PAGE_LOADED_TIMEOUT;
        } else {
            results.stepsCompleted = 1;
            nextWaitTimeout = timeout - (System.currentTimeMillis() - startTime);
            nextWaitTimeout += takeShot ? WebDriverHelper.TAKE_SCREENSHOT_TIMEOUT : 0;
        }

        retrieveHarResult(
            results,
            nextWaitTimeout,
            new URL(url),
            null,
            null,
            takeShot,
            "Page load timed out"
        );

        return results;
    }

    /**
     * Runs a Selenium command script against baseUrl under one overall timeout. Each step is
     * checked against the time left, and the timeouts of open, waitForCondition and waitForPopUp
     * are capped to that remaining time. Failures become a step-numbered problem text, and some
     * force a screenshot. stepNum counts only steps that finished, so after an exception it is the
     * zero-based index of the failing step. Afterwards a screenshot is taken if requested,
     * recording stops, and retrieveHarResult waits for the remaining time.
     */
    private BrowserBotResults handleTransactionRequest(String baseUrl,
                                                       Vector<ScriptStep> script,
                                                       int timeout,
                                                       boolean screenshotAlways,
                                                       EyebrowBotOptions extraOpts)
        throws MalformedURLException, URISyntaxException
    {
        BrowserBotResults results = new BrowserBotResults();
        String sanitizedUrl = Utils.stripAuthInfo(baseUrl); // For logging

        if (extraOpts.hasMainFrameAuth()) {
            baseUrl = Utils.getAuthUrl(baseUrl, extraOpts.getMainFrameAuth()).toString();
        }

        // The page-load timeout is set before recording starts; open steps lower it later to the
        // time left.
        driverHelper.getDriver().manage().timeouts().pageLoadTimeout(timeout, TimeUnit.MILLISECONDS);
        driverHelper.getDriver().switchTo().defaultContent();
        harHelper.prepForTransaction();

        if (!driverHelper.startRecording(timeout, extraOpts)) {
            logger.error(
                "eyebrow-bot is not ready, rebooting browser, and retrying."
            );

            driverHelper.rebootBrowser();

            harHelper.prepForTransaction();
            if (!driverHelper.startRecording(timeout, extraOpts)) {
                driverHelper.rebootBrowser();
                return new BrowserBotResults();
            }
        }

        logger.info(
            "Transaction Request: " +
            script.size() +
            " steps for baseUrl=" +
            sanitizedUrl +
            ", timeout " + timeout +
            ", using HTTP auth: " + extraOpts.hasMainFrameAuth()
        );

        WebDriverCommandProcessor proc =
            new WebDriverCommandProcessor(baseUrl, driverHelper.getDriver());

        // Set the default timeout for any step that doesn't specify it
        proc.doCommand("setTimeout", new String[]{String.valueOf(timeout)});

        TimeoutThread timeoutThread = null;
        int stepNum = 0;
        long transactionStart = System.currentTimeMillis();
        boolean stoppedRecordingEarly = false;

        try {
            timeoutThread = new TimeoutThread(timeout + TIMEOUT_THREAD_ALLOWANCE, this);
            timeoutThread.start();

            for (ScriptStep step : script) {
                logger.debug("Executing " + step.command + " " + step.getLoggedArgs());
                String res;
                long stepStart = System.currentTimeMillis();

                // If our transaction has hit its timeout then break out
                if ((stepStart - transactionStart) >= timeout) {
                    // stoppedRecordingEarly suppresses the screenshot below and is passed to
                    // stopRecording. Raising screenshotAlways still adds the screenshot allowance
                    // to the HAR wait and asks for a full screenshot from the HAR writer.
                    stoppedRecordingEarly = true;
                    logger.debug("Hit step time out");
                    screenshotAlways = true;
                    break;
                }

                if (step.command.equals("open")) {
                    // Remaining time, floored at 0. Example: timeout 60000 with the step starting
                    // 45000 ms in gives 15000.
                    long openTimeout = Math.max(transactionStart + timeout - stepStart, 0);
                    driverHelper.getDriver().manage().timeouts().pageLoadTimeout(openTimeout, TimeUnit.MILLISECONDS);
                }

                // Cap the timeouts of 'waitForCondition'/'waitForPopUp' commands to the time left
                if (step.command.equals("waitForCondition") || step.command.equals("waitForPopUp")) {
                    long leftOverTime = Math.max(transactionStart + timeout - stepStart, 0);
                    // The second argument is the step's own timeout. The step is edited in place,
                    // so the capped value is what later code sees in script. Example: 20000 ms
                    // left and "30000" supplied gives "20000". A non-numeric value throws
                    // NumberFormatException, reported below as "Expected a numeric value".
                    if (step.args.size() > 1 && !step.args.get(1).isEmpty()) {
                        // If a timeout value has been supplied
                        long maxTime = Math.min(leftOverTime, Long.parseLong(step.args.get(1)));
                        step.args.setElementAt(String.valueOf(maxTime), 1);
                    } else {
                        // If no timeout has been supplied; a socket request sends an empty one
                        step.args.setSize(1);
                        step.args.add(String.valueOf(leftOverTime));
                    }
                    logger.debug("  Set actual " + step.command + " timeout to " + step.args.get(1));
                }

                // Step start and end times stay on the ScriptStep objects, which reach
                // writeAndGetHarResult through script. endTime is set only for steps that return
                // normally and do not trigger a stop.
                step.startTime = stepStart;
                res = proc.doCommand(
                    step.command,
                    step.args.toArray(new String[step.args.size()])
                );

                long stepEnd = System.currentTimeMillis();

                if (res != null) {
                    logger.debug("Got result: " + res);
                }

                // Stop if the HAR processor signalled the end of recording
                if (harHelper.harProcessor.isRecordingStopTriggered()) {
                    // The break comes before endTime and stepNum are updated, so the step that
                    // triggered the stop is not counted as completed.
                    break;
                }

                step.endTime = stepEnd;
                stepNum++;
            }
        } catch (UnsupportedOperationException e) {
            logger.warn(e);
            results.probDetail = Utils.stepErrorMessage(stepNum, "Unsupported command \"" + e.getMessage() + "\"");
        } catch (SeleniumException e) {
            logger.warn(e);
            Throwable inner = e.getCause();
            // A timeout inside Selenium leaves probDetail empty, so retrieveHarResult can fill it
            // from the HAR result or the default timeout message.
            if (inner instanceof TimeoutException) {
            } else if (inner instanceof UnreachableBrowserException) {
                // An unreachable browser is rebooted without setting probDetail.
                driverHelper.rebootBrowser();
            } else {
                results.probDetail = Utils.stepErrorMessage(stepNum, Utils.cleanUpErrorMessage(e.getMessage()));
                screenshotAlways = true;
            }
        } catch (NumberFormatException e) {
            logger.warn(e);
            results.probDetail = Utils.stepErrorMessage(stepNum, "Expected a numeric value");
        } catch (Wait.WaitTimedOutException e) {
            logger.warn(e);
            // stepNum still indexes the step that was running, so script.get names the command
            // that timed out.
            results.probDetail = Utils.stepErrorMessage(stepNum, "Step timeout exceeded (" + script.get(stepNum).command + ")");
            screenshotAlways = true;
        }

        driverHelper.endDriverSession();

        Throwable t = null;
        // The null check covers the case where the thread was never created.
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            t = ThreadReturn.get(timeoutThread.getName());
        }

        // Skip the screenshot if the transaction hit its time limit
        if (!stoppedRecordingEarly && screenshotAlways) {
            driverHelper.takeScreenshot();
        }

        // The screenshot, when taken, is taken before recording stops.
        driverHelper.stopRecording(stoppedRecordingEarly);

        // Unlike in handleUrlRequest, a value from the guard thread is only logged here and does
        // not set probDetail.
        if (t != null) {
            logger.warn(t);
        }

        // This can be negative once the transaction overran; e.g. timeout 60000 with 65000 ms
        // elapsed gives -5000, which retrieveHarResult raises to its 3000 ms minimum.
        long nextWaitTimeout = timeout - (System.currentTimeMillis() - transactionStart);
        nextWaitTimeout += screenshotAlways ? WebDriverHelper.TAKE_SCREENSHOT_TIMEOUT : 0;

        retrieveHarResult(
            results,
            nextWaitTimeout,
            new URL(baseUrl),
            script,
            stepNum,
            screenshotAlways,
            "Transaction timed out after " + numberFormat.format(timeout) + " ms"
        );

        // The number of steps that completed normally, stored after retrieveHarResult so that call
        // cannot overwrite it.
        results.stepsCompleted = stepNum;
        return results;
    }

    /**
     * Waits for the HAR, copies its paths and domains into results, then picks one problem text.
     * An existing non-empty text wins, then the HAR's own text, prefixed with the step for
     * transactions, then the default timeout text if recording timed out. If the HAR never
     * arrives, a URL load always gets the default text, replacing any earlier one. A transaction
     * gets a generic internal-error text only when it has none yet. The session is reset last, so
     * the next test starts from an empty recording.
     */
    private void retrieveHarResult(BrowserBotResults results,
                                   long timeoutTime,
                                   URL baseUrl,
                                   Vector<ScriptStep> steps,
                                   Integer currentStep,
                                   boolean fullScreenshot,
                                   String defaultTimeoutProbDetail)
    {
        logger.debug("Waiting for HAR file to be generated...");
        // Example: 18000 becomes 21000, while -5000 becomes max(-2000, 3000) = 3000, so the wait
        // is never shorter than MIN_HAR_WAIT_TIME.
        timeoutTime = Math.max(timeoutTime + MIN_HAR_WAIT_TIME, MIN_HAR_WAIT_TIME);
        boolean harPresent = harHelper.waitForHar(timeoutTime);
        if (!harPresent) {
            logger.error(
                "Timed out waiting for HAR file after " + timeoutTime + " ms"
            );

            harHelper.harProcessor.finalizeHar(true);

            if (steps != null) {
                if (results.probDetail.equals("")) {
                    results.probDetail = "Internal error retrieving waterfall from browser";
                }
            } else {
                results.probDetail = defaultTimeoutProbDetail;
            }
        }

        HarProcessorHelper.HarProcessorHelperResult harResult =
            harHelper.writeAndGetHarResult(
                baseUrl,
                steps,
                fullScreenshot
            );

        results.harPath = harResult.harPath;
        results.screenshotPath = harResult.screenshotPath;
        results.domains = harResult.domains;

        // An already set results.probDetail takes precedence
        if (!StringUtils.isEmpty(results.probDetail)) {
            // noop
        } else if (harResult.probDetail != null) {
            // currentStep is null for URL loads, so only transaction messages carry a step prefix.
            results.probDetail = (currentStep != null) ?
                Utils.stepErrorMessage(currentStep, harResult.probDetail) :
                harResult.probDetail;
        }
        // Otherwise, if the recording timed out, use the default
        // timed out error message
        else if (harResult.hasRecordingTimedOut) {
            logger.debug("HAR returned indicates time out has occurred");
            results.probDetail = defaultTimeoutProbDetail;
        }

        harHelper.harProcessor.resetSession();
    }

    private void sendResponse(int taskId, BrowserBotResults results,
            DataOutputStream out) throws IOException {
        // A HashMap sets no entry order, so the client must look values up by key. Numbers are
        // sent as decimal ASCII text, and strings use the platform default charset.
        HashMap<String, byte[]> response = new HashMap<String, byte[]>();
        response.put("taskId", String.valueOf(taskId).getBytes());
        response.put("stepsCompleted", String.valueOf(results.stepsCompleted).getBytes());
        response.put("timeSpent", String.valueOf(results.timeSpent).getBytes());
        response.put("harPath", results.harPath.getBytes());
        response.put("screenshotPath", results.screenshotPath.getBytes());
        response.put("probDetail", results.probDetail.getBytes());
        response.put("domains", serializeVector(results.domains));
        writeMap(response, out);
    }

    /**
     * Each string is one length byte followed by its bytes. Example: ["a.com", "b.org"] becomes 5
     * "a.com" 5 "b.org", 12 bytes in all. The layout requires each string's byte count to equal
     * its char count and to fit in one byte, as with short ASCII host names.
     */
    private byte[] serializeVector(Vector<String> vector) {
        int len = 0;
        for (String s : vector) {
            len += s.length();
        }
        byte[] out = new byte[len + vector.size()];

        int pos = 0;
        for (String s : vector) {
            byte[] sbytes = s.getBytes();
            out[pos] = (byte)s.length();
            System.arraycopy(sbytes, 0, out, pos+1, s.length());
            pos += s.length() + 1;
        }

        return out;
    }

    /**
     * Reads a signed 16-bit entry count, then for each entry a 16-bit key length and key bytes,
     * and a 32-bit value length and value bytes, all big-endian. A later duplicate key replaces an
     * earlier one. A truncated stream raises EOFException, which run logs without sending a reply.
     */
    private HashMap<String, byte[]> readMap(DataInputStream in)
            throws IOException {
        HashMap<String, byte[]> map = new HashMap<String, byte[]>();
        short numEntries = in.readShort();
        for (int i = 0; i < numEntries; i++) {
            byte[] key = new byte[in.readShort()];
            in.readFully(key);
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            map.put(new String(key), value);
        }
        return map;
    }

    /**
     * The exact inverse of readMap. writeBytes emits the low byte of each char, so key.length()
     * matches the bytes written for ASCII keys such as the fixed names in sendResponse.
     */
    private void writeMap(HashMap<String, byte[]> map, DataOutputStream out)
            throws IOException {
        out.writeShort(map.size());
        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            String key = entry.getKey();
            byte[] value = entry.getValue();
            out.writeShort(key.length());
            out.writeBytes(key);
            out.writeInt(value.length);
            out.write(value, 0, value.length);
        }
    }

    /**
     * Read a required parameter or throw an exception
     */
    private byte[] getRequiredParam(HashMap<String, byte[]> params,
            String paramName) throws IOException {
        byte[] result = params.get(paramName);
        if (result == null) {
            // The IOException lands in run's outer catch, so the connection is closed without any
            // reply.
            throw new IOException("Missing parameter " + paramName);
        }
        return result;
    }

    /**
     * A missing script gives an empty vector, which run treats as a plain URL request. Each line
     * holds three 16-bit length-prefixed fields: opcode, first argument and second argument. Every
     * step therefore gets exactly two arguments, and an empty second one is what
     * handleTransactionRequest replaces with the remaining time. Arguments are decoded as UTF-8
     * and the opcode with the platform default charset.
     */
    private Vector<ScriptStep> parseScript(byte[] script) throws IOException {
        Vector<ScriptStep> result = new Vector<ScriptStep>();
        if (script == null) {
            return result;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                script));
        short numLines = in.readShort();
        for (int i = 0; i < numLines; i++) {
            Vector<String> vals = new Vector<String>();
            byte[] opcode = new byte[in.readShort()];
            in.readFully(opcode);
            byte[] arg1 = new byte[in.readShort()];
            in.readFully(arg1);
            byte[] arg2 = new byte[in.readShort()];
            in.readFully(arg2);
            vals.add(new String(arg1, "UTF-8"));
            vals.add(new String(arg2, "UTF-8"));
            result.add(new ScriptStep(new String(opcode), vals));
        }
        return result;
    }

    /**
     * Every proxy parameter is optional and becomes null when absent; the port is parsed as a
     * decimal integer.
     */
    private ProxyOptions getProxyOptions(HashMap<String, byte[]> params) {
        byte[] host = params.get("proxy-host");
        byte[] port = params.get("proxy-port");
        byte[] user = params.get("proxy-user");
        byte[] pass = params.get("proxy-pass");
        byte[] bypass = params.get("proxy-bypass");

        return new ProxyOptions(
            host != null ? new String(host) : null,
            port != null ? Integer.parseInt(new String(port)) : null,
            user != null ? new String(user) : null,
            pass != null ? new String(pass) : null,
            bypass != null ? new String(bypass) : null
        );
    }

    /**
     * Serves requests forever, one connection at a time, each carrying exactly one test. The
     * request timeout is given in seconds and converted to milliseconds, e.g. "30" becomes 30000.
     * timeSpent is measured from accept to just before the reply. IOExceptions are logged without
     * a reply, and the client socket is closed in every case.
     */
    public void run() throws IOException {
        Socket client = null;

        logger.info("BrowserBot version " + Version.version + " started");

        while (true) {
            client = serverSocket.accept();
            long requestStart = System.currentTimeMillis();

            logger.info("Accepted connection from "
                    + client.getInetAddress().getHostAddress() + ":"
                    + client.getPort());

            try {
                DataInputStream in = new DataInputStream(
                        client.getInputStream());
                Vector<ScriptStep> script = null;
                boolean screenshot = false;
                int taskId = -1, timeout = 0, fd = -1;
                String url = null;
                Map<String, String> headers = null;
                BrowserBotResults results;
                ProxyOptions proxyOpts = null;

                // The total length is discarded; parsing relies on the counts inside the map
                // itself.
                in.readInt();  // Read the total number of bytes

                HashMap<String, byte[]> params = readMap(in);
                // taskId and timeout must be decimal integers; a NumberFormatException here, or
                // from the proxy port, is not an IOException, so it leaves run and main builds a
                // new instance.
                taskId = Integer.parseInt(new String(getRequiredParam(params, "taskId")));
                timeout = Integer.parseInt(new String(getRequiredParam(params, "timeout")));
                // Any value other than "0", including an empty one, requests a screenshot.
                screenshot = !new String(getRequiredParam(params, "screenshot")).equals("0");
                headers = Utils.getHeadersMap(params.get("headers"));

                String username = new String(getRequiredParam(params, "username"));
                String password = new String(getRequiredParam(params, "password"));
                String userAgent = new String(getRequiredParam(params, "user-agent"));

                url = new String(getRequiredParam(params, "url"));
                script = parseScript(params.get("script"));

                proxyOpts = getProxyOptions(params);

                try {
                    EyebrowBotOptions extraOpts =
                        new EyebrowBotOptions(proxyOpts, username, password, headers, userAgent);

                    if (script.size() == 0) {
                        results = handleUrlRequest(url, timeout * 1000, screenshot, extraOpts);
                    } else {
                        results = handleTransactionRequest(url, script, timeout * 1000, screenshot, extraOpts);
                    }

                    // Cleanup runs only when a handler returned normally; on the exceptions below
                    // the browser is either untouched or rebooted.
                    afterEachTest();
                } catch (URISyntaxException e) {
                    results = new BrowserBotResults();
                    results.probDetail = "Malformed URL: \"" + url + "\"";
                    logger.warn(e);
                } catch (MalformedURLException e) {
                    results = new BrowserBotResults();
                    results.probDetail = "Malformed URL: \"" + url + "\"";
                    logger.warn(e);
                } catch (WebDriverException e) {
                    logger.warn("Selenium failure (" + e.toString() + "), restarting browser");
                    driverHelper.rebootBrowser();
                    results = new BrowserBotResults();
                    results.probDetail = Utils.cleanUpErrorMessage(e.getMessage());
                }

                DataOutputStream response = new DataOutputStream(
                        client.getOutputStream());
                // Elapsed milliseconds, cast to int for the reply.
                results.timeSpent = (int) (System.currentTimeMillis() - requestStart);
                logger.info("Response: " + results.toString());
                sendResponse(taskId, results, response);
                logger.info("Request complete");
            } catch (IOException e) {
                logger.error(e);
            } finally {
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        logger.warn("Could not close socket: "
                                + e.getMessage());
                    }
                    client = null;
                }
            }
        }
    }

    /**
     * Brings the browser back to a neutral state between tests. It closes dialogs and extra
     * windows, runs the helper's own cleanup, empties the download directory, deletes cookies and
     * resets the page. A failure to clean downloads is only logged. A stuck tab or a driver error
     * during cookie or page reset reboots the browser instead.
     */
    private void afterEachTest() {
        logger.debug("Closing any modal dialogs");
        driverHelper.closeModalDialog();

        logger.debug("Closing any extra windows");
        driverHelper.closeExtraWindows();

        driverHelper.afterEachTest();

        logger.debug("Cleaning up downloads directiory");
        try {
            FileUtils.cleanDirectory(DOWNLOAD_DIR);
        } catch (IOException e) {
            logger.error("Unable to clean download directory", e);
        }

        try {
            logger.debug("Start delete cookies");
            driverHelper.getDriver().manage().deleteAllCookies();
            logger.debug("End delete cookies");

            // Reset the browser back to blank
            driverHelper.resetPage();
        } catch (TabStuckException e) {
            logger.warn("Tab got stuck");
            driverHelper.rebootBrowser();
        } catch (WebDriverException e) {
            logger.warn("Error cleaning up: " + e);
            driverHelper.rebootBrowser();
        }
    }

    /**
     * Run both from main and by every constructor, so the HAR and download directories exist
     * before any test writes to them.
     */
    private static void checkDirectories() throws IOException {
        Utils.ensureDirectoryExists(HAR_DIR);
        Utils.ensureDirectoryExists(DOWNLOAD_DIR);
    }

    /**
     * Reads the two flags from the first row of tb_browser_config. If the file cannot be opened,
     * the table is empty or reading fails, the defaults from the no-argument BrowserConfig
     * constructor are used. Errors during commit or close are ignored.
     */
    private static BrowserConfig loadConfigOptions() {
        SqlJetDb db = null;
        BrowserConfig opts = null;

        try {
            db = SqlJetDb.open(DB_CONFIG_FILE, true);
        } catch (SqlJetException e) {
            logger.warn("Unable to open browser configuration sqlite file: " + e);
            return new BrowserConfig();
        }

        try {
            db.beginTransaction(SqlJetTransactionMode.READ_ONLY);

            ISqlJetCursor cur = db.getTable("tb_browser_config").open();
            try {
                if (!cur.eof()) {
                    opts = new BrowserConfig(
                        cur.getBoolean("flag_ignore_cert_errors"),
                        cur.getBoolean("flag_enable_cache")
                    );
                }
            } finally {
                cur.close();
            }
        } catch (SqlJetException e) {
            logger.warn("Unable to read browser configuration options: " + e);
        } finally {
            try {
                db.commit();
                db.close();
            } catch (SqlJetException e) {}
        }

        if (opts == null) {
            opts = new BrowserConfig();
        }

        return opts;
    }

    /**
     * Command-line mode. Each argument starting with "http" is loaded as a URL; any other argument
     * is a script file whose first line is the base URL, followed by tab-separated lines of
     * command and arguments. Credentials, headers and user agent come from system properties, with
     * no proxy. Any exception ends the whole run after printing it, and the browser is quit only
     * when every argument succeeds.
     */
    private static void runTests(String[] args, BrowserConfig browserBotConfig) {
        try {
            BrowserBot bb = new BrowserBot(browserBotConfig);
            for (String arg : args) {
                String username = System.getProperty("browserbot.auth.username", "");
                String password = System.getProperty("browserbot.auth.password", "");
                String headerString = System.getProperty("browserbot.bot.mainFrameHeaders", "");
                String userAgent = System.getProperty("browserbot.bot.customUserAgent", "");

                Map<String, String> headers = Utils.getHeadersMap(
                    headerString.getBytes()
                );
                EyebrowBotOptions extraOpts =
                    new EyebrowBotOptions(null, username, password, headers, userAgent);

                if (arg.startsWith("http")) {
                    System.out.println("Results: " + bb.handleUrlRequest(arg, SINGLE_TEST_PAGE_LOAD_TIMEOUT, false, extraOpts));
                } else {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(new FileInputStream(arg),
                                    "UTF-8"));
                    String str, url = "";
                    int count = 0;
                    Vector<ScriptStep> script = new Vector<ScriptStep>();

                    while ((str = in.readLine()) != null) {
                        if (count == 0) {
                            url = str;
                            ++count;
                            continue;
                        }
                        // StringTokenizer merges consecutive tabs, so empty fields are dropped;
                        // e.g. "type\tid=q\t\tfoo" gives command "type" with arguments [id=q,
                        // foo]. A blank line becomes a step with an empty command.
                        StringTokenizer st = new StringTokenizer(str, "\t");
                        String command = "";
                        Vector<String> vals = new Vector<String>();
                        int idx = 0;
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            if (idx == 0) {
                                command = token;
                            } else {
                                vals.add(token);
                            }
                            ++idx;
                        }
                        script.add(new ScriptStep(command, vals));
                    }
                    in.close();

                    System.out.println("Results: " + bb.handleTransactionRequest(url, script, SINGLE_TEST_TRANSACTION_TIMEOUT, false, extraOpts));
                }
                bb.afterEachTest();
                // Leaves a short pause of 100 ms between consecutive tests.
                Thread.sleep(100);
            }
            bb.driverHelper.getDriver().quit();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
    }

    /**
     * Despite the name, a missing key falls back to defValue. The warning goes to stderr because
     * this runs before the log appenders are attached.
     */
    private static String getRequiredProperty(Properties props, String key,
            String defValue) {
        String result = props.getProperty(key);
        if (result == null) {
            System.err.println("Missing value for property \"" + key + "\""
                    + " in config file, using default value " + defValue);
            result = defValue;
        }
        return result;
    }

    /**
     * Attaches two rolling appenders with GMT timestamps: te-browserbot.log at the configured
     * level and te-browserbot.warn at WARN and above. Example: log-file-size "10" becomes "10MB",
     * and num-log-files "13" gives a backup index of 12, so there are 13 files counting the active
     * one. Any failure, such as a non-numeric count, exits with EX_USAGE.
     */
    private static void configureLogging(Properties props) {
        try {
            // Hush up Apache HTTP client's log messages
            Logger httpLogger = Logger.getLogger("org.apache.http");

            String logPath = getRequiredProperty(props, AGENT_LOG_PATH, "/var/log");
            String logSize = getRequiredProperty(props, AGENT_LOG_SIZE, "10") + "MB";
            String logLevel = getRequiredProperty(props, AGENT_LOG_LEVEL, "DEBUG");
            int numLogFiles = Integer.parseInt(getRequiredProperty(props, AGENT_NUM_LOG_FILES, "13")) - 1;

            // The browserbot.bot.harDebug system property overrides the config file
            String harDebug = System.getProperty("browserbot.bot.harDebug", 
                    props.getProperty(HAR_DEBUG_PATH));
            if (harDebug != null) {
                // Only "1" enables HAR debugging and any other value disables it; when the
                // property is absent from both sources, the setting is left as it is.
                WebDriverHelper.setHarDebug(harDebug.equals("1"));
            }

            // Force HTTP library to only log errors
            httpLogger.setLevel(Level.ERROR);

            RollingFileAppender rfa = new RollingFileAppender();
            String pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS}{GMT} %-5p - %m%n";

            rfa.setFile(logPath + "/te-browserbot.log");
            rfa.setLayout(new EnhancedPatternLayout(pattern));
            rfa.setThreshold(Level.toLevel(logLevel));
            rfa.setMaxBackupIndex(numLogFiles);
            rfa.setMaxFileSize(logSize);
            rfa.activateOptions();
            Logger.getRootLogger().addAppender(rfa);

            rfa = new RollingFileAppender();
            rfa.setFile(logPath + "/te-browserbot.warn");
            rfa.setLayout(new EnhancedPatternLayout(pattern));
            rfa.setThreshold(Level.WARN);
            rfa.setMaxBackupIndex(numLogFiles);
            rfa.setMaxFileSize(logSize);
            rfa.activateOptions();
            Logger.getRootLogger().addAppender(rfa);
        } catch (Exception e) {
            System.err.println(e);
            System.exit(EX_USAGE);
        }
    }

    public static void main(String[] args) {
        Properties props = new Properties();
        if (args.length >= 1) {
            // matches() must cover the whole argument, so only -h, --h, -? and --? print usage.
            if (args[0].matches("^-?-(h|\\?)")) {
                System.err.println("Usage: BrowserBot [agent-config-file] [request ...]");
                System.exit(EX_USAGE);
            } else if (args[0].equals("-v")) {
                Version.printVersion();
                System.exit(0);
            } else {
                try (FileInputStream config = new FileInputStream(args[0])) {
                    props.load(config);
                } catch (IOException e) {
                    System.err.println("Error reading agent config file: " + e);
                    System.exit(EX_USAGE);
                }

                // Logging is configured only on this path; the other branches exit before reaching
                // it.
                configureLogging(props);
            }
        } else {
            System.err.println("Usage: BrowserBot [agent-config-file] [request ...]");
            System.exit(EX_USAGE);
        }

        logger.info("Starting BrowserBot version " + Version.version);
        // Set after the config file is read but before any socket or browser is created in this
        // process.
        System.setProperty("java.net.preferIPv4Stack", "true");

        // Set the path for the chromedriver binary
        System.setProperty("webdriver.chrome.driver", CHROMEDRIVER_PATH);

        BrowserBot bb = null;

        try {
            checkDirectories();
        } catch (IOException e) {
            logger.fatal("Error creating directories: " + e);
            System.exit(EX_SOFTWARE);
        }

        BrowserConfig browserBotConfig = loadConfigOptions();

        // With arguments beyond the config file, the tests run once and the process exits, without
        // binding the request port in the loop below.
        if (args.length >= 2) {
            runTests(Arrays.copyOfRange(args, 1, args.length), browserBotConfig);
            System.exit(0);
        }

        // Each pass shuts down the previous instance and builds a fresh one, so a failure in run
        // or the constructor restarts the service. Only a BindException, meaning the port is
        // taken, ends the process.
        while (true) {
            try {
                if (bb != null) {
                    bb.shutdown();
                }
                logger.info("Instantiating BrowserBot");
                bb = new BrowserBot(browserBotConfig);
                bb.run();
            } catch (BindException e) {
                logger.fatal(e);
                System.exit(EX_SOFTWARE);
            } catch (Exception e) {
                logger.error("Error with browserbot, restarting: " + e);
            }
            // Kill the browser before the next instance starts its own, also when no instance
            // could start one.
            PagePerfChromeDriver.killAll();
        }
    }
}
