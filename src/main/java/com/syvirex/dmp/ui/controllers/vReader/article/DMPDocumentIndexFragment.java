/*
 * Shows a document's sections as a nested, optionally expandable list and turns a tapped section
 * into a scroll request for the reader. On view creation it parses the sections JSON from its
 * arguments into HtmlSections, wraps them as NLevelItems and builds an NLevelAdapter. Tapping a
 * row posts a notification whose userInfo carries a javascript: URL, then dismisses the fragment.
 * Expand clicks come back through onExpandItemClicked. The host can call loadSectionsIntoView to
 * highlight the current section, expand its path and scroll to it.
 */
package com.syvirex.dmp.ui.controllers.vReader.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface;
import com.syvirex.dmp.ui.controls.expandableListView.ExpandListener;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelAdapter;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelItem;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelListItem;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotification;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DMPDocumentIndexFragment extends DMPBaseFragment implements ExpandListener {

    /**
     * Argument keys; the value under sectionsJSON must be a JSON array of HtmlSections objects.
     */
    public static final String kSectionsJSON = "DMPDocumentIndexFragment.sectionsJSON";
    public static final String kTitle = "DMPDocumentIndexFragment.title";
    /**
     * Notification name posted when a section is picked; its userInfo carries "urlToLoad", a
     * javascript: URL for the reader to load.
     */
    public static final String kSectionSelectedNotification = "DMPDocumentIndexFragment.sectionSelectedNotification";

    ListView listView;
    NLevelAdapter adapter;
    protected String TAG = "DMPDocumentIndexFragment";
    protected boolean expandSupport = true;
    private boolean expandListExist = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.document_choose_section, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // getArguments must be non-null here, since both argument keys are read from it.
        String sectionsJSON = args.getString(kSectionsJSON);
        String title;

        ArrayList<JavaScriptInterface.HtmlSections> sectionsList = null;
        // On malformed JSON the error is printed and sectionsList stays null, which is passed to
        // NLevelItem as is.
        try {
            sectionsList = new Gson().fromJson(sectionsJSON, new TypeToken<ArrayList<JavaScriptInterface.HtmlSections>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        List<NLevelItem> list = NLevelItem.getNestedListFromSectionList((DMPMainActivity) getActivity(), sectionsList);
        // Must be read before setExpandedList, which branches on it.
        expandSupport = DMPApplication.getInstance().getResources().getBoolean(R.bool.section_view_expand_support);
        // listView has not been looked up yet, so this call only builds the adapter; the adapter
        // is attached just below once the ListView is found.
        setExpandedList(list);

        listView = (ListView) view.findViewById(R.id.document_index_listview);
        if (listView != null) {
            listView.setAdapter(adapter);
            // The position indexes the adapter's current visible rows. Each row wraps an
            // HtmlSections, and that section's anchor is turned into a scroll request before the
            // index closes itself.
            listView.setOnItemClickListener((adapterView, view1, position, id) -> {
                JavaScriptInterface.HtmlSections section = (JavaScriptInterface.HtmlSections) ((NLevelItem) ((NLevelAdapter) listView.getAdapter()).getItem(position)).getWrappedObject();
                if (section != null) {
                    String anchorName = section.getAnchorName();
                    showCurrentSection(section.getTitle(), anchorName);
                    dismiss(true, null);
                }
            });
        }

        FMSNavigationBar navigationBar=(FMSNavigationBar)view.findViewById(R.id.navigationBar);
        navigationBar.setRightItems(getRightItems());
        title = args.getString(kTitle);
        navigationBar.setTitle(title);

        if (listView != null)
            listView.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<>();

        items.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMPDocumentIndexFragment.this.dismiss(true, null);
            }
        }));

        return items;
    }

    /**
     * Builds a javascript: URL and broadcasts it rather than touching a WebView directly. With
     * anchorName "intro" and expandListExist true, urlToLoad is "javascript:scrollToDiv('#intro',
     * 0);". Otherwise the URL sets window.location.hash to "#intro". The title is not used, and a
     * null or empty anchor posts nothing.
     */
    public void showCurrentSection(String title, String anchorName) {
        if (anchorName == null || anchorName.isEmpty())
            return;

        String urlToLoad;
        if (expandListExist)
            urlToLoad = "javascript:scrollToDiv('#"+anchorName+"', 0);";
        else {
            urlToLoad="javascript:var scrollTo = function (name) { window.location.hash='#"+ anchorName +"';};scrollTo('"+ anchorName +"');";
        }
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("urlToLoad", urlToLoad);
        FMSNotification notification = new FMSNotification(kSectionSelectedNotification,
                null,
                userInfo);
        FMSNotificationCenter
                .getInstance()
                .postNotification(notification);
    }

    @Override
    public void onDestroy() {
        FMSLog.v(TAG + ": DMPDocumentIndexFragment onDestroy");
        super.onDestroy();
    }
    /**
     * Walks up the parent chain and returns true at the first expanded ancestor; a top-level item
     * with no parent always yields false.
     */
    protected boolean isParentsExpanded(NLevelItem item) {
        if (item.getParent() != null) {
            NLevelListItem p = item;
            while ((p = p.getParent()) != null) {
                if (p.isExpanded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets expandListExist, then branches on expandSupport. Without expand support it opens every
     * item and turns off expanding, so the whole tree shows. With it, this fragment is registered
     * as each item's expand listener. The adapter's filter runs right away only in the
     * non-expandable case.
     */
    private void setExpandedList(List<NLevelItem> items) {
        expandListExist = true;
        if (!expandSupport) {
            for (NLevelItem item : items) {
                item.open();
                item.setExpandSupport(expandSupport);
            }
        } else {
            for (NLevelItem item : items) {
                item.setExpandListener(this);
            }
        }

        adapter = new NLevelAdapter(items);
        if(!expandSupport)
            adapter.getFilter().filter();

        if(listView != null)
            listView.setAdapter(adapter);
    }

    /**
     * Opening a collapsed item whose ancestors are all collapsed first closes every visible row,
     * so only one top-level branch stays open. Opening a child inside an expanded parent, or
     * closing any item, only toggles that item.
     */
    private void expandItemAndCloseOthers(NLevelItem item) {
        if (!item.isExpanded()) {
            if (!isParentsExpanded(item)) {
                for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                    ((NLevelAdapter) listView.getAdapter()).getItem(i).close();
                }
            }
        }
        item.toggle();
    }
    @Override
    public void onExpandItemClicked(NLevelItem item) {
        expandItemAndCloseOthers(item);
        ((NLevelAdapter) listView.getAdapter()).getFilter().filter();
    }

    /**
     * currentSection must be non-null. It is trimmed and used as an anchor name, first to select
     * and expand, then to scroll.
     */
    public void loadSectionsIntoView(String currentSection) {
        String selectedItemKey = currentSection.trim();
        setAdapterWithSelectedItem(selectedItemKey);

        scrollListToItem(selectedItemKey);
    }
    /**
     * Returns quietly unless the list holds an NLevelAdapter. With expand support, all items are
     * closed and only the path to the section is opened before the section is marked selected. The
     * same adapter is then set again on the list.
     */
    private void setAdapterWithSelectedItem(String key) {
        if(listView == null || listView.getAdapter() == null || !(listView.getAdapter() instanceof NLevelAdapter))
            return;

        NLevelAdapter adapter = (NLevelAdapter)listView.getAdapter();
        if (expandSupport) {
            adapter.closeAllItems();
            adapter.expandParentForSection(key);
        }
        adapter.selectSection(key);

        listView.setAdapter(adapter);
    }
    /**
     * Searches the adapter's current rows in order for an anchorName equal to key, and scrolls
     * nothing when none matches. Every row must wrap an HtmlSections with a non-null anchor, or
     * the comparison throws.
     */
    private void scrollListToItem(String key) {
        if(listView == null || listView.getAdapter() == null || !(listView.getAdapter() instanceof NLevelAdapter))
            return;

        int index = 0;
        boolean foundItem = false;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            JavaScriptInterface.HtmlSections section = (JavaScriptInterface.HtmlSections) ((NLevelItem) listView.getAdapter().getItem(i)).getWrappedObject();
            if (section.getAnchorName().equals(key)) {
                index = i;
                foundItem = true;
                break;
            }
        }

        if(foundItem) {
            int finalIndex = index;
            // Center the found item vertically once the list has been laid out
            listView.post(() -> {
                try{
                    // setSelectionFromTop places the row's top edge at half the list height, for
                    // example 400 px down in an 800 px list. Any exception here is ignored.
                    listView.setSelectionFromTop(finalIndex, listView.getHeight() / 2);
                }catch(Exception ignored){}
            });
        }
    }
}
