/*
 * Keeps the last Throwable saved by each thread, keyed by thread name, for other threads to look
 * up. A later save under the same name replaces it.
 */
package com.solnotia.browserbot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThreadReturn {
	private static Map<String, Throwable> throwableMap = Collections.synchronizedMap(new HashMap<String, Throwable>());
	
	public static void save(Throwable t) {
		throwableMap.put(Thread.currentThread().getName(), t);
	}

	public static Throwable get(String threadName) {
		return throwableMap.get(threadName);
	}
}
