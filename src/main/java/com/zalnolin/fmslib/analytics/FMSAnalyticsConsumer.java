package com.zalnolin.fmslib.analytics;

import java.util.Map;

/**
 * Receives every analytics entry registered with the FMSAnalyticsManager.
 */
public interface FMSAnalyticsConsumer {
    /**
     * details is null when the entry has none; every consumer receives the same map.
     */
    void add(String entryName, Map<String, String> details);
}
