/*
 * Row for a calculator search result, with a progress bar and one text view. init() must run after
 * the children exist, before setVisibility or getTextView.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class DMPCalculatorSearchResultListItem extends LinearLayout {

	private ProgressBar progressBar;
	private FMSTextView textView;
	
	public DMPCalculatorSearchResultListItem(Context context) {
		this(context, null);
	}

	public DMPCalculatorSearchResultListItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DMPCalculatorSearchResultListItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void init() {
		progressBar = (ProgressBar) this.findViewById(R.id.progress);
		textView = (FMSTextView) this.findViewById(R.id.textView);
	}
	
	/**
	 * The flags act on their own: isLoading=true with isError=true shows only the spinner, and
	 * both false shows only the text.
	 */
	public void setVisibility(boolean isLoading, boolean isError) {
		int loadingVisibility = (isLoading ? android.view.View.VISIBLE: android.view.View.GONE);
		int mainVisibility = (isError ? android.view.View.GONE : android.view.View.VISIBLE);		

		progressBar.setVisibility(loadingVisibility);
		textView.setVisibility(mainVisibility);
	}

	public FMSTextView getTextView() {
		return textView;
	}
	
}
