/*
 * Each test writes through one preference wrapper and reads back through a new wrapper on the same
 * SharedPreferences and key, which shows that values live in the preferences and not in the
 * wrapper.
 */
package com.syvirex.dmp.data.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DMPPreferencesTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // A private preferences file named test, shared by all four wrapper types.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    @Test
    public void booleanKeepsItsValueAcrossInstances() {
        // With nothing stored, the default given to the constructor is returned.
        assertTrue(new DMPBooleanPreference(prefs, "openTopicToIndex", true).get());
        new DMPBooleanPreference(prefs, "openTopicToIndex", true).set(false);
        assertFalse(new DMPBooleanPreference(prefs, "openTopicToIndex", true).get());
    }

    @Test
    public void intKeepsItsValueAcrossInstances() {
        // isSet reports whether the key holds a value, not what the value is.
        assertFalse(new DMPIntPreference(prefs, "FontSize").isSet());
        new DMPIntPreference(prefs, "FontSize").set(3);
        assertTrue(new DMPIntPreference(prefs, "FontSize").isSet());
        // The stored 3 wins over the default of -1.
        assertEquals(3, new DMPIntPreference(prefs, "FontSize", -1).get());
        new DMPIntPreference(prefs, "FontSize").delete();
        // After delete, the default comes back.
        assertEquals(-1, new DMPIntPreference(prefs, "FontSize", -1).get());
    }

    @Test
    public void longKeepsItsValueAcrossInstances() {
        new DMPLongPreference(prefs, "LastUpdateDate").set(1765400000000L);
        assertEquals(1765400000000L, new DMPLongPreference(prefs, "LastUpdateDate").get());
    }

    @Test
    public void stringKeepsItsValueAcrossInstances() {
        // Without a default, a missing string reads as null.
        assertNull(new DMPStringPreference(prefs, "DatabaseMode").get());
        new DMPStringPreference(prefs, "DatabaseMode").set("complete");
        // The stored value wins over the default, an empty string.
        assertEquals("complete", new DMPStringPreference(prefs, "DatabaseMode", "").get());
    }
}
