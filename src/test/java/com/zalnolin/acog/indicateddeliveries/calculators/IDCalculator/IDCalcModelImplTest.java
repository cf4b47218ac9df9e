/*
 * Checks IDCalcModelImpl against the shipped id_conditions.json. calculate takes the parsed
 * conditions, the chosen condition ids and the due date, and returns an IDResultItem holding the
 * timing text and a window of dates, or null; isValid rejects an empty choice.
 */
package com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zalnolin.acog.eddcalculator.utils.UIUtility;
import com.zalnolin.acog.indicateddeliveries.calculators.IDResultItem;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IDCalcModelImplTest {

    /**
     * Reads the asset through a relative path, so the tests must run with the module folder as the
     * working directory; each call parses the file afresh.
     */
    private IDConditionsModel conditions() throws Exception {
        return new IDConditionsModel(new String(Files.readAllBytes(
                Paths.get("src/main/assets/files/id/id_conditions.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void timingOfTheEarliestChosenConditionApplies() throws Exception {
        // EDD October 8 (LMP January 1): previa 36 0/7 - 37 6/7, preeclampsia with severe features 34 0/7
        IDResultItem previa = IDCalcModelImpl.calculate(conditions(), Collections.singletonList("previa"), UIUtility.newDate(2026, 9, 8));
        assertEquals("36 0/7 - 37 6/7 weeks", previa.getTimingText());
        // 36 0/7 weeks is 252 days, 28 before the 280-day due date, so October 8 less 28 is
        // September 10; 37 6/7 is 265 days, 15 before, September 23.
        assertEquals(UIUtility.newDate(2026, 8, 10).getTimeInMillis(), previa.getFromDate().getTimeInMillis());
        assertEquals(UIUtility.newDate(2026, 8, 23).getTimeInMillis(), previa.getToDate().getTimeInMillis());

        IDResultItem both = IDCalcModelImpl.calculate(conditions(), Arrays.asList("previa", "preeclampsia_severe"), UIUtility.newDate(2026, 9, 8));
        // With both chosen the earliest timing wins: 34 0/7 is 238 days, 42 days before October 8,
        // which is August 27.
        assertEquals("34 0/7 weeks", both.getTimingText());
        assertEquals(UIUtility.newDate(2026, 7, 27).getTimeInMillis(), both.getFromDate().getTimeInMillis());
    }

    @Test
    public void noConditionChosenIsInvalid() throws Exception {
        assertFalse(IDCalcModelImpl.isValid(Collections.emptyList()));
        assertNull(IDCalcModelImpl.calculate(conditions(), Collections.singletonList("placental"), UIUtility.newDate(2026, 9, 8)));
    }
}
