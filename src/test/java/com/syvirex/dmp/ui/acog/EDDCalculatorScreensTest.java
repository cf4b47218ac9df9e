/*
 * Drives each EDD calculator screen: open the EDD home, tap a calculator's row, set its date
 * pickers and wheels, tap calculate, and read back every visible text. Expected dates are built
 * from today with the same UIUtility helpers, so the checks hold on any run day. The activity and
 * home view are kept in fields so that open reuses one home screen within a test. The committee
 * link test launches with installed content instead, as its topic comes from the server.
 */
package com.syvirex.dmp.ui.acog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.zalnolin.acog.eddcalculator.fragment.EDDCalculatorFragment;
import com.zalnolin.acog.eddcalculator.fragment.EDDHomeFragment;
import com.zalnolin.acog.eddcalculator.utils.UIUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class EDDCalculatorScreensTest {

    // the Committee Opinion link opens a topic of the content installed from the replacement server
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    /**
     * Set by openEddHome and used by open and by the tests' navigation.
     */
    private DMPMainActivity activity;
    private View home;

    private void openEddHome(DMPMainActivity launched) throws Exception {
        activity = launched;
        activity.openFirstEDDFragment();
        home = AcogScreens.top(activity, EDDHomeFragment.class).getView();
    }

    /** Taps the calculator's row on the EDD home screen (opened signed in: the calculators need no content) and returns the calculator's view. */
    private View open(int rowId) throws Exception {
        // The first open of a test launches signed in and opens the EDD home; later calls tap the
        // home kept from then.
        if (home == null) {
            openEddHome(AcogScreens.signedIn());
        }
        home.findViewById(rowId).performClick();
        return AcogScreens.top(activity, EDDCalculatorFragment.class).getView();
    }

    /**
     * Sets a date picker from the calendar's year, zero-based month and day, the fields
     * DatePicker.updateDate takes.
     */
    private static void date(View calc, int pickerId, Calendar date) {
        ((DatePicker) calc.findViewById(pickerId)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Selects a wheel item by index; in these tests, the index equals the weeks or days shown on
     * the wheel.
     */
    private static void wheel(View calc, int wheelId, int item) {
        ((WheelView) calc.findViewById(wheelId)).setCurrentItem(item);
    }

    private String calculate(View calc) throws Exception {
        calc.findViewById(R.id.edd_calc_button).performClick();
        // The always-true wait only lets pending UI work run before the texts are read.
        DMPTestLauncher.waitUntil(() -> true, "idle");
        return AcogScreens.texts(calc);
    }

    private static Calendar daysAgo(int days) {
        return UIUtility.addDays(UIUtility.today(), -days);
    }

    private static String formatted(Calendar date) {
        return UIUtility.formatDate(date);
    }

    @Test
    public void committeeOpinionLinkOpensItsTopic() throws Exception {
        openEddHome(DMPTestLauncher.launchInstalled(R.id.layoutFullInstall));
        home.findViewById(R.id.edd_calc_comitee_link).performClick();
        DMPTestLauncher.waitUntil(() -> activity.getNavigationController().getTopFragment() instanceof DMPArticleFragment,
                "the Committee Opinion's article screen");
        // The article screen is opened for topic T900700, read from its syvirexId argument.
        assertEquals("T900700", activity.getNavigationController().getTopFragment().getArguments().getString("syvirexId"));
    }

    @Test
    public void lmpGivesTheDueDate() throws Exception {
        View calc = open(R.id.edd_calc_lmp);
        // An LMP 70 days ago is 10 weeks 0 days today, and the due date, 280 days after the LMP,
        // falls 210 days from today.
        date(calc, R.id.edd_lmp_date, daysAgo(70));
        String shown = calculate(calc);
        assertTrue(shown, shown.contains("Estimated due date: " + formatted(UIUtility.addDays(UIUtility.today(), 210))));
        assertTrue(shown, shown.contains("Gestational age today: 10 weeks 0 days"));
    }

    @Test
    public void lmpInTheFutureShowsTheMessage() throws Exception {
        View calc = open(R.id.edd_calc_lmp);
        date(calc, R.id.edd_lmp_date, daysAgo(-3));
        String shown = calculate(calc);
        assertTrue(shown, shown.contains("The date cannot be in the future."));
        // When the date is refused, the result text is hidden.
        assertEquals(View.GONE, calc.findViewById(R.id.edd_result_text).getVisibility());
    }

    @Test
    public void artGivesTheDueDateFromTransferAndEmbryoAge() throws Exception {
        View calc = open(R.id.edd_calc_art);
        date(calc, R.id.edd_art_transfer_date, daysAgo(30));
        wheel(calc, R.id.edd_art_embryo_age, 2); // 5-day embryo
        String shown = calculate(calc);
        // transfer + 266 - 5 days
        assertTrue(shown, shown.contains(formatted(UIUtility.addDays(daysAgo(30), 261))));
    }

    @Test
    public void ultrasoundGivesTheDueDateFromTheMeasuredAge() throws Exception {
        View calc = open(R.id.edd_calc_ultra);
        date(calc, R.id.edd_ultra_date, daysAgo(14));
        wheel(calc, R.id.edd_ultra_weeks, 12);
        wheel(calc, R.id.edd_ultra_days, 3);
        String shown = calculate(calc);
        // 12 weeks 3 days is 87 days of gestation on the scan day, so the due date falls 280 - 87
        // = 193 days after the scan.
        assertTrue(shown, shown.contains(formatted(UIUtility.addDays(daysAgo(14), 280 - 87))));
    }

    @Test
    public void gestationalAgeOnADateAndDateAtAnAge() throws Exception {
        // With the due date 100 days away, today is day 280 - 100 = 180 of the pregnancy, which is
        // 25 weeks 5 days.
        Calendar edd = UIUtility.addDays(UIUtility.today(), 100);
        View calc = open(R.id.edd_calc_date_gest);
        date(calc, R.id.edd_gest_edd_date, edd);
        date(calc, R.id.edd_gest_target_date, UIUtility.today());
        String shown = calculate(calc);
        assertTrue(shown, shown.contains("25 weeks 5 days"));

        // a date before the pregnancy's start has no gestational age
        date(calc, R.id.edd_gest_target_date, UIUtility.addDays(edd, -300));
        // The pregnancy starts 280 days before the due date, so a date 300 days before it is 20
        // days too early.
        assertTrue(calculate(calc).contains("The date is before the start of the pregnancy."));

        // Pops the calculator back to the EDD home without animation, so open can tap the next
        // row.
        activity.getNavigationController().popFragment(false);
        AcogScreens.top(activity, EDDHomeFragment.class);
        calc = open(R.id.edd_calc_gest_date);
        date(calc, R.id.edd_gest_edd_date, edd);
        wheel(calc, R.id.edd_gest_weeks, 20);
        shown = calculate(calc);
        // 20 weeks is 140 days of gestation, which falls 280 - 140 = 140 days before the due date.
        assertTrue(shown, shown.contains("Date at 20 weeks 0 days: " + formatted(UIUtility.addDays(edd, -140))));
    }

    @Test
    public void finalEddFromLmpAndUltrasound() throws Exception {
        View calc = open(R.id.add_home_button_calc_now);
        date(calc, R.id.edd_edd_lmp_date, daysAgo(70));
        date(calc, R.id.edd_edd_ultra_date, daysAgo(0));
        wheel(calc, R.id.edd_edd_ultra_weeks, 10);
        String shown = calculate(calc);
        // The LMP and an ultrasound today both give 10 weeks 0 days, and the result reports the
        // LMP dating.
        assertTrue(shown, shown.contains("Estimated due date: " + formatted(UIUtility.addDays(UIUtility.today(), 210))));
        assertTrue(shown, shown.contains("Dated by LMP"));

        // An ultrasound date of tomorrow is refused.
        date(calc, R.id.edd_edd_ultra_date, daysAgo(-1));
        shown = calculate(calc);
        assertTrue(shown, shown.contains("cannot be in the future"));
    }
}
