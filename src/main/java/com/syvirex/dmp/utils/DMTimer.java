/*
 * Measures elapsed wall-clock time in seconds against a duration, also in seconds.
 */
package com.syvirex.dmp.utils;

public class DMTimer {
    double startTime;
    double duration;
    /**
     * Does not start the timer; until start runs, startTime is 0, so elapsed time counts from the
     * epoch.
     */
    public DMTimer(double duration) {
        this.duration = duration;
    }

    public static DMTimer createWithDuration(double duration) {
        DMTimer timer = new DMTimer(duration);
        timer.start();
        return timer;
    }

    public void start() {
        startTime = System.currentTimeMillis()/1000.;
    }

    public boolean isExpired() {
        // At exactly duration seconds the timer is not yet expired.
        return timeSinceStart() > duration;
    }

    public double timeSinceStart() {
        double currentTime = System.currentTimeMillis() / 1000.;
        return currentTime - startTime;
    }
}
