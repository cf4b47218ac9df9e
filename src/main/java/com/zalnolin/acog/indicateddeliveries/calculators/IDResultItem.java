package com.zalnolin.acog.indicateddeliveries.calculators;

import java.util.Calendar;
import java.util.List;

/**
 * Suggested delivery timing for the chosen conditions.
 */
public class IDResultItem {

    private final List<String> conditionTitles;
    private final String timingConditionTitle;
    private final int fromDays;
    private final int toDays;
    private final Calendar edd;
    private final Calendar fromDate;
    private final Calendar toDate;

    /**
     * Keeps the list and calendars it is given, not copies, so later changes to them by the caller
     * show here.
     */
    public IDResultItem(List<String> conditionTitles, String timingConditionTitle, int fromDays, int toDays,
                        Calendar edd, Calendar fromDate, Calendar toDate) {
        this.conditionTitles = conditionTitles;
        this.timingConditionTitle = timingConditionTitle;
        this.fromDays = fromDays;
        this.toDays = toDays;
        this.edd = edd;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public List<String> getConditionTitles() {
        return conditionTitles;
    }

    /** The condition whose timing is the earliest, which sets the result. */
    public String getTimingConditionTitle() {
        return timingConditionTitle;
    }

    /** Earliest suggested gestational age, in days. */
    public int getFromDays() {
        return fromDays;
    }

    /** Latest suggested gestational age, in days. */
    public int getToDays() {
        return toDays;
    }

    public Calendar getEdd() {
        return edd;
    }

    public Calendar getFromDate() {
        return fromDate;
    }

    public Calendar getToDate() {
        return toDate;
    }

    /** Timing as "36 0/7 - 37 6/7 weeks", or a single age. */
    public String getTimingText() {
        // Whole weeks and leftover days: 258 days gives "36 6/7". For 252 to 265 the text is "36
        // 0/7 - 37 6/7 weeks".
        String from = (fromDays / 7) + " " + (fromDays % 7) + "/7";
        // An equal range is shown as one age, for example "37 0/7 weeks".
        if (fromDays == toDays) {
            return from + " weeks";
        }
        return from + " - " + (toDays / 7) + " " + (toDays % 7) + "/7 weeks";
    }
}
