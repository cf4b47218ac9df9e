/*
 * Carries one progress snapshot for an update download or migration step: a byte count against a
 * total, optionally placed within a numbered part of a multi-part process. Listeners read raw or
 * human-readable values, and getPartialProgress maps the progress of one part onto the whole run.
 */
package com.syvirex.dmp.updates.events;

import com.zalnolin.fmslib.FMSUtils;

public class DownloadProgressEvent {

    //all bytes loaded
    private final long loaded;
    //total size of all resources
    private final long total;
    //current part in whole process,
    // use for incremental where one download split by 3 parts
    private final Integer currentPart;
    private final Integer totalParts;

    public DownloadProgressEvent(long loaded, long total) {
        this.loaded = loaded;
        this.total = total;

        this.currentPart = null;
        this.totalParts = null;
    }

    public DownloadProgressEvent(long loaded, long total, Integer currentPart, Integer totalParts) {
        this.loaded = loaded;
        this.total = total;

        this.currentPart = currentPart;
        this.totalParts = totalParts;
    }

    public String getLoadedBytes() {
        return FMSUtils.humanReadableByteCount(loaded, true);
    }

    public String getTotalBytes() {
        return FMSUtils.humanReadableByteCount(total, true);
    }

    /**
     * With parts, each part owns an equal share of 0 to 100 and earlier parts count as complete;
     * currentPart is 1-based. For part 2 of 3 with 5 of 10 loaded, 1/3 * 0.5 * 100 + 1/3 * 100 * 1
     * gives 50.
     */
    public double getPartialProgress() {
        if (isItProgressWithParts()) {
            double partPercent = 1d / totalParts;
            return (partPercent * (((double) loaded / total)) * 100) + (partPercent * 100 * (currentPart - 1));
        } else {
            return getProgress();
        }
    }

    public Integer getCurrentPart() {
        return currentPart;
    }

    public long getLoaded() {
        return loaded;
    }

    /**
     * loaded * 100 is computed in long arithmetic before the double division; a total of 0 gives
     * NaN or Infinity rather than throwing.
     */
    public double getProgress() {
        return (loaded * 100) / (double) total;
    }

    public long getTotal() {
        return total;
    }

    public Integer getTotalParts() {
        return totalParts;
    }

    public boolean isItProgressWithParts() {
        return this.currentPart != null && this.totalParts != null;
    }
}
