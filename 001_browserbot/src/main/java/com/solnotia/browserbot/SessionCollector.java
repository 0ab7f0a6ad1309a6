package com.solnotia.browserbot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

/**
 * Session data (har + screenshots) collector. 
 */ 
public class SessionCollector {
    ObjectNode har;            // The HAR data

    /**
     * Screenshots for visualizing the session.
     * Screenshots are stored as an array of data URIs (e.g. "data:image/jpeg;base64,...").
     */
    ArrayNode screenshots;
    
    ArrayNode harPages;        // Holds HAR page objects
    ArrayNode harEntries;
    Long sessionId;            // The session ID
    final boolean isPageLoad;
    boolean collected = false;

    /**
     * Builds the HAR skeleton. Screenshots sit under top-level "_screenshots", which
     * HarProcessorHelper strips before writing.
     */
    public SessionCollector(boolean isPageLoad) {
        this.isPageLoad = isPageLoad;

        har = new ObjectMapper().createObjectNode();
        screenshots = har.putArray("_screenshots");
        ObjectNode harLog = har.putObject("log");
        harEntries = harLog.putArray("entries");
        harPages = harLog.putArray("pages");
        harLog.put("version", "1.2");
        ObjectNode harLogCreator = harLog.putObject("creator");
        harLogCreator.put("name", "SolnoTia Troubleshooter");
        harLogCreator.put("version", "0.0.0.0");
    }
    
    /**
     * After collectHar, page and entry changes throw; screenshots may still be added.
     */
    public synchronized void addPage(ObjectNode msg) {
        if (collected)
            throw new RuntimeException("HAR already collected");
        harPages.add(msg.path("page"));
    }

    public synchronized void updatePage(ObjectNode msg) {
        if (collected)
            throw new RuntimeException("HAR already collected");
        for (Iterator<JsonNode> it = harPages.iterator(); it.hasNext();) {
            JsonNode page = it.next();
            // pageId is removed before merging so it is not copied into the page. Each update
            // message must carry a textual pageId.
            if (msg.path("pageId").textValue().equals(page.path("id").textValue())) {
                msg.remove("pageId");
                ((ObjectNode)page).putAll(msg);
                break;
            }
        }
    }    
    
    /**
     * Add an entry to this session.
     * @param msg  HAR entry object
     */
    public synchronized void addEntry(ObjectNode msg) {
        if (collected)
            throw new RuntimeException("HAR already collected");
        harEntries.add(msg);
    }
    
    /**
     * Add a screenshot to this session.
     * @param screenshot  data URI (e.g. "data:image/jpeg;base64,...")
     */
    public synchronized void addScreenshot(JsonNode screenshot) {
        screenshots.add(screenshot);
    }
    
    /**
     * Finalize this session and return the HAR.
     */
    public synchronized ObjectNode collectHar() {
        // Post-process the session, then return the HAR
        String title = "(no title)";
        // Pages without a title get the first entry's URL, or "(no title)" when there are no
        // entries.
        if (harEntries.size() > 0) {
            JsonNode request = harEntries.get(0).path("request");
            title = request.path("url").textValue();
        }
        
        for (Iterator<JsonNode> it = harPages.iterator(); it.hasNext();) {
            JsonNode page = it.next();
            if (page.path("title").isMissingNode()) {
                ((ObjectNode)page).put("title", title);
            }
        }
        
        // Page-load sessions collapse into a single page.
        if (isPageLoad) {
            mergePages();
        }

        // Set only after post-processing, so later changes are rejected.
        collected = true;
        return har;
    }

    public synchronized void setSessionId(Long sessionId) {
        // The session id can be set only once.
        if (this.sessionId != null)
            throw new IllegalStateException("Session ID already set");
        this.sessionId = sessionId;
        har.put("_sessionId", sessionId);
    }

    public synchronized void setSessionTimedOut(boolean val) {
        har.put("_hasRecordingTimedOut", val);
    }
    
    private void mergePages() {
        // Example: onLoad values 500, 300 and -1 give 800, because negatives count as 0. Error and
        // title end up as the last page's; the error is cleared if the last page has none. All
        // entries are repointed to the first page's id.
        if (harPages.size() >1) {
            // Get the first page
            JsonNode firstPage = harPages.get(0);
            long onLoad = firstPage.path("pageTimings").path("onLoad").asLong(0);
            long onContentLoad = firstPage.path("pageTimings").path("onContentLoad").asLong(0);
            long cumulativeOnLoad = Math.max(onLoad, 0);
            long cumulativeOnContentLoad = Math.max(onContentLoad, 0);
            
            for (int i=1; i<harPages.size(); ++i) {
                JsonNode otherPage = harPages.get(i);
                long otherOnLoad = otherPage.path("pageTimings").path("onLoad").asLong(0);
                long otherOnContentLoad = otherPage.path("pageTimings").path("onContentLoad").asLong(0);
                cumulativeOnLoad += otherOnLoad > 0 ? otherOnLoad : 0;
                cumulativeOnContentLoad += otherOnContentLoad > 0 ? otherOnContentLoad : 0;
                
                // HACK: Copy over errors from the last page into the first page
                if (!otherPage.path("_error").isMissingNode()) {
                    ((ObjectNode)firstPage).put("_error", otherPage.path("_error"));
                } else {
                    ((ObjectNode)firstPage).remove("_error");
                }
                
                // HACK: Copy over any title from the last page into the first page
                if (!otherPage.path("title").isMissingNode()) {
                    ((ObjectNode)firstPage).put("title", otherPage.path("title").textValue());
                }
            }
            
            // Set the page timing values
            ((ObjectNode)firstPage.path("pageTimings")).put("onLoad", cumulativeOnLoad);
            ((ObjectNode)firstPage.path("pageTimings")).put("onContentLoad", cumulativeOnContentLoad);
            
            // Change all the entries to point to this new page id
            for (Iterator<JsonNode> it = harEntries.iterator(); it.hasNext();) {
                JsonNode entry = it.next();
                ((ObjectNode)entry).put("pageref", firstPage.get("id").textValue());
            }
            
            // Replace the pages array with this single page
            ((ObjectNode)har.get("log")).putArray("pages").add(firstPage);
        }
    }

}
