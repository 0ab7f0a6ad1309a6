/*
 * Test support that runs BrowserBot in a child JVM and serves the pages it loads. SITE answers a
 * fixed set of paths on 127.0.0.1. It records every request URI in requests, and for "/" and an
 * authorized "/auth" it records the User-Agent and X-Test headers in rootHeaders. startProxy puts
 * the same handler behind a 407 challenge. browserBot builds a java command that reuses this JVM's
 * class path, passes the lib dir and Chromium switches as system properties, and sends stdout and
 * stderr into OUTPUT, which the tests then parse. Nothing here clears the recording vectors, so
 * checks on them also see traffic from earlier tests.
 */
package com.solnotia.browserbot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;

/**
 * Starts BrowserBot as its own process, as a user does, from the module folder (which holds
 * support/), with headless Chromium, against a small local web site.
 */
class BrowserBotHarness {
    static final String LIB_DIR = BrowserBot.LIB_DIR;
    static final File LOG_DIR = new File("target/test-logs");
    static final File OUTPUT = new File("target/test-browserbot.out");
    /**
     * Newline-separated Chromium switches written without leading dashes; the host-resolver rule
     * makes every *.invalid name fail to resolve, which the unresolved-name test depends on.
     */
    static final String CHROME_ARGS = "no-sandbox\nheadless=new\ndisable-gpu\ndisable-background-networking\n"
            + "host-resolver-rules=MAP *.invalid ~NOTFOUND";

    /** Request paths (with their query) and the headers of "/" in the order they came. */
    static final Vector<String> requests = new Vector<String>();
    /**
     * Each recorded root request adds two entries, "User-Agent: value" then "X-Test: value"; a
     * missing header shows up as the text "null" through string concatenation.
     */
    static final Vector<String> rootHeaders = new Vector<String>();

    /** The Basic credentials that the site's /auth and the proxy take. */
    static final String USER = "tester";
    static final String PASSWORD = "secret";

    private static final HttpHandler SITE = new HttpHandler() {
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            // An "/auth" request without exactly the expected Basic header gets a 401 challenge;
            // with it, the request falls through to the same start page that "/" gets.
            if (path.equals("/auth") && !isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                challenge(exchange, 401, "WWW-Authenticate");
            } else if (path.equals("/") || path.equals("/auth")) {
                rootHeaders.add("User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent"));
                rootHeaders.add("X-Test: " + exchange.getRequestHeaders().getFirst("X-Test"));
                reply(exchange, "text/html", "<html><head><title>Start</title>"
                        + "<link rel='stylesheet' href='style.css'></head><body><h1>Start</h1>"
                        + "<form action='result.html'><input id='q' name='q'><button id='go'>Go</button></form>"
                        + "</body></html>");
            } else if (path.equals("/style.css")) {
                reply(exchange, "text/css", "h1 { color: red }");
            } else if (path.equals("/result.html")) {
                reply(exchange, "text/html", "<html><body><p id='r'>Done</p></body></html>");
            } else if (path.equals("/slow")) {
                // A length of 0 starts a chunked response of open length; the flush pushes the
                // partial page to the client, and the 30-second hold keeps the load unfinished so
                // that a shorter load timeout fires first.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("<html><body>Still loading".getBytes(StandardCharsets.UTF_8));
                exchange.getResponseBody().flush();
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    // the site is stopping
                }
                exchange.close();
            } else {
                // A length of -1 means the 404 has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        }
    };

    static HttpServer startSite() throws IOException {
        return start(SITE);
    }

    /** An HTTP proxy that asks for Basic auth, then answers every URL from the site. */
    static HttpServer startProxy() throws IOException {
        return start(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (isAuthorized(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                    SITE.handle(exchange);
                } else {
                    challenge(exchange, 407, "Proxy-Authenticate");
                }
            }
        });
    }

    private static HttpServer start(HttpHandler handler) throws IOException {
        // Port 0 lets the OS pick a free port, which siteUrl reads back; backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a /slow request block its thread for 30 seconds while other requests
        // are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static boolean isAuthorized(String authorization) {
        // Compares against the whole expected header value, so a null header or any other scheme
        // or credentials fails.
        return ("Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .equals(authorization);
    }

    private static void challenge(HttpExchange exchange, int status, String header) throws IOException {
        exchange.getResponseHeaders().set(header, "Basic realm=\"test\"");
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String siteUrl(HttpServer site, String path) {
        return "http://127.0.0.1:" + site.getAddress().getPort() + path;
    }

    /** The agent config, with the logs in LOG_DIR. */
    static File agentConfig() throws IOException {
        // Creates the log and lib directories before the child starts; the config file is
        // rewritten on each call with the same two settings.
        LOG_DIR.mkdirs();
        new File(LIB_DIR).mkdirs();
        File config = new File("target/test-agent.conf");
        try (FileWriter out = new FileWriter(config)) {
            out.write("log-path=" + LOG_DIR.getAbsolutePath() + "\nlog-level=DEBUG\n");
        }
        return config;
    }

    /**
     * properties are extra -D options placed before the main class, and args go after it;
     * redirecting to a File truncates OUTPUT, so each run replaces the previous run's output.
     */
    static ProcessBuilder browserBot(List<String> properties, String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dbrowserbot.libdir=" + LIB_DIR,
                "-Dbrowserbot.chrome.args=" + CHROME_ARGS));
        command.addAll(properties);
        command.add(BrowserBot.class.getName());
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(OUTPUT);
    }

    static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    static boolean isJpeg(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // True when the file starts with the JPEG start-of-image marker FF D8; a file of two bytes
        // or fewer counts as not JPEG.
        return bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
    }
}
