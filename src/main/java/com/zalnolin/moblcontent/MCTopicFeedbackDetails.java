/*
 * Topic-level feedback details that add title, section and id to the name, user id and customer id
 * of MCFeedbackDetails. Save and restore call the parent first, so all six fields go through one
 * Bundle. The class-prefixed keys keep the two levels apart.
 */
package com.zalnolin.moblcontent;

import android.os.Bundle;

import androidx.annotation.Keep;

@Keep
public class MCTopicFeedbackDetails extends MCFeedbackDetails {
  public String title;
  public String section;
  public String id;

  @Override
  public void onRestoreInstanceState(Bundle outState) {
    // The parent restores its three fields first; any key absent from the Bundle leaves its field
    // null.
    super.onRestoreInstanceState(outState);

    this.title = outState.getString(kTitle);
    this.section = outState.getString(kSection);
    this.id = outState.getString(kId);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString(kTitle, this.title);
    outState.putString(kSection, this.section);
    outState.putString(kId, this.id);
  }

  private static final String kTitle = "MCTopicFeedbackDetails.title";
  private static final String kSection = "MCTopicFeedbackDetails.section";
  private static final String kId = "MCTopicFeedbackDetails.id";
}
