package com.zalnolin.acog.eddcalculator.controls;

import android.content.Context;
import android.view.LayoutInflater;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Numeric Wheel adapter.
 */
public final class EDDNumericWheelAdapter extends AbstractWheelTextAdapter {

	/**
	 * The values shown run from minValue to maxValue inclusive.
	 */
	public final String descriptionValue;
	public final String format;
	public final int minValue;
	public final int maxValue;
	public final int classId;

	/**
	 * Constructor
	 *
	 * @param context
	 *            the current context
	 * @param minValue
	 *            the wheel min value
	 * @param maxValue
	 *            the wheel max value
	 * @param descriptionValue
	 *            optional description
	 * @param classId
	 *            the adapter variant
	 */
	public EDDNumericWheelAdapter(Context context, int minValue, int maxValue, String descriptionValue, int classId) {
		// Super class constructor
		super(context, -1, 0);
		this.classId = classId;
		setTextColor(0xff101010);
		setTextSize(24);

		super.itemResourceId = -1;
		super.itemTextResourceId = 0;

		// Init inflater
		inflater = LayoutInflater.from(context);

		// Init fields
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = null;
		this.descriptionValue = descriptionValue;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// Any index outside 0 to getItemsCount() - 1 yields null rather than text.
		if (index >= 0 && index < getItemsCount()) {
			String text;
			// Item text is the offset from minValue; with minValue 20, index 3 shows "23".
			text = Integer.toString(minValue + index);
			if (format != null) {
				text = String.format(format, text);
			}
			return text;
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: minValue 20 and maxValue 42 give 23 items.
		return maxValue - minValue + 1;
	}

}
