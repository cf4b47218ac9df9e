package com.zalnolin.acog;

import com.syvirex.dmp.DMPFirebaseAnalytics;

// The ACOG build's analytics events. They are the same events as the DMP build's
// (home_category_selected, home_button_selected, topic_open_toc, topic_menu_*, menu_item_opened,
// menu_logout), so the ACOG name keeps DMPFirebaseAnalytics' static methods.
public class ACOGFirebaseAnalytics extends DMPFirebaseAnalytics {
}
