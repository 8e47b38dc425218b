/*
 * Process-wide singleton holding a mutable map for APK download state; it lives only in memory, so
 * its contents end with the process.
 */
package com.zhiyi.cxm.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Data kept for the running session only.
 */
public class SessionData {

    private static final SessionData instance = new SessionData();

    private final Map<String, Object> downloadAPKData = new HashMap<>();

    private SessionData() {
    }

    public static SessionData getInstance() {
        return instance;
    }

    /**
     * Callers get this map itself and change it in place.
     */
    public Map<String, Object> getDownloadAPKData() {
        return downloadAPKData;
    }
}
