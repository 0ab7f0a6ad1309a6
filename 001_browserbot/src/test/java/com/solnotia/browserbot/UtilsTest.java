package com.solnotia.browserbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void authInfo() throws Exception {
        assertEquals("http://*****:*****@a.test/p", Utils.stripAuthInfo("http://user:pw@a.test/p"));
        assertEquals("http://a.test/p", Utils.stripAuthInfo("http://a.test/p"));
        assertEquals("not a url", Utils.stripAuthInfo("not a url"));

        assertEquals("http://user:p%40ss@a.test/p", Utils.getAuthUrl("http://a.test/p", "user", "p@ss").toString());
        assertEquals("http://a.test/p", Utils.getAuthUrl("http://a.test/p", "", "pw").toString());
    }

    @Test
    public void headers() throws Exception {
        Map<String, String> headers = Utils.getHeadersMap(
                "Accept: a\r\nHost: h:8080\nno delimiter\n: no name\nAccept: b\n".getBytes());
        assertEquals(2, headers.size());
        assertEquals("a, b", headers.get("Accept"));
        assertEquals("h:8080", headers.get("Host"));
        assertTrue(Utils.getHeadersMap(null).isEmpty());
    }

    @Test
    public void realUrlFromScript() throws Exception {
        Vector<ScriptStep> script = new Vector<ScriptStep>();
        assertEquals("http://a.test", Utils.getRealUrlFromScript("http://a.test", script));

        script.add(new ScriptStep("open", new Vector<String>(Arrays.asList("/start?x=1"))));
        assertEquals("http://a.test/start?x=1", Utils.getRealUrlFromScript("http://a.test", script));
        script.get(0).args.set(0, "start?x=1");
        assertEquals("http://a.test/dir/start?x=1", Utils.getRealUrlFromScript("http://a.test/dir/page", script));

        script.set(0, new ScriptStep("click", new Vector<String>(Arrays.asList("id=x"))));
        assertEquals("http://a.test", Utils.getRealUrlFromScript("http://a.test", script));
    }

    @Test
    public void errorMessages() {
        assertEquals("Step 2: boom", Utils.stepErrorMessage(2, "boom"));
        assertEquals("Element not found", Utils.cleanUpErrorMessage(
                "Element not found (WARNING: The server did not provide any stacktrace information)\nmore"));
        assertEquals("first line", Utils.cleanUpErrorMessage("first line\nBuild info: x"));
        assertEquals("\nstarts with a newline", Utils.cleanUpErrorMessage("\nstarts with a newline"));
    }

    @Test
    public void entriesSortByStartKeepingTies() throws Exception {
        ArrayNode entries = (ArrayNode) new ObjectMapper().readTree("["
                + "{\"id\":1,\"startedDateTime\":\"2026-01-01T10:00:02.000Z\"},"
                + "{\"id\":2,\"startedDateTime\":\"2026-01-01T10:00:01.000Z\"},"
                + "{\"id\":3,\"startedDateTime\":\"2026-01-01T10:00:02.000Z\"},"
                + "{\"id\":4,\"startedDateTime\":\"2026-01-01T11:00:01.500+01:00\"}]");
        ArrayNode sorted = Utils.sortHarEntriesByStartedDateTime(entries);
        int[] ids = new int[sorted.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = sorted.get(i).path("id").intValue();
        }
        assertEquals("[2, 4, 1, 3]", Arrays.toString(ids));
    }
}
