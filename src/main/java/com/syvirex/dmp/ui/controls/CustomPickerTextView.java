/*
 * Text view that opens a date picker when clicked, through the debounced listener, and writes the
 * picked date into itself. The dialog is built on the first click, starting at today. Later clicks
 * move it to the Calendar stored in the view's tag, or to today if there is none. Picking a date
 * formats it with the current formatter, centers the text, stores the Calendar as the tag and
 * clears compound drawables. So the tag is both the result and the next starting date.
 */
package com.syvirex.dmp.ui.controls;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Class holds custom functionality for textviews
 */

public class CustomPickerTextView extends FMSTextView {

	/**
	 * Without a locale, this formatter uses the device's default locale, so day and month names
	 * follow it.
	 */
	private static final SimpleDateFormat dateFormatterWithMonthLetters = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
	/**
	 * Both formatters are static and shared by every instance and by callers of the getters.
	 * SimpleDateFormat holds mutable state, so changing one affects all users.
	 */
	private static final SimpleDateFormat dateFormatterOnlyNumbers = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    
    private DatePickerDialog fromDatePickerDialog;
    private Context context;
    
    private SimpleDateFormat formatter = getDateFormatterOnlyNumbers(); //default in MM/dd/yyyy
    
    FMSDebouncingOnClickListener dataClickListener = new FMSDebouncingOnClickListener() {

		@Override
		public void doClick(View v) {
			// On the first click the tag is not read; the dialog starts at today.
			if(fromDatePickerDialog == null) {
	        	createDatePickerDialog();
			}
			else {
				//if the TAG is set, override the date
				Calendar newCalendar =(Calendar) getTag();
				if(newCalendar == null) {
					newCalendar = Calendar.getInstance();
				}
				// Calendar.MONTH is zero-based, as DatePickerDialog expects.
				fromDatePickerDialog.updateDate(newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
			}
			fromDatePickerDialog.show();
		}

    };

	public CustomPickerTextView(Context context) {
		this(context, null);
		this.context = context;
		this.setOnClickListener(dataClickListener);
	}

	public CustomPickerTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		this.setOnClickListener(dataClickListener);
	}

	public CustomPickerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		this.setOnClickListener(dataClickListener);
	}

	private void createDatePickerDialog() {
		Calendar newCalendar = Calendar.getInstance();

		fromDatePickerDialog = new DatePickerDialog(this.context, new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            	// Only the date fields are replaced; the time of day stays the current time.
            	Calendar newDate = Calendar.getInstance();
    		    newDate.set(year, month, dayOfMonth);
                
                // The formatter is read when a date is picked, so setFormatter changes later
                // picks, not the text already shown.
                setText(formatter.format(newDate.getTime()));
                //Horizontally and vertically centers the text in this view.
                setGravity(Gravity.CENTER_HORIZONTAL
                		|Gravity.CENTER_VERTICAL);
                
                setTag(newDate);
                setCompoundDrawables(null, null, null, null);
			}

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
	}

	public static SimpleDateFormat getDateFormatterOnlyNumbers() {
		return dateFormatterOnlyNumbers;
	}

	public static SimpleDateFormat getDateFormatterWithMonthLetters() {
		return dateFormatterWithMonthLetters;
	}

	public SimpleDateFormat getFormatter() {
		return formatter;
	}

	public void setFormatter(SimpleDateFormat formatter) {
		this.formatter = formatter;
	}

}
