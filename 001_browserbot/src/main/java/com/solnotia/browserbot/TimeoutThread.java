/*
 * Sleeps for the given number of milliseconds, then saves a timeout exception under its own thread
 * name in ThreadReturn and kills the browser. An interrupt during the sleep cancels both steps.
 */
package com.solnotia.browserbot;

public class TimeoutThread extends Thread {
    private final int timeout;
    private BrowserBot browserBot;

    public TimeoutThread(int timeout, BrowserBot browserBot) {
        super();
        this.timeout = timeout;
        this.browserBot = browserBot;
    }
    
    public void run() {
        try {
            Thread.sleep(timeout);
            BrowserBot.logger.info("Timeout thread interrupting after " + timeout + " milliseconds");
            ThreadReturn.save(new Exception("Timeout thread called"));
            BrowserBot.logger.info("Killing browser");
            browserBot.driverHelper.killBrowser();
        } catch (InterruptedException e) {
            BrowserBot.logger.debug("Timeout interrupted");
        }
    }
}
