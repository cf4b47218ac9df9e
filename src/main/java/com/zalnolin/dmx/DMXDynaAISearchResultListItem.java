/*
 * A LinearLayout row that shows one AI search exchange. It holds public references to its parts:
 * query, question, answer, banner, disclaimers, related questions, image and video grids,
 * algorithms, references, recommended content, workplace skills, progress indicator, rating and
 * rerun button. Each getter returns its field directly.
 */
package com.zalnolin.dmx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

public class DMXDynaAISearchResultListItem extends LinearLayout {

    /**
     * Passing 0 for both defStyleAttr and defStyleRes applies no default style beyond the XML
     * attributes.
     */
    public DMXDynaAISearchResultListItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0, 0);
    }

    /**
     * No code in this class assigns the view fields, so each getter returns null until a caller
     * stores a view in the field.
     */
    public LinearLayout getAlgorithmsLinearLayout() { return algorithmsLinearLayout; }
    public FMSTextView getAlgorithmsTitleView() { return algorithmsTitleView; }
    public FMSTextView getAnswerView() { return answerView; }
    public FMSTextView getBannerView() { return bannerView; }
    public LinearLayout getBannerViewContainer() { return bannerViewContainer; }
    public View getBottomPadding() { return bottomPadding;}
    public RelativeLayout getContainerView() { return containerView;}
    public FMSTextView getDisclaimerView() { return disclaimerView; }
    public GridLayout getImagesGridLayout() { return imagesGridLayout; }
    public FMSTextView getImagesTitleView() { return imagesTitleView; }
    public FMSTextView getNoteDisclaimerView() { return noteDisclaimerView; }
    public int getPosition() { return position; }
    public LinearLayout getProgressLayout() { return progressLayout;}
    public FMSTextView getProgressTextView() { return progressTextView;}
    public ProgressBar getProgressIndicator() { return progressIndicator;}
    public FMSTextView getQueryView() { return queryView; }
    public FMSTextView getQuestionView() { return questionView; }
    public RatingBar getRatingView() { return ratingView;}
    public FMSTextView getRatingCaptionView() { return ratingCaptionView;}
    public ImageView getReRunButton() { return reRunButton;}
    public FMSTextView getRecommendedContentTitleView() {return recommendedContentTitleView; }
    public FMSTextView getRecommendedContentView() {return recommendedContentView; }
    public FMSTextView getReferencesTitleView() {return referencesTitleView; }
    public FMSTextView getReferencesView() { return referencesView; }
    public FMSTextView getRelatedQuestionsTitleView() {return relatedQuestionsTitleView; }
    public LinearLayout getRelatedQuestionsView() {return relatedQuestionsView; }
    public GridLayout getVideosGridLayout() {return videosGridLayout; }
    public FMSTextView getVideosTitleView() {return videosTitleView; }
    public FMSTextView getWorkplaceSkillsTitleView() {return workplaceSkillsTitleView; }
    public FMSTextView getWorkplaceSkillsView() { return workplaceSkillsView; }


    /**
     * Fields are public and non-final, so code that fills the row may write them directly or read
     * them through the getters with the same result.
     */
    public RelativeLayout containerView;
    public FMSTextView queryView;
    public FMSTextView questionView;
    public FMSTextView answerView;
    public LinearLayout bannerViewContainer;
    public FMSTextView bannerView;
    public FMSTextView noteDisclaimerView;
    public FMSTextView disclaimerView;
    public FMSTextView relatedQuestionsTitleView;
    public LinearLayout relatedQuestionsView;
    public GridLayout imagesGridLayout;
    public FMSTextView imagesTitleView;
    public FMSTextView algorithmsTitleView;
    /**
     * The progress layout, its text and its indicator together show progress while an answer is
     * still streaming.
     */
    public LinearLayout progressLayout;
    public FMSTextView progressTextView;
    public ProgressBar progressIndicator;
    public FMSTextView referencesTitleView;
    public FMSTextView referencesView;
    public LinearLayout algorithmsLinearLayout;
    /**
     * The rating bar and its caption form the quick-feedback area; a rating change listener is
     * attached from outside this class.
     */
    public RatingBar ratingView;
    public View bottomPadding;
    /**
     * position is an int and starts at 0 until a caller sets it, so 0 cannot tell an unset row
     * from the first row.
     */
    public int position;
    public FMSTextView ratingCaptionView;
    public ImageView reRunButton;
    /**
     * The video grid and its title parallel the image grid and title declared above.
     */
    public GridLayout videosGridLayout;
    public FMSTextView videosTitleView;
    public FMSTextView workplaceSkillsTitleView;
    public FMSTextView workplaceSkillsView;
    public FMSTextView recommendedContentTitleView;
    public FMSTextView recommendedContentView;
}
