/*
 * Debounced click handler that opens a popup menu, anchored to the tapped view, for the article
 * fragment's topic actions. The menu offers topic feedback and a follow or unfollow toggle backed
 * by the fragment's bookmark storage. The toggle's label is chosen from the bookmark's current
 * stored state, and the item is hidden when there is no bookmark. Each choice is logged to
 * analytics.
 */
package com.syvirex.dmp.ui.fragments;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.zalnolin.acog.ACOGFirebaseAnalytics;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

class DMPArticleFragmentClosure8 extends FMSDebouncingOnClickListener {
    final DMPArticleFragment fragment;
    DMPArticleFragmentClosure8(DMPArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void doClick(final View v) {
        FragmentActivity activity = fragment.getActivity();
        PopupMenu popup = new PopupMenu(activity, v);

        // The listener is set before the menu is inflated, but it only runs after popup.show().
        popup.setOnMenuItemClickListener(item -> {
            final int id = item.getItemId();
            if (id == R.id.topic_feedback) {
                ACOGFirebaseAnalytics.topic_menu_item_opened("topicfeedback");

                fragment.showTopicFeedbackAlert();
            } else if (id == R.id.follow_unfollow) {
                // Following works as a toggle: a stored bookmark is removed, otherwise it is
                // added. The matching follow or unfollow event is then logged with the document's
                // id and title.
                if (fragment.bookmarkStorage.contains(fragment.bookmark)) {
                    fragment.bookmarkStorage.deleteFromBookmarks(fragment.bookmark);

                    ACOGFirebaseAnalytics.topic_menu_item_opened("unfollow");
                    ACOGFirebaseAnalytics.topic_menu_unfollow(fragment.getDocumentSyvirexId(), fragment.getDocumentTitle());
                } else {
                    fragment.bookmarkStorage.addToBookmarks(fragment.bookmark, 0);

                    ACOGFirebaseAnalytics.topic_menu_item_opened("follow");
                    ACOGFirebaseAnalytics.topic_menu_follow(fragment.getDocumentSyvirexId(), fragment.getDocumentTitle());

                }
            }
            return false;
        });

        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.document_fragment_menu, menu);

        MenuItem followUnfollow = menu.findItem(R.id.follow_unfollow);

        // The label is decided once, when the popup is built, from whether the bookmark is stored
        // at that moment.
        if (fragment.bookmarkStorage.contains(fragment.bookmark)) {
            followUnfollow.setTitle(R.string.document_fragment_unfollow_topic);
        } else {
            followUnfollow.setTitle(R.string.document_fragment_follow_topic);
        }
        // Without a bookmark the follow item is hidden, so its click branch can only run when a
        // bookmark exists.
        followUnfollow.setVisible(fragment.bookmark != null);

        popup.show();
    }
}
