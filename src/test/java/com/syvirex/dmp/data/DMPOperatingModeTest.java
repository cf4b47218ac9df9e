/*
 * Checks that mapping an ordinal to an operating mode gives UNKNOWN outside the known range, that
 * modeToString gives lowercase names, and that app resources resolve under Robolectric.
 */
package com.syvirex.dmp.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DMPOperatingModeTest {

    @Test
    public void ordinalsOutsideTheKnownModesAreUnknown() {
        // Ordinal 2 is PARTIAL, while 4 and -1 fall outside the known modes.
        assertEquals(DMPOperatingMode.PARTIAL, DMPOperatingMode.operatingModeWithOrdinal(2));
        assertEquals(DMPOperatingMode.UNKNOWN, DMPOperatingMode.operatingModeWithOrdinal(4));
        assertEquals(DMPOperatingMode.UNKNOWN, DMPOperatingMode.operatingModeWithOrdinal(-1));
        assertEquals("complete", DMPOperatingMode.modeToString(DMPOperatingMode.COMPLETE));
        // An unknown mode number gives the text unknown.
        assertEquals("unknown", DMPOperatingMode.modeToString(7));
        // Reads the app name string to show that the app's resources are loaded in this test
        // environment.
        assertEquals("DynaMed", RuntimeEnvironment.getApplication().getString(com.syvirex.dmp.R.string.app_name));
    }
}
