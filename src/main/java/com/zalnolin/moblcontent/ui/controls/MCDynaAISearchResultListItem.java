/*
 * Holds the child views of one AI search result card and toggles the answer between a collapsed
 * and an expanded height. The child-view fields are public and are not assigned in this class.
 * containerView, moreView and answerGradientView must therefore be set, and moreView must already
 * carry a right-hand compound drawable, before handleMoreButton is called. handleMoreButton reads
 * isExpanded without changing it: the caller sets the flag, then calls the method. The method
 * applies the matching label, chevron, container height and gradient visibility, and broadcasts
 * didExpand or didCollapse through the shared notification center.
 */
package com.zalnolin.moblcontent.ui.controls;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSNotification;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

/**
 * Custom View for a DynaAI search result item
 */
public class MCDynaAISearchResultListItem extends LinearLayout
{
	/**
	 * Its height is what the toggle changes: wrap content when expanded, a fixed 120 dp when
	 * collapsed.
	 */
	public RelativeLayout containerView;
	public RelativeLayout progressContainerView;
	public MCPaddingLeftModifiableImageView progressGradientView;
	public FMSTextView questionView;
	public FMSTextView bannerView;
	public FMSTextView answerView;
	/**
	 * Shown over the clipped answer only in the collapsed state.
	 */
	public ImageView answerGradientView;
	public FMSTextView moreView;
	public FMSTextView disclaimerView;
	public FMSTextView referencesTitleView;
	public FMSTextView referencesView;
	public FMSTextView ratingCaptionView;
	public RatingBar ratingView;
	public LinearLayout relatedQuestionsView;
	public FMSTextView workplaceSkillsTitleView;
	public FMSTextView workplaceSkillsView;
	public FMSTextView recommendedContentTitleView;
	public FMSTextView recommendedContentView;
	public FMSTextView relatedQuestionsTitleView;
	public FMSTextView noteDisclaimerView;
	/**
	 * Starts collapsed; handleMoreButton applies this flag but never flips it.
	 */
	public boolean isExpanded = false;

	// ******************************************************

	public MCDynaAISearchResultListItem(Context context, AttributeSet attr)
	{
		// Passes zero for both the default style attribute and the style resource, so only
		// attributes from the layout are applied; this four-argument LinearLayout constructor
		// needs API level 21.
		super(context, attr, 0, 0);
	}

	// ******************************************************

	public FMSTextView getAnswerView()
	{
		return answerView;
	}

	// ******************************************************

	public ImageView getAnswerGradientView()
	{
		return answerGradientView;
	}

	// ******************************************************

	public FMSTextView getBannerView()
	{
		return bannerView;
	}

	// ******************************************************

	public RelativeLayout getContainerView()
	{
		return containerView;
	}

	// ******************************************************

	public FMSTextView getDisclaimerView()
	{
		return disclaimerView;
	}

	// ******************************************************

	public FMSTextView getMoreView()
	{
		return moreView;
	}

	// ******************************************************

	public RelativeLayout getProgressContainerView()
	{
		return progressContainerView;
	}

	// ******************************************************

	public FMSTextView getQuestionView()
	{
		return questionView;
	}

	// ******************************************************

	public FMSTextView getRatingCaptionView()
	{
		return ratingCaptionView;
	}

	// ******************************************************

	public RatingBar getRatingView()
	{
		return ratingView;
	}

	// ******************************************************

	public FMSTextView getReferencesTitleView()
	{
		return referencesTitleView;
	}

	// ******************************************************

	public FMSTextView getReferencesView()
	{
		return referencesView;
	}

	// ******************************************************

	public LinearLayout getRelatedQuestionsView()
	{
		return relatedQuestionsView;
	}

	// ******************************************************

	public MCPaddingLeftModifiableImageView getProgressGradientView()
	{
		return progressGradientView;
	}

	// ******************************************************

	public FMSTextView getWorkplaceSkillsTitleView()
	{
		return workplaceSkillsTitleView;
	}

	// ******************************************************

	public FMSTextView getWorkplaceSkillsView()
	{
		return workplaceSkillsView;
	}

	// ******************************************************

	public FMSTextView getRecommendedContentTitleView()
	{
		return recommendedContentTitleView;
	}

	// ******************************************************

	public FMSTextView getRecommendedContentView()
	{
		return recommendedContentView;
	}

	// ******************************************************

	public FMSTextView getRelatedQuestionsTitleView()
	{
		return relatedQuestionsTitleView;
	}

	// ******************************************************

	public FMSTextView getNoteDisclaimerView()
	{
		return noteDisclaimerView;
	}

	// ******************************************************

	public final void handleMoreButton()
	{
		// Cast as LinearLayout.LayoutParams, so containerView must sit in a parent that gives it
		// that type; the params are changed in place below.
		LayoutParams containerParams = (LayoutParams)this.containerView.getLayoutParams();
		// Index 2 is the right drawable. Its bounds are copied so the new chevron is drawn at the
		// same size, because setCompoundDrawables uses the bounds already set on each drawable.
		Rect bounds = moreView.getCompoundDrawables()[2].copyBounds();

		// ******************************************************

		if(isExpanded)
		{
			this.moreView.setText("Less");
			Drawable icon = ResourcesCompat.getDrawable(
				this.getResources(), R.drawable.fms_chevron_up, null
			);
			// If the drawable cannot be loaded, null is passed on and the right icon is removed.
			if(icon != null)
				icon.setBounds(bounds);
			this.moreView.setCompoundDrawables(null, null, icon, null);
			containerParams.height = LayoutParams.WRAP_CONTENT;
			this.answerGradientView.setVisibility(GONE);
			FMSNotificationCenter.getInstance().postNotification(
				new FMSNotification("MCDynaAISearchResultListItem.didExpand", null, null)
			);
		}
		else
		{
			this.moreView.setText("More");
			Drawable icon = ResourcesCompat.getDrawable(
				this.getResources(), R.drawable.fms_chevron_down, null
			);
			if(icon != null)
				icon.setBounds(bounds);
			this.moreView.setCompoundDrawables(null, null, icon, null);
			containerParams.height = FMSDevice.dpToPx(getContext(), 120);
			this.answerGradientView.setVisibility(VISIBLE);
			// Posted with no object or extra data; listeners learn only which state was applied.
			FMSNotificationCenter.getInstance().postNotification(
				new FMSNotification("MCDynaAISearchResultListItem.didCollapse", null, null)
			);
		}
	}
}
