package com.zalnolin.fmslib.notifications;

import com.zalnolin.fmslib.ui.FMSFragment;

/**
 * The fragment listing the notification messages, which {@link FMSNotificationsDialogListAdapter} dismisses
 * before it opens a message's link.
 */
public class FMSNotificationsFragment extends FMSFragment {
}
