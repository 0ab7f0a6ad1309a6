/*
 * Unit tests for HarProcessor and HarProcessorHelper that feed them JSON messages of the kind the
 * browser extension sends and inspect the HAR they build. startSession resets a processor, opens a
 * session collector and marks the bot ready for a session id. After that, "streaming" messages
 * carrying that id add pages and entries. The tests cover which session gets recorded, how entries
 * are post-processed, credential masking in the log, socket error handling, step timings, and how
 * the helper writes a HAR file and picks a problem detail.
 */
package com.solnotia.browserbot;

import static com.solnotia.browserbot.SessionCollectorTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class HarProcessorTest {
    private static final String T0 = "2026-01-01T10:00:00.000Z";
    private static final String T1 = "2026-01-01T10:00:01.000Z";

    private final HarProcessor processor;

    public HarProcessorTest() throws Exception {
        // JUnit 4 creates a new test instance for each test method, so every test gets a fresh
        // processor.
        processor = new HarProcessor(0, new Object());
    }

    private static String stream(String command, long sessionId, String payload) {
        // Messages are written with single quotes and turned into JSON by swapping in double
        // quotes, so no payload value may contain a quote of its own.
        return ("{'streaming':'" + command + "','payload':{'sessionId':" + sessionId + "," + payload + "}}")
                .replace('\'', '"');
    }

    private static String page(String id, String started) {
        return "'page':{'id':'" + id + "','startedDateTime':'" + started + "','pageTimings':{}}";
    }

    private static String entry(String url, String started) {
        // Every entry carries post data and a response body so that tests can check both are
        // stripped.
        return "'pageref':'page_1','startedDateTime':'" + started + "','request':{'url':'" + url
                + "','postData':{'text':'secret'}},'response':{'content':{'size':1,'text':'body'}}";
    }

    private void startSession(HarProcessor harProcessor, long sessionId, boolean pageLoad) {
        // In the first test, newSessionCollector throws after finalizeHar alone but succeeds once
        // this reset has run.
        harProcessor.resetHarData();
        harProcessor.newSessionCollector(pageLoad);
        harProcessor.onMessage("{\"ready\":true,\"sessionId\":" + sessionId + "}");
    }

    @Test
    public void onlyTheCurrentSessionIsRecorded() {
        final Vector<Long> stops = new Vector<Long>();
        // Records the session id of every stop trigger handed to the callback.
        processor.setTriggerStop(new Function<WebDriverHelper.TriggerStopMsg, Void>() {
            public Void apply(WebDriverHelper.TriggerStopMsg m) {
                stops.add(m.sessionId);
                return null;
            }
        });
        startSession(processor, 3, true);
        assertTrue(processor.getIsBotReady());

        // Session 3 is current, so the page, entry and stop trigger for session 4 must all leave
        // no trace.
        processor.onMessage(stream("addPage", 4, page("page_1", T0)));
        processor.onMessage(stream("addEntry", 4, entry("http://a.test/", T0)));
        processor.onMessage("{\"info\":\"triggeredStop\",\"sessionId\":4,\"timedout\":false}");
        assertFalse(processor.isRecordingStopTriggered());

        processor.onMessage(stream("addPage", 3, page("page_1", T0)));
        processor.onMessage("{\"info\":\"triggeredStop\",\"sessionId\":3,\"timedout\":false}");
        assertTrue(processor.isRecordingStopTriggered());
        // The callback fired exactly once, for session 3.
        assertEquals(Arrays.asList(3L), stops);

        processor.onMessage("{\"finalizeHar\":true,\"timedout\":false}");
        // One page from session 3 and no entries, because the only entry belonged to session 4.
        assertEquals(1, processor.getCurrentPageId());
        JsonNode log = processor.getHarData(null).path("log");
        assertEquals(1, log.path("pages").size());
        assertEquals(0, log.path("entries").size());

        try {
            processor.newSessionCollector(true);
            fail("a second collector before the first was flushed");
        } catch (RuntimeException e) {
            assertEquals("The sessionCollector has not been flushed", e.getMessage());
        }

        // A HAR that arrives once the session has ended is refused
        startSession(processor, 5, true);
        processor.resetSession();
        processor.finalizeHar(false);
        assertNull(processor.getHarData(null));
    }

    @Test
    public void harIsPostProcessed() {
        startSession(processor, 1, false);
        processor.onMessage(stream("addPage", 1, page("page_1", T0)));
        // Entries arrive out of order, b at T1 before a at T0; the finished HAR lists them by
        // start time, and of the two T1 entries b comes before the data URL.
        processor.onMessage(stream("addEntry", 1, entry("http://b.test/late", T1)));
        processor.onMessage(stream("addEntry", 1, entry("http://a.test/early", T0)));
        processor.onMessage(stream("addEntry", 1, entry("data:image/png;base64,AA==", T1)));
        processor.finalizeHar(false);

        JsonNode entries = processor.getHarData(null).path("log").path("entries");
        assertEquals("http://a.test/early", entries.get(0).path("request").path("url").textValue());
        assertEquals("a.test", entries.get(0).path("request").path("_domain").textValue());
        assertEquals("b.test", entries.get(1).path("request").path("_domain").textValue());
        // A data: URL gets no _domain and adds nothing to getDomains.
        assertTrue(entries.get(2).path("request").path("_domain").isMissingNode());
        // Post data and response text are removed from the entries.
        assertTrue(entries.get(0).path("request").path("postData").isMissingNode());
        assertTrue(entries.get(0).path("response").path("content").path("text").isMissingNode());
        assertEquals(new HashSet<String>(Arrays.asList("a.test", "b.test")), processor.getDomains());
    }

    @Test
    public void theExtensionGetsTheCredentialsAndTheLogTheirMasks() throws Exception {
        final Vector<String> sent = new Vector<String>();
        // Collects the outgoing messages instead of sending them anywhere.
        processor.onOpen(new HarProcessor.EventSocket() {
            @Override
            public void sendMessage(String message) {
                sent.add(message);
            }
        });
        StringWriter log = new StringWriter();
        // A writer appender on BrowserBot.logger captures what sendMessage logs; it is removed in
        // finally so logging in other tests is unaffected.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        BrowserBot.logger.addAppender(appender);
        try {
            processor.sendMessage(Collections.<String, Object>singletonMap("botOptions", new EyebrowBotOptions(
                    new ProxyOptions("proxy.test", 3128, "proxyUser", "proxyPass", null), "mainUser", "mainPass", null, null)));
        } finally {
            BrowserBot.logger.removeAppender(appender);
        }

        JsonNode options = json(sent.get(0)).path("botOptions");
        // The extension receives both sets of credentials in plain form, while the log shows each
        // value as five asterisks.
        assertEquals(json("{'username':'mainUser','password':'mainPass'}"), options.path("mainFrameAuth"));
        assertEquals(json("{'username':'proxyUser','password':'proxyPass'}"), options.path("proxyOptions").path("proxyAuth"));
        String masked = "{\"username\":\"*****\",\"password\":\"*****\"}";
        assertTrue(log.toString(), log.toString().contains("\"mainFrameAuth\":" + masked));
        assertTrue(log.toString(), log.toString().contains("\"proxyAuth\":" + masked));
    }

    @Test
    public void anOlderSocketsErrorLeavesTheCurrentConnection() {
        HarProcessor.EventSocket older = new HarProcessor.EventSocket();
        HarProcessor.EventSocket current = new HarProcessor.EventSocket();
        // Two sockets open in turn and the later one becomes current, so an error on the older one
        // must leave the connected state as it is.
        processor.onOpen(older);
        processor.onOpen(current);
        processor.onMessage("{\"connected\":true}");
        processor.onError(older, new IOException("reset"));
        assertTrue(processor.getIsBotConnected());
        processor.onError(current, new IOException("reset"));
        assertFalse(processor.getIsBotConnected());
    }

    private static ScriptStep step(long start, long end) {
        // A click step with no arguments; only its start and end times matter here.
        ScriptStep step = new ScriptStep("click", new Vector<String>());
        step.startTime = start;
        step.endTime = end;
        return step;
    }

    @Test
    public void stepTimingsReferToThePageTheyRanOn() throws Exception {
        // t0 is T0 in epoch milliseconds, when page_1 starts; page_2 starts 1000 ms later.
        long t0 = DatatypeConverter.parseDateTime(T0).getTimeInMillis();
        startSession(processor, 1, false);
        processor.onMessage(stream("addPage", 1, page("page_1", T0)));
        processor.onMessage(stream("addPage", 1, page("page_2", T1)));
        processor.finalizeHar(false);

        // The steps are: one that straddles page_1's start, one after page_2's start, one that
        // never ran (0,0), and one with no end time.
        Vector<ScriptStep> steps = new Vector<ScriptStep>(Arrays.asList(
                step(t0 - 100, t0 + 200), step(t0 + 1100, t0 + 1300), step(0, 0), step(t0 + 1400, 0)));
        JsonNode timing = processor.getHarData(steps).path("log").path("timing");

        // Step 1 runs from t0-100 to t0+200 but is measured from page_1's start, giving offset 0
        // and duration 200; step 2 runs from 1100 to 1300 against page_2 at 1000, giving offset
        // 100; step 4 starts at 1400 and never ends, so it has offset 400 and no duration.
        assertEquals(json("{'offset':0,'duration':200,'page_id':1}"), timing.get(0));
        assertEquals(json("{'offset':100,'duration':200,'page_id':2}"), timing.get(1));
        assertEquals(json("{'offset':400,'page_id':2}"), timing.get(2));
        // The step that never ran (0,0) is left out, leaving three timing entries.
        assertEquals(3, timing.size());

        JsonNode empty = processor.createEmptyHarWithTimings(steps).path("log").path("timing");
        // With no pages nothing is clipped: step 1 gets its full 300 ms and no offset or page_id,
        // and the step that never ran becomes an empty object.
        assertEquals(json("{'duration':300}"), empty.get(0));
        assertEquals(json("{}"), empty.get(2));
    }

    /**
     * Runs one full page-load recording on the helper: prepare, open a collector, become ready for
     * session 1, add one page and one entry, add an optional page error and a screenshot, then
     * finalize with the given timeout flag; the result is written for a.test and the session is
     * reset so the next call starts clean.
     */
    private static HarProcessorHelper.HarProcessorHelperResult record(HarProcessorHelper helper, String error,
            boolean timedOut) throws Exception {
        helper.prepForPageLoad();
        helper.harProcessor.newSessionCollector(true);
        helper.harProcessor.onMessage("{\"ready\":true,\"sessionId\":1}");
        helper.harProcessor.onMessage(stream("addPage", 1, page("page_1", T0)));
        helper.harProcessor.onMessage(stream("addEntry", 1, entry("http://a.test/", T0)));
        if (error != null) {
            helper.harProcessor.onMessage(stream("updatePage", 1, "'pageId':'page_1','_error':'" + error + "'"));
        }
        helper.harProcessor.onMessage("{\"addScreenshot\":true,\"screenshot\":\"data:image/jpeg;base64,/9j/\"}");
        helper.harProcessor.finalizeHar(timedOut);
        HarProcessorHelper.HarProcessorHelperResult result =
                helper.writeAndGetHarResult(new URL("http://a.test/"), null, false);
        helper.harProcessor.resetSession();
        return result;
    }

    @Test
    public void problemDetailComesFromTheLastPagesError() throws Exception {
        // Creates the static HAR directory and random source that BrowserBot holds, before the
        // helper is used.
        BrowserBot.HAR_DIR.mkdirs();
        BrowserBot.rand = new java.util.Random();
        HarProcessorHelper helper = new HarProcessorHelper(0);
        try {
            HarProcessorHelper.HarProcessorHelperResult result = record(helper, null, false);
            // A clean load has no problem detail and an empty screenshot path, and the written HAR
            // leaves out the screenshot and timeout fields.
            assertNull(result.probDetail);
            assertEquals("", result.screenshotPath);
            File har = new File(result.harPath);
            assertEquals(BrowserBot.HAR_DIR.getAbsoluteFile(), har.getParentFile());
            assertTrue(har.getName().matches("a\\.test\\+[0-9]+\\.har"));
            JsonNode written = new ObjectMapper().readTree(har);
            assertTrue(written.path("_screenshots").isMissingNode());
            assertTrue(written.path("_hasRecordingTimedOut").isMissingNode());
            assertEquals(Collections.singletonList("a.test"), result.domains);

            // A name-resolution error gets its own message; the other network errors, including an
            // abort without a timeout, share a generic one.
            assertEquals("Unable to resolve DNS", record(helper, "net::ERR_NAME_NOT_RESOLVED", false).probDetail);
            assertEquals("Error occurred while loading page",
                    record(helper, "net::ERR_CONNECTION_REFUSED", false).probDetail);
            assertEquals("Error occurred while loading page", record(helper, "net::ERR_ABORTED", false).probDetail);

            // An abort is what a recording timeout leaves behind; the screenshot is kept then
            result = record(helper, "net::ERR_ABORTED", true);
            assertNull(result.probDetail);
            assertTrue(result.hasRecordingTimedOut);
            assertTrue(new File(result.screenshotPath).length() > 0);

            // No HAR came from the recording
            helper.prepForPageLoad();
            // prepForPageLoad with no recording after it gives an empty HAR path.
            assertEquals("", helper.writeAndGetHarResult(new URL("http://a.test/"), null, false).harPath);
        } finally {
            // shutdown runs in finally so the helper is closed even when an assertion fails.
            helper.shutdown();
        }
    }
}
