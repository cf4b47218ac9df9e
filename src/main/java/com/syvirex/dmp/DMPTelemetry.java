/*
 * Records telemetry entries through FMSAnalyticsManager. The overloads turn a throwable, or a
 * single key and value, into a string map before the map overload passes it on. It also reports
 * the current network type as a label.
 */
package com.syvirex.dmp;

import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class DMPTelemetry {
    private static DMPTelemetry instance;
    private DMPTelemetry() {
    }
    public static DMPTelemetry getInstance() {
        if (instance==null)
        {
            instance = new DMPTelemetry();
        }
        return instance;
    }

    public String getReachability()
    {

        // Wi-Fi is checked first, so it wins when both connections report as connected.
        if (FMSUtils.isWiFiConnected())
        {
            return "WiFi";
        }
        if (FMSUtils.isMobileDataConnected())
        {
            return "Cellular";
        }
        return "None";
    }

    public void addTelemetryEntry(String entry)
    {
        // Unlike the key/value overloads, this one sends an empty map rather than null.
        addTelemetryEntry(entry, new LinkedHashMap<String,String>());
    }

    public void addTelemetryEntry(String entry, String key, Throwable value)
    {
       // Example: message "x" with cause message "y" gives "Message: x Cause message: y"; if
       // neither message exists, the empty string is still sent because it is not null.
       String val = "";

        if (value!=null)
        {
            if (value.getMessage()!=null)
            {
                val = "Message: " + value.getMessage();
            }
            if (value.getCause()!=null)
            {
                if (value.getCause().getMessage()!=null)
                {
                    val = val + " Cause message: " + value.getCause().getMessage();
                }
            }
        }
        addTelemetryEntry(entry,key,val);

    }


    public void addTelemetryEntry(String entry, String key, String value)
    {
        Map<String,String> dataMap = null;

        // If the key or the value is null, the entry is sent with null data instead of an empty
        // map.
        if (key!=null && value!=null) {
            dataMap = new LinkedHashMap<>();
            dataMap.put(key, value);
        }
        addTelemetryEntry(entry, dataMap);
    }

    public void addTelemetryEntry(String entry, Map<String,String> data)
    {
        FMSAnalyticsManager.addEntry(entry, data);
    }
}
