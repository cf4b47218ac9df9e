/*
 * Works out indicated-delivery timing from the conditions checked in the shared
 * IDConditionsManager singleton and an EDD, taken from a picker or derived from today's
 * gestational age. Only items flagged document take part; among them, the item with the smallest
 * fromDays wins, with ties broken by the smaller toDays. Day 0 is the EDD minus 280 days, and the
 * window dates are that day plus fromDays and plus toDays. calculate returns null when no checked
 * id maps to a flagged item.
 */
package com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator;

import android.content.Context;

import com.zalnolin.acog.eddcalculator.utils.UIUtility;
import com.zalnolin.acog.indicateddeliveries.calculators.IDResultItem;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsManager;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Delivery timing for the chosen conditions: with several conditions the earliest suggested timing
 * applies; the dates follow from the EDD, entered or worked out from today's gestational age.
 */
public class IDCalcModelImpl {

    /** The EDD is entered. */
    public static final int MODE_EDD = 0;
    /** Today's gestational age is entered. */
    public static final int MODE_GESTATIONAL_AGE = 1;

    private final IDCalcViewHolder viewHolder;
    private final Context context;

    public IDCalcModelImpl(IDCalcViewHolder viewHolder, Context context) {
        this.viewHolder = viewHolder;
        this.context = context;
    }

    /** At least one condition must be chosen. */
    public static boolean isValid(List<String> conditionIds) {
        // Null and an empty list both fail; ids that match no item still pass here, though
        // calculate may then return null.
        return conditionIds != null && !conditionIds.isEmpty();
    }

    public static Calendar eddFromGestationalAge(Calendar today, int gestationalAgeDays) {
        // Example: 30 weeks (210 days) today puts the EDD 70 days ahead.
        return UIUtility.addDays(today, UIUtility.PREGNANCY_DAYS - gestationalAgeDays);
    }

    public static IDResultItem calculate(IDConditionsModel model, List<String> conditionIds, Calendar edd) {
        List<String> titles = new ArrayList<>();
        IDConditionsModel.Item earliest = null;
        for (String id : conditionIds) {
            IDConditionsModel.Item item = model.getItem(id);
            // A skipped id adds neither a title nor a candidate, so the result lists only the
            // conditions that count.
            if (item == null || !item.document) {
                continue;
            }
            titles.add(item.title);
            // Example: windows of 259 to 273 and 259 to 266 days tie on start, so the 259 to 266
            // item is kept.
            if (earliest == null || item.fromDays < earliest.fromDays
                    || (item.fromDays == earliest.fromDays && item.toDays < earliest.toDays)) {
                earliest = item;
            }
        }
        if (earliest == null) {
            return null;
        }
        // Day 0 of pregnancy; fromDays and toDays count from here, so 259 days lands 21 days
        // before the EDD.
        Calendar lmp = UIUtility.addDays(edd, -UIUtility.PREGNANCY_DAYS);
        return new IDResultItem(titles, earliest.title, earliest.fromDays, earliest.toDays, edd,
                UIUtility.addDays(lmp, earliest.fromDays), UIUtility.addDays(lmp, earliest.toDays));
    }

    public boolean isInputValid() {
        return isValid(IDConditionsManager.getInstance().getCheckedConditions());
    }

    public Calendar getEdd(int mode) {
        if (mode == MODE_GESTATIONAL_AGE) {
            return eddFromGestationalAge(UIUtility.today(), viewHolder.getGestationalAge());
        }
        return UIUtility.getDate(viewHolder.eddDatePicker);
    }

    public IDResultItem calculate(int mode) {
        IDConditionsManager manager = IDConditionsManager.getInstance();
        return calculate(manager.getModel(), manager.getCheckedConditions(), getEdd(mode));
    }

    /** The chosen conditions, one a line. */
    public String getConditionsSummary() {
        IDConditionsManager manager = IDConditionsManager.getInstance();
        StringBuilder summary = new StringBuilder();
        // Unlike calculate, this lists every found item, flagged or not; when none is found, the
        // placeholder text is returned.
        for (String id : manager.getCheckedConditions()) {
            IDConditionsModel.Item item = manager.getModel().getItem(id);
            if (item != null) {
                if (summary.length() > 0) {
                    summary.append('\n');
                }
                summary.append(item.title);
            }
        }
        return summary.length() > 0 ? summary.toString() : "No condition chosen";
    }
}
