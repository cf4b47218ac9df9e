/*
 * Row for an article search result. It keeps references to a progress bar, the title, type and
 * description texts, a sections container and a sections button. The constructors do not look up
 * children. init() must run after the children exist, before setVisibility or the getters are
 * used.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class DMPArticleSearchResultListItem extends RelativeLayout {

	private ImageView sectionsButton;
	private ProgressBar progressBar;
	private FMSTextView title;
	private FMSTextView type;
	private FMSTextView description;
	private LinearLayout sections;

	public DMPArticleSearchResultListItem(Context context) {
		this(context, null);
	}

	public DMPArticleSearchResultListItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DMPArticleSearchResultListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Each lookup returns null if that id is not in this view's tree, and the later setVisibility
	 * call then fails on it.
	 */
	public void init() {
		sectionsButton = (ImageView) this.findViewById(R.id.sectionsButton);
		progressBar = (ProgressBar) this.findViewById(R.id.progress);
		title = (FMSTextView) this.findViewById(R.id.title);
		type = (FMSTextView) this.findViewById(R.id.type);
		description = (FMSTextView) this.findViewById(R.id.description);
		sections = (LinearLayout) this.findViewById(R.id.sections);
	}
	
	/**
	 * This overloads, and does not replace, View.setVisibility(int). The two flags act on their
	 * own: isLoading=true with isError=false shows both the spinner and the five content views.
	 * isError=true hides the content whatever isLoading is.
	 */
	public void setVisibility(boolean isLoading, boolean isError) {
		int loadingVisibility = (isLoading ? android.view.View.VISIBLE : android.view.View.GONE);
		int mainVisibility = (isError ? android.view.View.GONE : android.view.View.VISIBLE);
		
		progressBar.setVisibility(loadingVisibility);
		title.setVisibility(mainVisibility);
		type.setVisibility(mainVisibility);
		description.setVisibility(mainVisibility);
		sections.setVisibility(mainVisibility);
		sectionsButton.setVisibility(mainVisibility);
	}

	public FMSTextView getDescription() {
		return description;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public LinearLayout getSections() {
		return sections;
	}

	public ImageView getSectionsButton() {
		return sectionsButton;
	}

	public FMSTextView getTitle() {
		return title;
	}

	public FMSTextView getType() {
		return type;
	}
}
