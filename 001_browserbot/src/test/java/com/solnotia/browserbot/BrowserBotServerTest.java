/*
 * Drives BrowserBot's socket server mode through its binary protocol. One child process is started
 * for the whole class and polled until port 8998 accepts connections. Each test then opens a new
 * connection, sends one length-prefixed map of parameters, with an optional encoded script, and
 * decodes the map that comes back. The tests check the echoed taskId, the number of steps
 * completed, the problem detail, the domains, the time spent, the HAR and screenshot paths, and
 * the headers the site saw. The child, the site and any leftover browsers are stopped after the
 * class.
 */
package com.solnotia.browserbot;

import static com.solnotia.browserbot.BrowserBotHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BrowserBot in server mode on 127.0.0.1:8998, one request a connection.
 */
public class BrowserBotServerTest {
    private static HttpServer site;
    private static Process browserBot;

    @BeforeClass
    public static void startServer() throws Exception {
        site = BrowserBotHarness.startSite();
        browserBot = browserBot(Collections.<String>emptyList(), agentConfig().getPath()).start();
        // Tries to connect every 100 ms, up to 601 attempts (about 60 s); it rethrows the connect
        // error early if the child has already exited.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", 8998).close();
                return;
            } catch (IOException e) {
                if (i == 600 || !browserBot.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        browserBot.destroy();
        browserBot.waitFor();
        site.stop(0);
        PagePerfChromeDriver.killAll();
    }

    /**
     * Baseline request with every value as text: timeout 20, screenshot 0, and empty headers,
     * credentials and user agent; tests put or remove entries to vary it.
     */
    private static Map<String, String> params(String url) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("taskId", "42");
        params.put("timeout", "20");
        params.put("screenshot", "0");
        params.put("headers", "");
        params.put("username", "");
        params.put("password", "");
        params.put("user-agent", "");
        params.put("url", url);
        return params;
    }

    /**
     * Encodes a script as a 16-bit step count, then each field as a 16-bit byte length followed by
     * its UTF-8 bytes; the number of fields per step is not written, and the tests always pass
     * three.
     */
    private static byte[] script(String[]... lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(lines.length);
        for (String[] line : lines) {
            for (String field : line) {
                byte[] data = field.getBytes(StandardCharsets.UTF_8);
                out.writeShort(data.length);
                out.write(data);
            }
        }
        return bytes.toByteArray();
    }

    /** Sends one request; null when BrowserBot closes the connection without an answer. */
    private static Map<String, String> request(Map<String, String> params, byte[] script) throws IOException {
        // Every parameter becomes UTF-8 bytes; the script is already bytes and goes in unchanged
        // under the key "script".
        Map<String, byte[]> fields = new HashMap<String, byte[]>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            fields.put(param.getKey(), param.getValue().getBytes(StandardCharsets.UTF_8));
        }
        if (script != null) {
            fields.put("script", script);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream map = new DataOutputStream(body);
        // Body layout: a 16-bit entry count, then for each entry a 16-bit key length, the key
        // bytes, a 32-bit value length and the value; entries follow HashMap order, and writeBytes
        // keeps only the low byte of each char, so keys must be ASCII.
        map.writeShort(fields.size());
        for (Map.Entry<String, byte[]> field : fields.entrySet()) {
            map.writeShort(field.getKey().length());
            map.writeBytes(field.getKey());
            map.writeInt(field.getValue().length);
            map.write(field.getValue());
        }
        try (Socket socket = new Socket("127.0.0.1", 8998)) {
            // A two-minute read timeout makes a silent server raise SocketTimeoutException instead
            // of hanging the test.
            socket.setSoTimeout(120000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The whole body is sent after its 32-bit big-endian length.
            out.writeInt(body.size());
            out.write(body.toByteArray());
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int count;
            try {
                // End of stream before any count means the server closed without answering;
                // badRequests expects this null result.
                count = in.readShort();
            } catch (EOFException e) {
                return null;
            }
            Map<String, String> response = new HashMap<String, String>();
            for (int i = 0; i < count; i++) {
                byte[] key = new byte[in.readShort()];
                in.readFully(key);
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                if (new String(key).equals("domains")) {
                    // each domain is a length byte and its text
                    StringBuilder domains = new StringBuilder();
                    // The value is a run of entries, each a length byte followed by that many
                    // bytes of text; for example the bytes 3,'a','.','b' give "a.b", and pos moves
                    // on by length plus one.
                    for (int pos = 0; pos < value.length; pos += value[pos] + 1) {
                        domains.append(new String(value, pos + 1, value[pos])).append(' ');
                    }
                    response.put("domains", domains.toString().trim());
                } else {
                    response.put(new String(key), new String(value, StandardCharsets.UTF_8));
                }
            }
            return response;
        }
    }

    @Test
    public void pageLoadWithScreenshot() throws Exception {
        Map<String, String> params = params(siteUrl(site, "/"));
        // Turns the screenshot on and sets a newline-terminated header line and a user agent,
        // which the asserts below expect to reach the site.
        params.put("screenshot", "1");
        params.put("headers", "X-Test: wire\n");
        params.put("user-agent", "WireAgent/2.0");
        Map<String, String> response = request(params, null);

        assertEquals("42", response.get("taskId"));
        assertEquals("1", response.get("stepsCompleted"));
        assertEquals("", response.get("probDetail"));
        assertEquals("127.0.0.1", response.get("domains"));
        // timeSpent is expected to be a positive integer.
        assertTrue(Integer.parseInt(response.get("timeSpent")) > 0);
        assertTrue(readFile(response.get("harPath")).contains("\"_domain\":\"127.0.0.1\""));
        // The screenshot is expected in LIB_DIR/har/ with a file name starting with "screenshot".
        assertTrue(response.get("screenshotPath").startsWith(LIB_DIR + "har/screenshot"));
        assertTrue(isJpeg(response.get("screenshotPath")));
        assertTrue(rootHeaders.contains("X-Test: wire"));
        assertTrue(rootHeaders.contains("User-Agent: WireAgent/2.0"));
    }

    @Test
    public void proxyAskingForCredentials() throws Exception {
        HttpServer proxy = startProxy();
        try {
            // The .test host is never resolved here, so a successful load can only have come
            // through the proxy.
            Map<String, String> params = params("http://proxied.test/");
            params.put("proxy-host", "127.0.0.1");
            params.put("proxy-port", String.valueOf(proxy.getAddress().getPort()));
            params.put("proxy-user", USER);
            // Chromium keeps credentials that worked, so the wrong ones go first
            params.put("proxy-pass", "wrong");
            assertEquals("Proxy Authentication Error", request(params, null).get("probDetail"));

            params.put("proxy-pass", PASSWORD);
            Map<String, String> response = request(params, null);
            assertEquals("", response.get("probDetail"));
            // The reported domain is the requested host, not the proxy's address.
            assertEquals("proxied.test", response.get("domains"));
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void badRequests() throws Exception {
        Map<String, String> params = params(siteUrl(site, "/"));
        // Without a timeout the server closes the connection without answering.
        params.remove("timeout");
        assertNull(request(params, null));

        // A URL that cannot be parsed still gets an answer: the detail quotes the URL and the HAR
        // path is empty.
        Map<String, String> response = request(params("http//no scheme"), null);
        assertEquals("Malformed URL: \"http//no scheme\"", response.get("probDetail"));
        assertEquals("", response.get("harPath"));
    }

    @Test
    public void unresolvedName() throws Exception {
        // The .invalid name fails through the host-resolver rule in CHROME_ARGS; a HAR file is
        // still written.
        Map<String, String> response = request(params("http://nosuch.invalid/"), null);
        assertEquals("Unable to resolve DNS", response.get("probDetail"));
        assertTrue(new File(response.get("harPath")).exists());
    }

    @Test
    public void failingStepGivesItsNumberAndAScreenshot() throws Exception {
        // The open succeeds and the click on a missing id fails; a screenshot comes back even
        // though screenshot is 0 in the parameters.
        Map<String, String> response = request(params(siteUrl(site, "/")),
                script(new String[] {"open", "/", ""}, new String[] {"click", "id=nosuch", ""}));
        assertEquals("Step 1: Element id=nosuch not found", response.get("probDetail"));
        assertEquals("1", response.get("stepsCompleted"));
        assertTrue(isJpeg(response.get("screenshotPath")));
    }

    @Test
    public void waitStepWithoutATimeoutGetsWhatIsLeft() throws Exception {
        Map<String, String> response = request(params(siteUrl(site, "/")),
                script(new String[] {"open", "/", ""}, new String[] {"waitForCondition", "true", ""}));
        assertEquals("", response.get("probDetail"));
        assertEquals("2", response.get("stepsCompleted"));
    }

    @Test
    public void pageOutlastingItsTimeout() throws Exception {
        Map<String, String> params = params(siteUrl(site, "/slow"));
        // A 3-second timeout against /slow, which holds its response for 30 s, forces a page-load
        // timeout; a JPEG screenshot is returned even though screenshot is 0.
        params.put("timeout", "3");
        Map<String, String> response = request(params, null);
        assertEquals("Page load timed out", response.get("probDetail"));
        assertTrue(isJpeg(response.get("screenshotPath")));
    }
}
