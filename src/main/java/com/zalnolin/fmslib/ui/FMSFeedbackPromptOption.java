package com.zalnolin.fmslib.ui;

/**
 * The options of the feedback prompt, by the number FMSFeedbackPromptTracker.didSelectFeedbackOption
 * records: 1 the user loves the app, 2 sort of, 3 not really, 4 remind me later (0: none chosen yet).
 * The lower-case name is what the feedback's likeTheApp field carries.
 */
public enum FMSFeedbackPromptOption {
    NONE,
    YES,
    SORT_OF,
    NO,
    LATER
}
