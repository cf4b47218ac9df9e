package com.zalnolin.fmslib;

import java.util.Map;

/**
 * A notification posted through the FMSNotificationCenter: a name, the object it is about and extra information.
 */
public class FMSNotification {
    private final String name;
    private final Object object;
    private final Map<String, Object> userInfo;

    public FMSNotification(String name, Object object, Map<String, Object> userInfo) {
        this.name = name;
        this.object = object;
        this.userInfo = userInfo;
    }

    public String getName() {
        return name;
    }

    public Object getObject() {
        return object;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }
}
