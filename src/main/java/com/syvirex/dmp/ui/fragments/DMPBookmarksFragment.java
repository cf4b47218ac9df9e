/*
 * Bookmark list screen. After the base class sets up the navigation bar, onViewCreated creates a
 * DMPBookmarkUIController over the inflated view, and each onResume asks it to show data according
 * to its configs. The bar's more button opens a popup menu whose two entries tell the controller
 * to sort alphabetically or by date. onResume relies on onViewCreated having run first to create
 * the controller.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.controllers.bookmark.DMPBookmarkUIController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class DMPBookmarksFragment extends DMPBaseFragment {

    private DMPBookmarkUIController bookmarkController;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_bookmark_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created after super.onViewCreated, which has already called getRightItems; this works
        // because the popup listener only reads bookmarkController when it is clicked.
        bookmarkController = new DMPBookmarkUIController(this, view);
        getNavigationItem().setTitle(getString(R.string.bookmarks_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, including the first one after view creation.
        bookmarkController.showDataAccordingToConfigs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<>();
        items.add(newVerticalMoreBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                FragmentActivity activity = getActivity();
                // A new popup is built on each click, anchored to the tapped button.
                PopupMenu popup = new PopupMenu(activity, v);
                popup.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    // Item ids come from bookmark_fragment_menu; any other id does nothing.
                    if (itemId == R.id.sort_az) {
                        bookmarkController.sortAlphabetical();
                    } else if (itemId == R.id.sort_date) {
                        bookmarkController.sortByDate();
                    }
                    return false;
                });

                MenuInflater popupMenuInflater = popup.getMenuInflater();
                popupMenuInflater.inflate(R.menu.bookmark_fragment_menu, popup.getMenu());
                popup.show();
            }
        }));
        return items;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() { return true; }

}
