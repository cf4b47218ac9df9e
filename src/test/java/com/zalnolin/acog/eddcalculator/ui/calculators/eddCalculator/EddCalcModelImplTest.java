/*
 * Checks EddCalcModelImpl, which gives a due date from the last period and an ultrasound with its
 * measured age in days, and which rejects dates after the current one.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.eddCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EddCalcModelImplTest {

    @Test
    public void ultrasoundRedatesOnlyBeyondTheLimitForItsGestationalAge() {
        // LMP January 1, ultrasound February 26 (8 weeks 0 days by LMP: limit 5 days)
        assertEquals(UIUtility.newDate(2026, 9, 8).getTimeInMillis(),
                EddCalcModelImpl.calculateEdd(UIUtility.newDate(2026, 0, 1), UIUtility.newDate(2026, 1, 26), 52).getTimeInMillis());
        // A measured 49 days against 56 by LMP is 7 days off, past the 5-day limit, so the date
        // moves to February 26 plus 231 days, which is October 15; 52 days is 4 off and keeps
        // October 8.
        assertEquals(UIUtility.newDate(2026, 9, 15).getTimeInMillis(),
                EddCalcModelImpl.calculateEdd(UIUtility.newDate(2026, 0, 1), UIUtility.newDate(2026, 1, 26), 49).getTimeInMillis());
    }

    @Test
    public void futureDatesAreInvalid() {
        assertFalse(EddCalcModelImpl.isValid(UIUtility.newDate(2026, 0, 1), UIUtility.newDate(2026, 2, 2), UIUtility.newDate(2026, 2, 1)));
    }
}
