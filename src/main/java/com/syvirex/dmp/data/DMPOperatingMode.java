/*
 * Integer operating mode constants with a normaliser and a text form for each mode.
 */
package com.syvirex.dmp.data;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DMPOperatingMode {

    public static final int UNKNOWN = 0;
    public static final int MINIMAL = 1;
    public static final int PARTIAL = 2;
    public static final int COMPLETE = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {UNKNOWN, MINIMAL, PARTIAL, COMPLETE})
    public @interface Mode {
    }

    /**
     * Values 1 to 3 pass through unchanged; anything else, including negatives, becomes UNKNOWN,
     * e.g. 7 gives 0.
     */
    public static int operatingModeWithOrdinal(@Mode int ordinal) {
        switch (ordinal) {
            case 1:
            case 2:
            case 3:
                return ordinal;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Any value outside the three known modes, UNKNOWN included, prints as "unknown".
     */
    public static String modeToString(@Mode int mode) {
        switch (mode) {
            case MINIMAL:
                return "minimal";
            case PARTIAL:
                return "partial";
            case COMPLETE:
                return "complete";
            default:
                return "unknown";
        }
    }
}
