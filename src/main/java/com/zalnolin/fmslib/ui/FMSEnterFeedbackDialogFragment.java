package com.zalnolin.fmslib.ui;
public class FMSEnterFeedbackDialogFragment extends FMSFragment {
}
