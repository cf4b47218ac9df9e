/*
 * Exercises the indicated-deliveries calculator. With no condition chosen it shows a message and
 * stays on screen. With conditions chosen it opens a result screen with the earliest delivery
 * timing and its date, and choosing conditions again on that screen recomputes the result. The
 * conditions list is driven through the list view on screen, with positions taken from the shared
 * conditions model.
 */
package com.syvirex.dmp.ui.acog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.zalnolin.acog.eddcalculator.utils.UIUtility;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsManager;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsModel;
import com.zalnolin.acog.indicateddeliveries.fragment.IDCalculatorFragment;
import com.zalnolin.acog.indicateddeliveries.fragment.IDResultFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

@RunWith(DMPAppTestRunner.class)
public class IDCalculatorScreensTest {

    private DMPMainActivity activity;
    private View calc;

    @Before
    public void openIdCalculator() throws Exception {
        // The conditions manager is a shared instance, so checks left by an earlier test are
        // cleared before each launch.
        IDConditionsManager.getInstance().clearAllCheckedConditions();
        activity = AcogScreens.signedIn();
        activity.openFirstIDFragment();
        calc = AcogScreens.top(activity, IDCalculatorFragment.class).getView();
    }

    /**
     * The conditions list and its Done button are searched for across the whole window.
     */
    private View decor() {
        return activity.getWindow().getDecorView();
    }

    /** Opens the conditions list, checks the conditions by title and taps Done. */
    private void choose(View screen, int buttonId, String... titles) throws Exception {
        screen.findViewById(buttonId).performClick();
        DMPTestLauncher.waitUntil(() -> decor().findViewById(R.id.conditionsList) != null
                && ((ListView) decor().findViewById(R.id.conditionsList)).getChildCount() > 0, "conditions list");
        ListView list = decor().findViewById(R.id.conditionsList);
        IDConditionsModel model = IDConditionsManager.getInstance().getModel();
        for (String title : titles) {
            // Finds the title's position by walking the model's object ID tree in order; the title
            // must be present.
            int position = 0;
            while (!title.equals(model.getItem(model.getObjectIDTree().get(position)).title)) {
                position++;
            }
            // Scrolls the row into view and waits, since only rows on screen have child views to
            // click.
            list.setSelection(position);
            final int shown = position;
            DMPTestLauncher.waitUntil(() -> list.getFirstVisiblePosition() <= shown && shown <= list.getLastVisiblePosition(), title + " shown");
            // The child index is the position minus the first visible position; for example,
            // position 12 with row 9 first on screen is child 3.
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        }
        AcogScreens.click(decor(), activity.getString(R.string.fms_done));
        // Waits until the list is gone, so the chosen titles are on the screen.
        DMPTestLauncher.waitUntil(() -> decor().findViewById(R.id.conditionsList) == null, "conditions list dismissed");
    }

    @Test
    public void noConditionChosenShowsTheMessage() throws Exception {
        calc.findViewById(R.id.id_calc_button).performClick();
        assertEquals(View.VISIBLE, calc.findViewById(R.id.id_calc_error_text).getVisibility());
        assertTrue(AcogScreens.texts(calc).contains("Please choose at least one condition."));
        assertTrue(activity.getNavigationController().getTopFragment() instanceof IDCalculatorFragment);
    }

    @Test
    public void chosenConditionsGiveTheEarliestTimingOnTheResultScreen() throws Exception {
        Calendar edd = UIUtility.addDays(UIUtility.today(), 60);
        ((DatePicker) calc.findViewById(R.id.id_calc_edd_date)).updateDate(edd.get(Calendar.YEAR), edd.get(Calendar.MONTH), edd.get(Calendar.DAY_OF_MONTH));
        choose(calc, R.id.id_calc_conditions_button, "Placenta previa", "Preeclampsia with severe features");
        // The chosen titles are listed on the calculator, one a line, in this order.
        assertTrue(AcogScreens.texts(calc), AcogScreens.texts(calc).contains("Placenta previa\nPreeclampsia with severe features"));

        calc.findViewById(R.id.id_calc_button).performClick();
        View result = AcogScreens.top(activity, IDResultFragment.class).getView();
        String shown = AcogScreens.texts(result);
        // With both conditions chosen, the result shows 34 0/7 weeks together with the
        // preeclampsia condition.
        assertTrue(shown, shown.contains("34 0/7 weeks"));
        assertTrue(shown, shown.contains("Preeclampsia with severe features"));
        // 34 weeks is 238 days of gestation, and 238 - 280 = -42, so the date shown is 42 days
        // before the due date, formatted with month letters.
        String day34 = com.zalnolin.acog.indicateddeliveries.utils.UIUtility.getDateFormatterWithMonthLetters()
                .format(UIUtility.addDays(edd, 34 * 7 - 280).getTime());
        assertTrue(shown, shown.contains(day34));

        // changing the conditions on the result screen works the result out again
        choose(result, R.id.id_result_conditions_button, "Preeclampsia with severe features");
        shown = AcogScreens.texts(result);
        assertTrue(shown, shown.contains("36 0/7 - 37 6/7 weeks"));
    }
}
