package com.solnotia.browserbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.junit.Test;

public class SessionCollectorTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static ObjectNode json(String text) throws IOException {
        return (ObjectNode) MAPPER.readTree(text.replace('\'', '"'));
    }

    private static SessionCollector collectorWithTwoPages(boolean pageLoad) throws IOException {
        SessionCollector collector = new SessionCollector(pageLoad);
        collector.setSessionId(7L);
        collector.addPage(json("{'page':{'id':'page_1','pageTimings':{'onContentLoad':200,'onLoad':500}}}"));
        collector.addPage(json("{'page':{'id':'page_2','pageTimings':{'onContentLoad':-1,'onLoad':-1}}}"));
        collector.updatePage(json("{'pageId':'page_2','pageTimings':{'onContentLoad':100,'onLoad':300},"
                + "'_error':'net::ERR_NAME_NOT_RESOLVED','title':'Second'}"));
        collector.addEntry(json("{'pageref':'page_1','request':{'url':'http://a.test/'}}"));
        collector.addEntry(json("{'pageref':'page_2','request':{'url':'http://b.test/'}}"));
        return collector;
    }

    @Test
    public void pageLoadMergesItsPages() throws IOException {
        JsonNode log = collectorWithTwoPages(true).collectHar().path("log");

        assertEquals(1, log.path("pages").size());
        JsonNode page = log.path("pages").get(0);
        assertEquals("page_1", page.path("id").textValue());
        assertEquals(800, page.path("pageTimings").path("onLoad").longValue());
        assertEquals(300, page.path("pageTimings").path("onContentLoad").longValue());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", page.path("_error").textValue());
        assertEquals("Second", page.path("title").textValue());
        for (JsonNode entry : log.path("entries")) {
            assertEquals("page_1", entry.path("pageref").textValue());
        }
    }

    @Test
    public void transactionKeepsItsPagesAndTitlesThemAfterTheFirstEntry() throws IOException {
        SessionCollector collector = collectorWithTwoPages(false);
        collector.updatePage(json("{'pageId':'page_1','_error':'net::ERR_ABORTED'}"));
        ObjectNode har = collector.collectHar();

        assertEquals(7, har.path("_sessionId").longValue());
        JsonNode pages = har.path("log").path("pages");
        assertEquals(2, pages.size());
        assertEquals("http://a.test/", pages.get(0).path("title").textValue());
        assertEquals("net::ERR_ABORTED", pages.get(0).path("_error").textValue());
        assertEquals("Second", pages.get(1).path("title").textValue());
        assertEquals("page_2", har.path("log").path("entries").get(1).path("pageref").textValue());
    }

    @Test
    public void collectedSessionTakesNoMoreDataButScreenshots() throws IOException {
        SessionCollector collector = collectorWithTwoPages(false);
        collector.collectHar();
        try {
            collector.addEntry(json("{'request':{'url':'http://c.test/'}}"));
            fail("entry added after the HAR was collected");
        } catch (RuntimeException e) {
            assertEquals("HAR already collected", e.getMessage());
        }
        collector.addScreenshot(MAPPER.getNodeFactory().textNode("data:image/jpeg;base64,AA=="));
        try {
            collector.setSessionId(8L);
            fail("session id set twice");
        } catch (IllegalStateException e) {
            // expected
        }
    }
}
