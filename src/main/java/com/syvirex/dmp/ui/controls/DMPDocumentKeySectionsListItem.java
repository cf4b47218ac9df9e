/*
 * Row for a key section of a document. It shows text in its text view and carries an anchor string
 * given by the caller, which stays null until setAnchor. init() binds the text view once the
 * children exist.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class DMPDocumentKeySectionsListItem extends RelativeLayout {

	private FMSTextView textView;
	private String anchor;
	
	public DMPDocumentKeySectionsListItem(Context context) {
		this(context, null);
	}

	public DMPDocumentKeySectionsListItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DMPDocumentKeySectionsListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init() {
		textView = (FMSTextView) this.findViewById(R.id.textView);
	}

	public String getAnchor() {
		return anchor;
	}

	public FMSTextView getTextView() {
		return textView;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}
	
}
