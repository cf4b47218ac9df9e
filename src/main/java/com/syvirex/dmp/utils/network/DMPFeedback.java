/*
 * Holds the two feedback kind strings, topic and front, on an FMSFeedback subclass.
 */
package com.syvirex.dmp.utils.network;

import com.zalnolin.fmslib.net.feedback.FMSFeedback;

public class DMPFeedback extends FMSFeedback
{
    public static final String kFeedbackKindTopic = "topic";
    public static final String kFeedbackKindFront = "front";
}
