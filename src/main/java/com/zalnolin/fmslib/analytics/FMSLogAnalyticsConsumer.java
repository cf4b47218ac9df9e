/*
 * Logs each entry at info level and appends the details only when there are some, e.g. "Analytics:
 * open {screen=home}".
 */
package com.zalnolin.fmslib.analytics;

import com.zalnolin.fmslib.FMSLog;

import java.util.Map;

/**
 * Writes each analytics entry to the log.
 */
public final class FMSLogAnalyticsConsumer implements FMSAnalyticsConsumer {
    @Override
    public void add(String entryName, Map<String, String> details) {
        FMSLog.i("Analytics: " + entryName + (details == null || details.isEmpty() ? "" : " " + details));
    }
}
