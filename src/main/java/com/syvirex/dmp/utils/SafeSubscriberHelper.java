/*
 * Subscribes through a wrapper observer and returns a subscription whose unsubscribe both cancels
 * upstream and points the wrapper at a no-op observer. The wrapper's volatile field lets a swap
 * made on one thread take effect for events delivered on another.
 */
package com.syvirex.dmp.utils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

/**
 * Wraps an observer so that, once the returned subscription is unsubscribed,
 * further events are routed to an EMPTY observer instead of the original one.
 */
public class SafeSubscriberHelper {
    /**
     * The wrapper is built before subscribing so that SafeSubscription holds the same instance it
     * later switches off.
     */
    public static <T> Subscription safeSubscribe(Observable<T> observable, Observer<T> observer) {
        SafeObserver<T> safeObserver = new SafeObserver<>(observer);
        Subscription subscription = observable.subscribe(safeObserver);
        return new SafeSubscription(subscription, safeObserver);
    }

    private static class SafeSubscription implements Subscription {
        private final Subscription subscription;
        private final SafeObserver observer;

        private SafeSubscription(Subscription subscription, SafeObserver observer) {
            this.subscription = subscription;
            this.observer = observer;
        }

        /**
         * Upstream is cancelled first; any event already in flight then lands on the empty
         * observer rather than the caller's.
         */
        @Override
        public void unsubscribe() {
            subscription.unsubscribe();
            observer.unsubscribe();
        }

        /**
         * Reflects only the upstream subscription; the observer swap is not tracked.
         */
        @Override
        public boolean isUnsubscribed() {
            return subscription.isUnsubscribed();
        }
    }

    private static class SafeObserver<T> implements Observer<T> {

        /**
         * One shared instance serves every T through an unchecked cast, which works because it
         * never touches its arguments.
         */
        private static final Observer<?> EMPTY = new EmptyObserver<>();

        private volatile Observer<T> observer;

        private SafeObserver(Observer<T> observer) {
            this.observer = observer;
        }

        @Override
        public void onCompleted() {
            observer.onCompleted();
        }

        @Override
        public void onError(Throwable e) {
            observer.onError(e);
        }

        @Override
        public void onNext(T t) {
            observer.onNext(t);
        }

        @SuppressWarnings("unchecked")
        public void unsubscribe() {
            observer = (Observer<T>) EMPTY;
        }
    }

    public static class EmptyObserver<T> implements Observer<T> {

        @Override
        public void onCompleted() {
            // do nothing
        }

        @Override
        public void onError(Throwable e) {
            // do nothing
        }

        @Override
        public void onNext(T t) {
            // do nothing
        }
    }
}
