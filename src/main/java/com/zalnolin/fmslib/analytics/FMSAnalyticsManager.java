/*
 * Fans analytics entries out to consumers held by a lazily created singleton. Every addEntry
 * overload turns its input into a details map, or null, and ends in the map overload, which calls
 * each registered consumer in registration order.
 */
package com.zalnolin.fmslib.analytics;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands analytics entries (a name and optional string details) to the registered consumers.
 */
public final class FMSAnalyticsManager {
    private static FMSAnalyticsManager instance;

    /**
     * CopyOnWriteArrayList lets a consumer register while entries are being dispatched; the loop
     * goes on over the list as it was when it began.
     */
    private final List<FMSAnalyticsConsumer> consumers = new CopyOnWriteArrayList<>();

    public static synchronized FMSAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new FMSAnalyticsManager();
        }
        return instance;
    }

    public void register(FMSAnalyticsConsumer consumer) {
        consumers.add(consumer);
    }

    public static void addEntry(String entryName) {
        // The cast picks the map overload; a bare null would fit both the JSONObject and the map
        // overloads and would not compile.
        addEntry(entryName, (Map<String, String>) null);
    }

    public static void addEntry(String entryName, String key, String value) {
        Map<String, String> details = null;
        if (key != null && value != null) {
            details = new LinkedHashMap<>();
            details.put(key, value);
        }
        addEntry(entryName, details);
    }

    public static void addEntry(String entryName, JSONObject json) {
        Map<String, String> details = null;
        if (json != null) {
            details = new LinkedHashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt and String.valueOf turn any value into text, so the number 5 becomes "5" and
                // a nested object becomes its JSON text.
                details.put(key, String.valueOf(json.opt(key)));
            }
        }
        addEntry(entryName, details);
    }

    public static void addEntry(String entryName, Map<String, String> details) {
        for (FMSAnalyticsConsumer consumer : getInstance().consumers) {
            consumer.add(entryName, details);
        }
    }
}
