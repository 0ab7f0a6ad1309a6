package com.solnotia.browserbot;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

/**
 * This class parses the HAR data received from the Extension in JSON over a websocket,
 * and extracts some of its metadata used by the Scenario to process metrics. The websocket
 * handlers reach the processor through the last created instance.
 */
public class HarProcessor implements Runnable {

    private Server server;
    private String blankUrl;
    /**
     * Set by each constructor call; EventSocket reaches a processor only through this.
     */
    private static HarProcessor lastInstance;

    static public Logger logger = Logger.getLogger(HarProcessor.class.getName());

    /**
     * Monitor supplied by the caller and held for every message and state read, so a thread
     * waiting on it can recheck the flags after each notify.
     */
    private final Object threadSyncObj;

    /**
     * First finalized HAR since the last reset. Later finalized HARs add their entries to it
     * rather than replacing it.
     */
    protected JsonNode harData;
    /**
     * Null until a ready message arrives after a reset, then that message's boolean.
     */
    protected Boolean isBotReady;
    protected boolean isBotConnected;
    private boolean isRecordingStopTriggered;
    /**
     * Set from the last ready message. Streaming, triggered-stop and finalized HAR data are
     * accepted only when their session id equals this.
     */
    protected Long botSessionId;
    /**
     * True after setTxRequest, false after setUrlRequest.
     */
    protected boolean transaction;
    /**
     * Hosts of every parsed request URL in HARs post-processed since the last reset.
     */
    protected HashSet<String> domains;
    protected int currentPageId;

    protected EventSocket connection;
    private SessionCollector sessionCollector;

    /**
     * May be null, in which case a triggered stop only sets the flag.
     */
    private Function<WebDriverHelper.TriggerStopMsg, Void> triggerStop;

    private static final int MAX_MESSAGE_SIZE = 100000000;

    /**
     * Builds the server without starting it; run starts it. Every path is upgraded to a websocket
     * served by a new EventSocket.
     */
    public HarProcessor(int port, Object threadSyncObj) throws IOException {
        server = new Server(InetSocketAddress.createUnresolved("127.0.0.1", port));
        WebSocketServlet eventServlet = new WebSocketServlet() {
            @Override
            public WebSocket doWebSocketConnect(HttpServletRequest request, String s) {
                return new EventSocket();
            }
        };
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(eventServlet), "/*");
        server.setHandler(context);

        this.threadSyncObj = threadSyncObj;

        isBotReady = null;
        harData = null;
        transaction = false;
        domains = new HashSet<String>();
        currentPageId = 0;
        connection = null;
        isBotConnected = false;
        isRecordingStopTriggered = false;
        botSessionId = null;

        lastInstance = this;
    }

    @Override
    public void run() {
        try {
            server.start();
            server.dump(System.err);
            server.join();
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    public static HarProcessor getInstance() {
        return lastInstance;
    }
    
    /**
     * Replaces any earlier connection. isBotConnected stays as it was until the extension sends a
     * connected message.
     */
    public void onOpen( EventSocket connection ) {
        BrowserBot.logger.debug("Eyebrow-bot (" + connection + ") has opened a connection.");
        synchronized( threadSyncObj ) {
            this.connection = connection;
        }
    }

    /**
     * Only the current socket clears the state, so a stale socket closing after a newer one opened
     * leaves the newer connection in place.
     */
    public void onClose( EventSocket socket ) {
        BrowserBot.logger.debug("Eyebrow-bot (" + socket + ") has disconnected.");
        synchronized ( threadSyncObj ) {
            if ( connection == socket ) {
                connection = null;
                isBotConnected = false;
            }
        }

    }

    /**
     * onMessage: must be serialized (and non-reentrant)
     * @param message
     */
    public void onMessage( String message ) {
        // The lock is held for the whole dispatch, so messages are handled one at a time against
        // the getters and resets.
        synchronized( threadSyncObj ) {
            try {
                JsonNode messageObj = processRequest(message);
                // Only the first key found is handled, in the order ready, connected, info,
                // finalizeHar, addScreenshot, streaming. Anything else throws and is logged below.
                if (!messageObj.path("ready").isMissingNode()) {
                    BrowserBot.logger.debug("Eyebrow-bot (" + connection + ") says" +
                            " session " + messageObj.path("sessionId").asText() +
                            " ready: " + messageObj.path("ready").asText());
                    // booleanValue gives false and longValue gives 0 when the field is absent or
                    // of another type.
                    isBotReady = messageObj.path("ready").booleanValue();
                    botSessionId = messageObj.path("sessionId").longValue();
                    // The collector must already exist from newSessionCollector.
                    sessionCollector.setSessionId(botSessionId);

                } else if (!messageObj.path("connected").isMissingNode()) {
                    BrowserBot.logger.debug("Eyebrow-bot (" + connection + ") says connected:" +
                            messageObj.path("connected").asText());
                    isBotConnected = messageObj.path("connected").booleanValue();

                } else if (!messageObj.path("info").isMissingNode()) {

                    String msg = messageObj.path("info").textValue();
                    BrowserBot.logger.debug("Eyebrow-bot (" + connection + ") sent info: " + msg);
                    if ("triggeredStop".equals(msg)) {
                        Long sessionId = messageObj.path("sessionId").longValue();
                        // A stop for any other session, or one arriving while no session is set,
                        // is only logged.
                        if ( botSessionId != null && botSessionId.equals(sessionId) ) {
                            isRecordingStopTriggered = true;
                            if (triggerStop != null) {
                                WebDriverHelper.TriggerStopMsg triggerStopMsg = new WebDriverHelper.TriggerStopMsg();
                                triggerStopMsg.sessionId = botSessionId;
                                triggerStopMsg.timedout = messageObj.path("timedout").booleanValue();
                                triggerStop.apply(triggerStopMsg);
                            }
                        } else {
                            logger.warn("Bot session id " + botSessionId + " is different " +
                                "from the triggered-stop received one " + sessionId);
                        }
                    }
                } else if (!messageObj.path("finalizeHar").isMissingNode()) {
                    boolean timedOut = messageObj.path("timedout").booleanValue();
                    BrowserBot.logger.debug("Eyebrow-bot (" + connection + ") finalize HAR. " +
                            "Timed out: " + timedOut);
                    finalizeHar(timedOut);
                } else if (!messageObj.path("addScreenshot").isMissingNode()) {
                    BrowserBot.logger.debug("Eyebrow-bot (" + connection + ") add screenshot ");
                    sessionCollector.addScreenshot(messageObj.path("screenshot"));
                } else if (!messageObj.path("streaming").isMissingNode()) {
                    String streamingCommand = messageObj.path("streaming").textValue();
                    ObjectNode payload = (ObjectNode) messageObj.path("payload");
                    Long sessionId = payload.path("sessionId").longValue();
                    // Commands for a session other than the current one are logged and dropped.
                    if ( botSessionId != null && botSessionId.equals(sessionId) ) {
                        if (streamingCommand.equals("addPage")) {
                            sessionCollector.addPage(payload);
                        } else if (streamingCommand.equals("updatePage")) {
                            sessionCollector.updatePage(payload);
                        } else if (streamingCommand.equals("addEntry")) {
                            sessionCollector.addEntry(payload);
                        } else {
                            throw new UnsupportedOperationException("Stream command not supported: "
                                + streamingCommand);
                        }
                    } else {
                        logger.warn("Bot session id " + botSessionId + " is different " +
                                "from the streaming (" + streamingCommand + ") received one " +
                                            sessionId);
                    }
                } else {
                    throw new RuntimeException("Operation not supported");
                }
            } catch (IOException e) {
                BrowserBot.logger.error("Error parsing HAR", e);
            } catch( RuntimeException e ) {
                BrowserBot.logger.error("Error in onMessage", e);
            } finally {
                // Runs after every message, failed ones included, waking one thread waiting on
                // threadSyncObj.
                threadSyncObj.notify();
            }
        }
    }

    /**
     * Reached from onMessage, so it runs under threadSyncObj. A HAR is stored only if none is
     * stored yet; otherwise post-processing has already appended the new entries to the stored
     * one.
     */
    public void finalizeHar(boolean timedOut) {
        BrowserBot.logger.debug("Eyebrow-bot (" + connection + ") finalizing a har");
        sessionCollector.setSessionTimedOut(timedOut);
        JsonNode har = postProcessHarFile(sessionCollector.collectHar());
        if( har != null && harData == null ) {
            harData = har;
        }
    }

    /**
     * Precondition: resetHarData has cleared the previous collector. A second call without a reset
     * throws.
     */
    public void newSessionCollector(boolean timeoutsEnabled) {
        if (sessionCollector != null) {
            throw new RuntimeException("The sessionCollector has not been flushed");
        }
        sessionCollector = new SessionCollector(timeoutsEnabled);
    }

    /**
     * Same rule as onClose: only the current socket's error clears the connection.
     */
    public void onError( EventSocket socket, Throwable t ) {
        BrowserBot.logger.error("Eyebrow-bot (" + socket + ") error in websocket " + t);
        synchronized( threadSyncObj ) {
            if ( connection == socket ) {
                connection = null;
                isBotConnected = false;
            }
        }
    }

    /**
     * Sends a message through the Websocket
     * @param obj object to send
     */
    public synchronized void sendMessage( Map<String, Object> obj ) {
        // Synchronized on this object, not threadSyncObj, so sends are ordered only among
        // themselves. The logged copy uses LogView, the sent copy uses sendMapper, and an open
        // connection is required.
        try {
            String serialized = sendMapper.writeValueAsString(obj);
            String serializedWithoutData = logWriter.writeValueAsString(obj);
            BrowserBot.logger.debug("Sending to " + connection + ":" + serializedWithoutData);
            connection.sendMessage(serialized);
        } catch (IOException e) {
            BrowserBot.logger.error("Error sending message", e);
        }
    }

    public synchronized void sendMessageStr( String message ) {
        try {
            // Wraps the text as {"control":"performanceLog","message":...}.
            String serialized = jsonMapper.writeValueAsString(ImmutableMap.of(
                    "control", "performanceLog",
                    "message", message
            ));
            connection.sendMessage(serialized);
        } catch (IOException e) {
            BrowserBot.logger.error("Error sending message", e);
        }
    }

    public void shutdown() {
        // bring down the server, ignoring any failure
        try {
            server.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Null means no ready message since the last reset.
     */
    public Boolean getIsBotReady() {
        synchronized(threadSyncObj) {
            return isBotReady;
        }
    }

    public boolean getIsBotConnected() {
        synchronized(threadSyncObj) {
            return isBotConnected;
        }
    }

    public boolean isRecordingStopTriggered() {
        synchronized(threadSyncObj) {
            return isRecordingStopTriggered;
        }
    }

    public void resetSession() {
        synchronized(threadSyncObj) {
            // Until the next ready message, every session-bound message is rejected and
            // post-processing returns null.
            botSessionId = null;            
        }
    }

    public void setTriggerStop(Function<WebDriverHelper.TriggerStopMsg, Void> triggerStop) {
        this.triggerStop = triggerStop;
    }

    /**
     * Gets id of current page. Can be 0 if no pages were added
     * @return The page id
     */
    public int getCurrentPageId() {
        return currentPageId;
    }

    private static ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Serializes with LogView active, so the LogView members are included.
     */
    private static ObjectWriter logWriter = jsonMapper.writerWithView(LogView.class);
    // The form sent to the extension leaves out the masked getters, the LogView ones, so that it
    // carries the real credentials.
    private static ObjectMapper sendMapper = new ObjectMapper().setAnnotationIntrospector(
            new JacksonAnnotationIntrospector() {
                @Override
                public boolean hasIgnoreMarker(AnnotatedMember member) {
                    // Any member carrying @JsonView is dropped, whatever view it names.
                    return member.hasAnnotation(JsonView.class) || super.hasIgnoreMarker(member);
                }
            });

    private JsonNode processRequest( String data ) throws IOException {
        // Malformed JSON surfaces as IOException, which onMessage logs as a HAR parse error.
        return jsonMapper.readValue(data, JsonNode.class);
    }

    /**
     * Extracts the domain name from each request on the har
     * and appends the entries to the existing HarData, if any
     * @param dataObj the collected HAR
     * @return the processed HAR, or null if it doesn't belong to the current session
     */
    private JsonNode postProcessHarFile( JsonNode dataObj ) {
        // The HAR's _sessionId must equal the current session id. For example, a HAR tagged 12
        // while the bot announced 13 gives null, as does any HAR while no session is set.
        if (botSessionId != null && dataObj.path("_sessionId").longValue() == botSessionId) {
            if (dataObj.path("log").isMissingNode()) {
                BrowserBot.logger.error("Bad HAR file, no log node at root level!");
                return null;
            }
            ObjectNode logObj = (ObjectNode)dataObj.path("log");
            ArrayNode entriesObj = (ArrayNode)logObj.path("entries");
            // Entries are ordered by start time before they are stripped or copied.
            entriesObj = Utils.sortHarEntriesByStartedDateTime(entriesObj);
            logObj.set("entries", entriesObj);
            // Stays null for the first HAR after a reset. After that it points into harData, so
            // harData gathers entries across finalizations while its pages stay as first received.
            ArrayNode existingEntries = null;
            if (harData != null) {
                ObjectNode harDataLogObj = (ObjectNode)harData.path("log");
                existingEntries = (ArrayNode)harDataLogObj.path("entries");
                BrowserBot.logger.debug("Found existing HAR file, " + existingEntries.size() + " entries");
            }
            ArrayNode pageObj = (ArrayNode)logObj.path("pages");
            int pages = pageObj.size();
            // Counts entries that have a request, from 1; used only to log the first one.
            int pageIndex = 1;

            for (JsonNode entryObj : entriesObj) {
                JsonNode response = entryObj.path("response");
                JsonNode httpRequestObj = entryObj.path("request");
                JsonNode content = response.path("content");

                // drop the response body
                if (!content.isMissingNode())
                    ((ObjectNode)content).remove("text");

                // add our own field that identifies the domain
                if (!httpRequestObj.isMissingNode()) {
                    String url = httpRequestObj.path("url").textValue();
                    ((ObjectNode)httpRequestObj).remove("postData");

                    if (url.startsWith("chrome") || url.startsWith("file") || url.startsWith("data")) {
                        // don't need the rest, just an initial navigation or a data: URI
                    } else {
                        URL objUrl;
                        try {
                            objUrl = new URL(url);
                            ((ObjectNode)httpRequestObj).put("_domain", objUrl.getHost());
                            domains.add(objUrl.getHost());
                            if (pageIndex == 1)
                                BrowserBot.logger.info("Got valid HAR file for " + url);
                        } catch (MalformedURLException e) {
                            BrowserBot.logger.warn("Could not parse URL: " + url);
                        }
                    }

                    // Entries without a request are neither stripped of postData nor appended.
                    if (existingEntries != null) {
                        existingEntries.add(entryObj);
                    }

                    pageIndex++;
                }
            }

            // Becomes the page count of this HAR, e.g. 3 pages gives 3, not an id read from the
            // data.
            currentPageId = pages;

            return dataObj;
        } else {
            BrowserBot.logger.error("Bad HAR file, unexpected botSessionId: " + dataObj.path("_sessionId").longValue() + 
                " expected: " + botSessionId);
            return null;
        }
    }

    /* reset all the metadata for the HAR capture */

    public void resetHarData() {
        // Clears the collector so newSessionCollector can be called again. botSessionId and the
        // connection fields are left as they are.
        synchronized( threadSyncObj ) {
            isBotReady = null;
            harData = null;
            domains.clear();
            currentPageId = 0;

            isRecordingStopTriggered = false;
            sessionCollector = null;
        }
    }

    /**
     * mark the next request as a plain URL request and reset the HAR data
     */
    public void setUrlRequest() {
        this.transaction = false;
        resetHarData();
    }

    /**
     * mark the next request as a transaction and reset the HAR data
     */

    public void setTxRequest() {
        this.transaction = true;
        resetHarData();
    }

    private void addTimingData(ObjectNode timingObj, long offset, long duration, String pageId) {
        // A negative offset or duration, or an empty pageId, is left out. A page id loses its
        // first five characters and the rest is parsed as an int, e.g. "page_7" gives 7; any other
        // shape throws NumberFormatException.
        if( offset >= 0 )
            timingObj.put("offset", offset);
        if( duration >= 0 )
            timingObj.put("duration", duration);
        if( !pageId.equals("") )
            timingObj.put("page_id", Integer.parseInt(pageId.substring(5)));
    }

    /**
     * Creates a HAR with only #log#pages#startedDateTime and #log#entries to record timing data for actions
     * which don't generate HTTP requests.
     * @param steps vector of ScriptSteps
     * @return the harData
     */
    public JsonNode createEmptyHarWithTimings(Vector<ScriptStep> steps) {
        // With no pages, each step that started gets a timing entry holding only its duration.
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        ObjectNode log = JsonNodeFactory.instance.objectNode();
        ArrayNode pages = JsonNodeFactory.instance.arrayNode();
        ArrayNode entries = JsonNodeFactory.instance.arrayNode();

        root.put("log", log);
        log.put("pages", pages);
        log.put("entries", entries);

        calculateStepTimings(steps, root);

        return root;
    }

    private void calculateStepTimings(Vector<ScriptStep> steps, JsonNode harData) {
        ArrayNode pagesArr = (ArrayNode)harData.path("log").path("pages");
        // putArray replaces any earlier timing array, so repeated calls recompute rather than
        // append.
        ArrayNode timingArr = ((ObjectNode)harData.path("log")).putArray("timing");

        for (int i = 0; i < steps.size(); i++) {
            ScriptStep step = steps.get(i);
            // Steps with startTime 0 are skipped. A step with no end time keeps duration -1, which
            // addTimingData omits.
            if (step.startTime == 0) continue;
            long duration = -1;
            if (step.endTime > 0) {
                duration = step.endTime - step.startTime;
            }
            
            /* Find a page, the last page that started before the current action. */
            for (int j = pagesArr.size() - 1; j >= 0; j--) {
                ObjectNode page = (ObjectNode)pagesArr.get(j);

                String refDateStr = page.path("startedDateTime").textValue();
                try {
                    Calendar refTime = DatatypeConverter.parseDateTime(refDateStr);
                    long refDate = refTime.getTimeInMillis();

                    // E.g. with pages starting at 1000 and 5000 ms, a step from 6200 to 7000
                    // matches the second page, giving offset 1200 and duration 800. A step from
                    // 3000 to 4000 matches the first, giving offset 2000.
                    long offset = step.startTime - refDate;

                    // j == 0 falls back to the first page when the step began before every page,
                    // clamping its offset to 0.
                    if (offset >= 0 || j == 0) {
                        // this is the page (or also we are not sure that we found a page)
                        offset = offset >= 0 ? offset : 0;
                        // E.g. a page starting at 1000 and a first step from 1500 to 1800 gives
                        // duration 800, not 300.
                        if (step.endTime > 0) {
                            if (i == 0) {
                                // the first step uses the start of the page as the start of the measurement
                                duration = step.endTime - refDate;
                            } else {
                                // other steps just uses the startTime
                                duration = step.endTime - step.startTime;
                            }
                        }
                        addTimingData(timingArr.addObject(), offset, duration, page.get("id").textValue());
                        break;
                    }
                } catch (IllegalArgumentException e) {
                    // That page is skipped and the search moves to the previous one. If it was the
                    // first page, the step gets no timing entry.
                    BrowserBot.logger.error("Couldn't parse date " + refDateStr);
                }
            }

            if (pagesArr.size() == 0) {
                addTimingData(timingArr.addObject(), -1, duration, "");
            }
        }
    }

    public JsonNode getHarData(Vector<ScriptStep> steps) {
        // Timing is written into the stored HAR in place. The result is null if no HAR was stored
        // since the last reset.
        if( steps != null && harData != null ) {
            calculateStepTimings(steps, harData);
        }
        return harData;
    }

    public HashSet<String> getDomains() {
        // Returns the live set, which resetHarData clears.
        return domains;
    }

    /**
     * Jetty creates one per connection. Each callback forwards to HarProcessor.getInstance(), the
     * last processor built.
     */
    public static class EventSocket implements WebSocket, WebSocket.OnTextMessage {

        private WebSocket.Connection _connection;

        public void onOpen( WebSocket.Connection connection ) {
            _connection = connection;
            connection.setMaxTextMessageSize(MAX_MESSAGE_SIZE);
            // The maximum idle time keeps a quiet extension connection from being closed for
            // inactivity.
            connection.setMaxIdleTime(Integer.MAX_VALUE);
            HarProcessor.getInstance().onOpen(this);
        }

        public void onClose(int statusCode, String message) {
            HarProcessor.getInstance().onClose(this);
        }

        public void onMessage(String message) {
            HarProcessor.getInstance().onMessage(message);
        }

        public void sendMessage(String message) throws IOException {
            // _connection is set in onOpen, so sending before the socket opens fails.
            _connection.sendMessage(message);
        }
    }
}
