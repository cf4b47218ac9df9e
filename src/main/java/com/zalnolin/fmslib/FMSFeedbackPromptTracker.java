package com.zalnolin.fmslib;

import android.net.Uri;

/**
 * Decides when to ask the user for feedback on this version of the app. Each counted use adds one;
 * every PROMPT_INTERVAL uses the prompt is due, until the user has chosen an option in it.
 * The state is kept in the preferences under the tracker's URI.
 */
public final class FMSFeedbackPromptTracker {
    private static final int PROMPT_INTERVAL = 10;

    public final Uri uri;
    /** The option the user last chose in the prompt (0 if none). */
    public int lastOption;

    private FMSFeedbackPromptTracker(Uri uri) {
        this.uri = uri;
        this.lastOption = (int) FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, key("lastOption"));
    }

    /** The URI naming this app version's tracker. */
    public static Uri getUri() {
        FMSApplication application = FMSApplication.getInstance();
        return new Uri.Builder().scheme("fmsfeedback").authority(application.getPackageName())
                .appendPath(String.valueOf(application.versionName)).build();
    }

    public static FMSFeedbackPromptTracker feedbackPromptTrackerWithURL(Uri uri) {
        return new FMSFeedbackPromptTracker(uri);
    }

    private String key(String name) {
        return "FMSFeedbackPromptTracker." + uri + "." + name;
    }

    /** Counts a use; answers whether the prompt should be shown now. */
    public boolean incrementTrackingCount() {
        if (lastOption != 0) return false;
        long count = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, key("count")) + 1;
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, key("count"), count);
        return count % PROMPT_INTERVAL == 0;
    }

    public void didSelectFeedbackOption(int option) {
        lastOption = option;
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, key("lastOption"), option);
    }

    /** The prompt was closed without a choice: it comes again after the next interval. */
    public void didCloseFeedbackPrompt() {
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, key("count"), 0);
    }
}
