/*
 * List row for an article search result that holds its title, type, description, sections
 * container, progress bar and sections button in public fields and hands them out through getters.
 */
package com.zalnolin.moblcontent.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

public class MCArticleSearchResultListItem extends RelativeLayout {
    /**
     * The fields are not set by the constructor, so each getter returns null until something
     * assigns the matching field.
     */
    public FMSTextView title;
    public FMSTextView type;
    public FMSTextView description;
    public LinearLayout sections;
    public ProgressBar progressBar;
    public ImageView sectionsButton;

    public MCArticleSearchResultListItem (Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public FMSTextView getTitle () {
        return title;
    }

    public FMSTextView getType () {
        return type;
    }

    /**
     * Brands and routes always return null here, so callers must handle a missing view.
     */
    public FMSTextView getMdxBrands () {
        return null;
    }

    public FMSTextView getMdxRoutes () {
        return null;
    }

    public FMSTextView getDescription () {
        return description;
    }

    public LinearLayout getSections () {
        return sections;
    }

    public ProgressBar getProgressBar () {
        return progressBar;
    }

    public ImageView getSectionsButton () {
        return sectionsButton;
    }
}
