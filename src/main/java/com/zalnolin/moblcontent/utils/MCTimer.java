/*
 * Measures elapsed wall-clock seconds from a startTime that the caller sets. With startTime 100.0
 * and a clock of 102500 ms, timeSinceStart returns 2.5.
 */
package com.zalnolin.moblcontent.utils;

public final class MCTimer
{
    public final double duration;
    public double startTime;

    public MCTimer(double duration)
    {
        this.duration = duration;
    }

    public final double timeSinceStart()
    {
        return ((double) System.currentTimeMillis()) / 1000.0d - this.startTime;
    }
}
