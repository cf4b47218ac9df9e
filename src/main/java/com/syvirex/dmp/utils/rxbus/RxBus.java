/*
 * Holds one shared bus that forwards each sent object to whoever is subscribed at that moment,
 * with nothing replayed later.
 */
package com.syvirex.dmp.utils.rxbus;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Event bus of the download managers (events in {@link UpdateEvents}).
 */
public final class RxBus {
    private static RxBus instance;

    /**
     * The serialized wrapper keeps sends from several threads from reaching subscribers at the
     * same time.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    /**
     * Synchronized so that racing first callers still create only one instance.
     */
    public static synchronized RxBus getInstance() {
        if (instance == null) {
            instance = new RxBus();
        }
        return instance;
    }

    private RxBus() {
    }

    public void send(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> toObservable() {
        return bus;
    }
}
