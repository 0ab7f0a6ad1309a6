/*
 * Runs on its own thread and, while forwarding is enabled, reads the driver's performance log
 * entries about every 200 ms, passing each message string to HarProcessor.sendMessageStr. While
 * forwarding is disabled, the thread waits on this object's monitor until setForwardingEnabled
 * notifies it. forwardLogs can also be called from outside, and it shares the same monitor as the
 * loop, so the two never run at once.
 */
package com.solnotia.browserbot;

import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;

public class PerfLogForwarder implements Runnable {

    private static final long LOG_INTERVAL_MS = 200;
    public static Logger logger = Logger.getLogger(WebDriverHelper.class);

    /**
     * Volatile because the loop reads it without holding the monitor.
     */
    private volatile boolean isRunning = true;
    private Thread currentThread;
    private WebDriver driver;
    private HarProcessor harProcessor;
    private boolean isFlushingEnabled = true;
    private volatile boolean isForwardingEnabled = false;

    public PerfLogForwarder(WebDriver driver, HarProcessor harProcessor) {
        this.driver = driver;
        this.harProcessor = harProcessor;
    }

    @Override
    public void run() {
        // Stored so stop can interrupt this thread; stop must therefore come after run has
        // started.
        currentThread = Thread.currentThread();
        while (isRunning) {
            synchronized (this) {
                // If forwarding is on after wait returns, the loop restarts at once. Otherwise, as
                // after a spurious wake-up or an interrupt, it sleeps 200 ms before waiting again.
                if (!isForwardingEnabled) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        logger.warn("Logger thread interrupted");
                    }
                    if (isForwardingEnabled) {
                        continue;
                    }
                } else {
                    forwardLogs();
                }
            }

            // The sleep happens outside the monitor, so callers of setForwardingEnabled and
            // forwardLogs can take the lock between passes.
            try {
                Thread.sleep(LOG_INTERVAL_MS);
            } catch (InterruptedException e) {
                logger.warn("Logger thread interrupted");
            }
        }
    }

    /**
     * Clearing the flag and interrupting ends any wait or sleep; the loop exits the next time it
     * checks isRunning.
     */
    public void stop() {
        isRunning = false;
        currentThread.interrupt();
    }

    public synchronized void setFlushingEnabled(boolean isEnabled) {
        isFlushingEnabled = isEnabled;
    }

    /**
     * notify wakes the loop if it is waiting, and is called while holding the monitor as
     * wait/notify requires.
     */
    public synchronized void setForwardingEnabled(boolean isEnabled) {
        isForwardingEnabled = isEnabled;
        notify();
    }

    // Issues a cheap driver command so pending performance logs get delivered
    private void flushLogs() {
        try {
            ((ChromeDriver) driver).getLocalStorage().size();
        } catch (RuntimeException e) {}
    }

    public void forwardLogs() {
        forwardLogs(false);
    }

    /**
     * disableWaiting forces a flush even when flushing is turned off. The entries are then sent
     * one at a time, in the order returned.
     */
    public synchronized void forwardLogs(boolean disableWaiting) {
        if (isFlushingEnabled || disableWaiting) {
            flushLogs();
        }

        List<LogEntry> perfLogs = driver.manage().logs().get(LogType.PERFORMANCE).getAll();

        if (!perfLogs.isEmpty()) {
            logger.trace("Sending performance logs");
            for (LogEntry entry : perfLogs) {
                harProcessor.sendMessageStr(entry.getMessage());
            }
        }
    }

}
