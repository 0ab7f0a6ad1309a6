/*
 * A ChromeDriver subclass that starts Chromium with a fixed setup for performance recording. The
 * setup covers a driver service configured from system properties, a packed extension, a fixed
 * window size and user agent, optional Flash, profile preferences, switch exclusions and
 * performance logging. The options are built by static helpers because they must exist before the
 * superclass constructor runs. killAll force-kills driver and browser processes by name.
 */
package com.solnotia.browserbot;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.DesiredCapabilities;

public class PagePerfChromeDriver extends ChromeDriver {
    public static Logger logger = Logger.getLogger(PagePerfChromeDriver.class.getName());

    /**
     * Passed to the browser as the window-size argument.
     */
    public static final int DESIRED_WIDTH = 1024;
    public static final int DESIRED_HEIGHT = 768;

    /**
     * Built by plain concatenation, so BrowserBot.LIB_DIR must end with a separator for these to
     * be subdirectories of it.
     */
    public static final String CHROME_USER_DIR = BrowserBot.LIB_DIR + "chrome-user-dir";
    public static final String DEFAULT_DOWNLOAD_DIR = BrowserBot.LIB_DIR + "tmp-downloads";

    /**
     * Relative path, resolved against the process working directory.
     */
    private static final String pathToExtension = "support/eyebrow-bot.crx";
    
    private static final String DEFAULT_CHROME_BINARY = "/usr/bin/chromium";

    private static final String FLASH_FOLDER = "/usr/lib/te-chromium-flash/";
    private static final String FLASH_PPAPI_FILENAME = "libpepflashplayer.so";
    private static final String FLASH_VERSION_FILENAME = "version";

    /**
     * The binary comes from the chrome.binary system property, with DEFAULT_CHROME_BINARY as the
     * fallback. config may be null, which tweakProfile treats as default settings.
     */
    public PagePerfChromeDriver(BrowserConfig config) {
        super(createService(), tweakProfile(System.getProperty("chrome.binary", DEFAULT_CHROME_BINARY), new ChromeOptions(), config));
    }

    /**
     * The driver log goes to the webdriver.chrome.logfile property, or to /dev/null by default.
     * webdriver.chrome.driver must be set, since new File(null) throws NullPointerException.
     * Verbose mode is on only when browserbot.chromedriver.verbose is exactly "1".
     */
    private static ChromeDriverService createService() {
        ChromeDriverService.Builder builder = new ChromeDriverService.Builder()
                .withLogFile(new File(System.getProperty("webdriver.chrome.logfile", "/dev/null")))
                .usingDriverExecutable(new File(System.getProperty("webdriver.chrome.driver")))
                .usingAnyFreePort();

        if ("1".equals(System.getProperty("browserbot.chromedriver.verbose"))) {
            builder.withVerbose(true);
        }

        return builder.build();
    }

    private static DesiredCapabilities tweakProfile(String chromeBinary, ChromeOptions co, BrowserConfig config) {
        DesiredCapabilities capabilities = DesiredCapabilities.chrome();

        co.addExtensions(new File(pathToExtension));

        // A missing binary is only logged, and the options then carry no binary path.
        if (chromeBinary != null) {
            File binaryExe = new File(chromeBinary);
            if (binaryExe.exists()) {
                co.setBinary(binaryExe);
            } else {
                logger.error("Specified chrome binary doesn't exist: " + chromeBinary);
            }
        }

        co.addArguments("user-data-dir=" + CHROME_USER_DIR);
        co.addArguments("window-size=" + DESIRED_WIDTH + "," + DESIRED_HEIGHT);
        // The application cache is disabled unless a config enables the cache; with no config it
        // is disabled.
        if (config == null || !config.getEnableCache())
            co.addArguments("disable-application-cache");
        co.addArguments("disable-component-update");

        // This fixed string replaces the browser's own user agent.
        co.addArguments("user-agent=" + "Mozilla/5.0 AppleWebKit/999.0 (KHTML, like Gecko) Chrome/99.0 Safari/999.0");

        File f1 = new File(FLASH_FOLDER + FLASH_VERSION_FILENAME);
        File f2 = new File(FLASH_FOLDER + FLASH_PPAPI_FILENAME);
        // Flash is enabled only when both files exist. The version file's whole content, including
        // any trailing newline, becomes the version argument.
        if (f1.exists() && f2.exists()) {
            String flashVersionFile = null;

            // Enable pepper flash
            try {
                flashVersionFile = FileUtils.readFileToString(f1);
                co.addArguments("ppapi-flash-path=" + FLASH_FOLDER + FLASH_PPAPI_FILENAME);
                co.addArguments("ppapi-flash-version=" + flashVersionFile);
            } catch (IOException e) {
                logger.warn("Error reading Flash version file.");
            }
        } else {
            logger.warn("Chromium is running without Flash support.");
        }

        // Extra command-line switches come from the browserbot.chrome.args property, one per line.
        String additionalArgs = System.getProperty("browserbot.chrome.args");
        if (additionalArgs != null) {
            co.addArguments(additionalArgs.split("\n"));
        }

        Map<String, Object> prefs = new HashMap<String, Object>();
        Map<String, Object> contentSettings = new HashMap<String, Object>();
        Set<String> excludedSwitches = Sets.newHashSet();

        contentSettings.put("popups", 1);
        prefs.put("profile.default_content_settings", contentSettings);
        prefs.put("profile.password_manager_enabled", false);
        prefs.put("alternate_error_pages.enabled", false);
        prefs.put("dns_prefetching.enabled", false);

        // Downloads land in DEFAULT_DOWNLOAD_DIR.
        prefs.put("download.default_directory", DEFAULT_DOWNLOAD_DIR);
        co.setExperimentalOption("prefs", prefs);

        // Set browser options if config is given
        boolean excludeIgnoreCertErrors = true;
        // ignore-certificate-errors is excluded from the driver's default switches unless a config
        // asks to ignore certificate errors.
        if (config != null) {
            logger.info("Setting custom browser options...");

            if (config.getIgnoreCertErrors()) {
                logger.info("Certificate errors will be ignored");
                excludeIgnoreCertErrors = false;
            }

            logger.info("Done");
        }

        if (excludeIgnoreCertErrors) {
            excludedSwitches.add("ignore-certificate-errors");
        }

        // Further switches to exclude come from browserbot.chrome.excludeSwitches, one per line;
        // the Set drops duplicates.
        String excludeSwitches = System.getProperty("browserbot.chrome.excludeSwitches");
        if (excludeSwitches != null) {
            excludedSwitches.addAll(Arrays.asList(excludeSwitches.split("\n")));
        }

        // excludeSwitches is set only when there is something to exclude.
        if (!excludedSwitches.isEmpty()) {
            co.setExperimentalOption("excludeSwitches", excludedSwitches.toArray());
        }

        // Keep localhost requests off the proxy
        co.addArguments("proxy-bypass-list=localhost");

        capabilities.setCapability(ChromeOptions.CAPABILITY, co);

        // Enables performance log entries at INFO level, which PerfLogForwarder reads as
        // LogType.PERFORMANCE.
        LoggingPreferences loggingPreferences = new LoggingPreferences();
        loggingPreferences.enable(LogType.PERFORMANCE, Level.INFO);
        capabilities.setCapability("goog:loggingPrefs", loggingPreferences);

        return capabilities;
    }
    
    /**
     * Sends SIGKILL to every chromedriver and chromium process on the machine, not only those
     * started here, and waits for each killall to finish. Failures are only logged.
     */
    public static void killAll() {
        try {
            Runtime.getRuntime().exec(new String[] { "killall", "-9", "chromedriver" }).waitFor();
            Runtime.getRuntime().exec(new String[] { "killall", "-9", "chromium" }).waitFor();
            logger.debug("Chrome killed");
        } catch (IOException e) {
            logger.error("Could not kill chrome processes, there may be extra ones lying around");
        } catch (InterruptedException e) {
            logger.warn("Killing of existing chrome processes interrupted");
        }
    }
 }
