/*
 * Checks LmpCalcModelImpl's due date from the last period and its rejection of a period date after
 * the current date.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.lmpCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LmpCalcModelImplTest {

    @Test
    public void dueDateIs280DaysAfterLmp() {
        // January 1 plus 280 days lands on October 8 (month 9), since 2026 is not a leap year.
        assertEquals(UIUtility.newDate(2026, 9, 8).getTimeInMillis(),
                LmpCalcModelImpl.calculateEdd(UIUtility.newDate(2026, 0, 1)).getTimeInMillis());
    }

    @Test
    public void lmpInTheFutureIsInvalid() {
        // A period dated on the current day itself is accepted.
        assertTrue(LmpCalcModelImpl.isValid(UIUtility.newDate(2026, 0, 1), UIUtility.newDate(2026, 0, 1)));
        assertFalse(LmpCalcModelImpl.isValid(UIUtility.newDate(2026, 0, 2), UIUtility.newDate(2026, 0, 1)));
    }
}
