package com.zalnolin.fmslib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers posted notifications, on the posting thread, to the observers registered for their name.
 */
public final class FMSNotificationCenter {
    private static FMSNotificationCenter instance;

    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    /** A registration made by addObserver; hand it to removeObserver to stop the deliveries. */
    public static final class Observer {
        public final String name;
        public final FMSNotificationHandler handler;

        Observer(String name, FMSNotificationHandler handler) {
            this.name = name;
            this.handler = handler;
        }
    }

    public static synchronized FMSNotificationCenter getInstance() {
        if (instance == null) {
            instance = new FMSNotificationCenter();
        }
        return instance;
    }

    public Observer addObserver(String name, FMSNotificationHandler handler) {
        Observer observer = new Observer(name, handler);
        observers.add(observer);
        return observer;
    }

    public void removeObserver(Object observer) {
        if (observer != null) {
            observers.remove(observer);
        }
    }

    public void postNotification(FMSNotification notification) {
        List<Observer> receivers = new ArrayList<>();
        for (Observer observer : observers) {
            if (observer.name == null || observer.name.equals(notification.getName())) {
                receivers.add(observer);
            }
        }
        for (Observer observer : receivers) {
            // An observer removed by an earlier receiver of this notification gets nothing.
            if (observers.contains(observer)) {
                observer.handler.handleNotification(notification);
            }
        }
    }
}
