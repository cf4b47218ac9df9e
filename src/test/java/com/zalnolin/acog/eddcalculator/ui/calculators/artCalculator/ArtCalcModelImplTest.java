/*
 * Checks ArtCalcModelImpl's static due-date arithmetic for an embryo transfer and its date check;
 * UIUtility.newDate takes zero-based months.
 */
package com.zalnolin.acog.eddcalculator.ui.calculators.artCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtCalcModelImplTest {

    @Test
    public void dueDateIs266DaysAfterTransferLessEmbryoAge() {
        // day-5 embryo: transfer + 261 days; day-3 embryo: transfer + 263 days
        assertEquals(UIUtility.newDate(2026, 10, 17).getTimeInMillis(),
                ArtCalcModelImpl.calculateEdd(UIUtility.newDate(2026, 2, 1), 5).getTimeInMillis());
        // Transfer March 1 (month 2) is day 60 of 2026; adding 263 days gives day 323, November
        // 19.
        assertEquals(UIUtility.newDate(2026, 10, 19).getTimeInMillis(),
                ArtCalcModelImpl.calculateEdd(UIUtility.newDate(2026, 2, 1), 3).getTimeInMillis());
    }

    @Test
    public void transferInTheFutureIsInvalid() {
        // The second date acts as the current date, so a transfer one day after it is rejected.
        assertFalse(ArtCalcModelImpl.isValid(UIUtility.newDate(2026, 2, 2), UIUtility.newDate(2026, 2, 1)));
    }
}
