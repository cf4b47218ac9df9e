/*
 * Checks UltraCalcModelImpl, which dates a pregnancy from an ultrasound date and the gestational
 * age measured in days.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.ultraCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UltraCalcModelImplTest {

    /**
     * March 1 is day 60 of 2026; adding 210 days gives day 270, September 27 (month 8).
     */
    @Test
    public void dueDateIsWhenTheMeasuredAgeReaches40Weeks() {
        // 10 weeks 0 days on March 1: 30 weeks (210 days) to go
        assertEquals(UIUtility.newDate(2026, 8, 27).getTimeInMillis(),
                UltraCalcModelImpl.calculateEdd(UIUtility.newDate(2026, 2, 1), 70).getTimeInMillis());
    }

    @Test
    public void ultrasoundInTheFutureIsInvalid() {
        assertFalse(UltraCalcModelImpl.isValid(UIUtility.newDate(2026, 2, 2), UIUtility.newDate(2026, 2, 1)));
    }
}
