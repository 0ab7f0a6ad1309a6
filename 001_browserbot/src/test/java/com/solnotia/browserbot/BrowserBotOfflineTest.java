/*
 * Runs BrowserBot as a one-shot command against the local site. The tests check the exit status,
 * the Results line it prints, the HAR file that line names, the headers the site saw and the log
 * files. The site is started once for the class and shared. Every run overwrites the same OUTPUT
 * file, so each check reads only the output of the run just made. After the class the site is
 * stopped and PagePerfChromeDriver.killAll is called to end any leftover browsers.
 */
package com.solnotia.browserbot;

import static com.solnotia.browserbot.BrowserBotHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BrowserBot from the command line: usage, version, and offline page loads and transactions.
 */
public class BrowserBotOfflineTest {
    /**
     * Captures three quoted strings and two integers; the tests read group 1 as the HAR path,
     * group 3 as the problem detail and group 4 as the number of steps completed.
     */
    private static final Pattern RESULTS = Pattern.compile("Results: \\[\"([^\"]*)\", \"([^\"]*)\", \"([^\"]*)\", (\\d+), (\\d+)\\]");
    private static HttpServer site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = BrowserBotHarness.startSite();
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
        PagePerfChromeDriver.killAll();
    }

    private static int run(List<String> properties, String... args) throws Exception {
        Process process = browserBot(properties, args).start();
        // A two-minute limit turns a hung child into a failed test instead of a hung build.
        assertTrue("BrowserBot did not end", process.waitFor(120, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private static Matcher results() throws Exception {
        Matcher results = RESULTS.matcher(readFile(OUTPUT.getPath()));
        // When nothing matches, the assertion message is the whole output, so the failure shows
        // what the child printed.
        assertTrue(readFile(OUTPUT.getPath()), results.find());
        return results;
    }

    @Test
    public void usageAndVersion() throws Exception {
        List<String> none = Collections.emptyList();
        // No arguments and "-?" both give the usage exit code, while "-v" exits with 0.
        assertEquals(BrowserBot.EX_USAGE, run(none));
        assertTrue(readFile(OUTPUT.getPath()).contains("Usage: BrowserBot [agent-config-file] [request ...]"));
        assertEquals(BrowserBot.EX_USAGE, run(none, "-?"));
        assertEquals(0, run(none, "-v"));
        assertTrue(readFile(OUTPUT.getPath()).startsWith("SolnoTia BrowserBot version 0.75.19 (build "));
    }

    @Test
    public void pageLoadRecordsAHarAndLogs() throws Exception {
        // Deleted first so that the later contains check sees only lines from this run.
        new File(LOG_DIR, "te-browserbot.log").delete();
        assertEquals(0, run(Arrays.asList("-Dbrowserbot.bot.mainFrameHeaders=X-Test: yes",
                "-Dbrowserbot.bot.customUserAgent=TestAgent/1.0"),
                agentConfig().getPath(), siteUrl(site, "/")));

        Matcher results = results();
        assertTrue(results.group(1), results.group(1).matches(Pattern.quote(LIB_DIR) + "har/127\\.0\\.0\\.1\\+\\d+\\.har"));
        assertEquals("", results.group(2));
        assertEquals("", results.group(3));
        assertEquals("1", results.group(4));

        JsonNode log = new ObjectMapper().readTree(new File(results.group(1))).path("log");
        assertEquals(1, log.path("pages").size());
        assertTrue(log.path("pages").get(0).path("pageTimings").path("onLoad").longValue() >= 0);
        JsonNode entries = log.path("entries");
        assertEquals(siteUrl(site, "/"), entries.get(0).path("request").path("url").textValue());
        assertEquals(200, entries.get(0).path("response").path("status").intValue());
        assertEquals("127.0.0.1", entries.get(0).path("request").path("_domain").textValue());
        assertEquals(siteUrl(site, "/style.css"), entries.get(1).path("request").path("url").textValue());
        // rootHeaders is shared with every other request in this JVM, so contains only shows that
        // some root request carried these values.
        assertTrue(rootHeaders.contains("User-Agent: TestAgent/1.0"));
        assertTrue(rootHeaders.contains("X-Test: yes"));

        assertTrue(readFile(LOG_DIR + "/te-browserbot.log").contains(
                "Browserbot instantiated with configuration: { ignoreCertErrors: false , enableCache: false }"));
        // The .warn file is expected to hold WARN lines and no DEBUG lines, even though the config
        // sets log-level=DEBUG.
        String warnings = readFile(LOG_DIR + "/te-browserbot.warn");
        assertTrue(warnings.contains(" WARN  - "));
        assertFalse(warnings.contains(" DEBUG - "));
    }

    @Test
    public void pageBehindBasicAuth() throws Exception {
        // Without credentials the run still exits with 0; the auth failure shows only in the
        // problem detail.
        assertEquals(0, run(Collections.<String>emptyList(), agentConfig().getPath(), siteUrl(site, "/auth")));
        assertEquals("HTTP Authentication Error", results().group(3));

        assertEquals(0, run(Arrays.asList("-Dbrowserbot.auth.username=" + USER, "-Dbrowserbot.auth.password=" + PASSWORD),
                agentConfig().getPath(), siteUrl(site, "/auth")));
        assertEquals("", results().group(3));
    }

    @Test
    public void serverRestartsWhenTheBrowserFailsToStart() throws Exception {
        File log = new File(LOG_DIR, "te-browserbot.log");
        log.delete();
        String restart = "Error with browserbot, restarting";
        // With /bin/false as the browser binary every browser start fails; the only argument is
        // the config file, the same invocation the server test uses to run BrowserBot in server
        // mode.
        Process server = browserBot(Arrays.asList("-Dchrome.binary=/bin/false"), agentConfig().getPath()).start();
        try {
            // Polls every 100 ms for up to 600 rounds (about 60 s), stopping early if the child
            // exits or the restart message appears three times; split with limit -1 returns one
            // more piece than there are matches, so a length of 4 means three restarts.
            for (int i = 0; i < 600 && server.isAlive()
                    && (!log.exists() || readFile(log.getPath()).split(restart, -1).length < 4); i++) {
                Thread.sleep(100);
            }
            // The test passes only if the child is still running after its failed browser starts;
            // the message shows the captured output.
            assertTrue(readFile(OUTPUT.getPath()), server.isAlive());
        } finally {
            // destroy and waitFor run in finally so that no server is left holding its port when
            // the next test class starts.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void transactionRecordsEachStep() throws Exception {
        File script = new File("target/test-script.txt");
        try (FileWriter out = new FileWriter(script)) {
            // The first line is the base URL, followed by four tab-separated steps: open, type,
            // click, and a waitForCondition with a 10000 timeout.
            out.write(siteUrl(site, "/") + "\nopen\t/\ntype\tid=q\thello\nclick\tid=go\n"
                    + "waitForCondition\tselenium.browserbot.getCurrentWindow().document.getElementById('r') != null\t10000\n");
        }
        assertEquals(0, run(Collections.<String>emptyList(), agentConfig().getPath(), script.getPath()));

        Matcher results = results();
        // A script run names its HAR after the host followed by _script+.
        assertTrue(results.group(1), results.group(1).contains("har/127.0.0.1_script+"));
        assertEquals("", results.group(3));
        assertEquals("4", results.group(4));
        // The form submits q=hello as a GET to result.html, so this request proves the type and
        // click steps took effect.
        assertTrue(requests.contains("/result.html?q=hello"));

        JsonNode log = new ObjectMapper().readTree(new File(results.group(1))).path("log");
        // Two pages (start and result) and one timing entry for each of the four steps; the first
        // step's timing points at page 1.
        assertEquals(2, log.path("pages").size());
        assertEquals(4, log.path("timing").size());
        assertEquals(1, log.path("timing").get(0).path("page_id").intValue());
        assertTrue(log.path("timing").get(3).path("duration").longValue() >= 0);
    }
}
