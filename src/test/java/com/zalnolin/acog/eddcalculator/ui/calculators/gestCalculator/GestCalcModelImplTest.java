/*
 * Checks GestCalcModelImpl's two conversions between a due date and a gestational age in days, and
 * its check that a date does not fall before the pregnancy began.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.gestCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestCalcModelImplTest {

    /**
     * June 1 is 129 days before October 8, and 280 minus 129 is 151 days, which is 21 weeks 4
     * days.
     */
    @Test
    public void gestationalAgeOnADate() {
        // EDD October 8: on June 1 the pregnancy is 21 weeks 4 days
        assertEquals(21 * 7 + 4, GestCalcModelImpl.gestationalAgeOnDate(UIUtility.newDate(2026, 9, 8), UIUtility.newDate(2026, 5, 1)));
    }

    @Test
    public void dateAtAGestationalAge() {
        // EDD October 8: 37 weeks 0 days is three weeks earlier
        assertEquals(UIUtility.newDate(2026, 8, 17).getTimeInMillis(),
                GestCalcModelImpl.dateAtGestationalAge(UIUtility.newDate(2026, 9, 8), 37 * 7).getTimeInMillis());
    }

    @Test
    public void dateBeforeThePregnancyIsInvalid() {
        // With a due date of October 8 the start is 280 days earlier, on January 1: that day
        // passes, and December 31, 2025 fails.
        assertTrue(GestCalcModelImpl.isValid(UIUtility.newDate(2026, 9, 8), UIUtility.newDate(2026, 0, 1)));
        assertFalse(GestCalcModelImpl.isValid(UIUtility.newDate(2026, 9, 8), UIUtility.newDate(2025, 11, 31)));
    }
}
