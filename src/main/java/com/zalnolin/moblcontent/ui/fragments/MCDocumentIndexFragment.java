/*
 * Shows a document's table of contents as a nested, expandable list and reports which section was
 * chosen. The sections arrive as a JSON array in the fragment arguments. Gson parses them into
 * HtmlSections, which become nested NLevelItem entries in an NLevelAdapter with an empty footer.
 * On a tap, the chain from the tapped item up to its root gives the section path. The fragment
 * then records a click event, posts a notification carrying a javascript URL that scrolls to the
 * section's anchor, and dismisses itself. The close button in the navigation bar dismisses it
 * without a selection.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.tracing.Trace;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTableViewCell;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controllers.JavaScriptInterface;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelAdapter;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelFooterItem;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelItem;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelListItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Handles listing document index sections
 */

public class MCDocumentIndexFragment
    extends MCBaseFragment
{
    public final String TAG = "MCDocumentIndexFragment";
    public NLevelAdapter adapter;
    public ListView listView;
    /**
     * Set to true in onViewCreated once the nested list is built. The click handler reads it to
     * choose between the scrollToDiv URL and a location-hash URL.
     */
    public boolean expandListExist;

    public MCDocumentIndexFragment() {
        super();
        expandListExist = false;
    }

    @Override
    public ArrayList getRightItems()
    {
        ArrayList items = new ArrayList<>();
        items.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener()
        {
            @Override
            public void doClick(View view)
            {
                MCDocumentIndexFragment.this.dismiss(true, null);
            }
        }));
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.document_choose_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        ArrayList<JavaScriptInterface.HtmlSections> sections;

        // All three values come from keys prefixed with the class name. documentId and title are
        // final so the click listener can capture them.
        String sectionsJSON = args.getString("MCDocumentIndexFragment.sectionsJSON");
        final String documentId = args.getString("MCDocumentIndexFragment.documentId");
        final String title = args.getString("MCDocumentIndexFragment.title");

        Gson gson = new Gson();
        // Malformed JSON is logged and leaves sections null, which is still passed on to build the
        // nested list.
        try
        {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // HtmlSections objects instead of generic maps.
            TypeToken<ArrayList<JavaScriptInterface.HtmlSections>> token = new TypeToken<ArrayList<JavaScriptInterface.HtmlSections>>() {};
            sections = gson.fromJson(sectionsJSON, token.getType());
        } catch (JsonSyntaxException e)
        {
            e.printStackTrace();
            sections = null;
        }

        final ArrayList<NLevelItem> sectionItems = NLevelItem.getNestedListFromSectionList(
                (MCMainActivity)getActivity(), sections);
        expandListExist = true;

        for (NLevelItem item: sectionItems)
        {
            item.setListener(this);
        }

        FMSActivity activity = getActivity();

        NLevelAdapter ad = new NLevelAdapter();
        ad.setSections(sectionItems);
        // The footer is a blank cell with no disclosure indicator and no separator, added after
        // the section rows.
        NLevelFooterItem footer = new NLevelFooterItem();
        FMSTableViewCell footerCell = new FMSTableViewCell(activity, null);
        footerCell.setText("");
        footerCell.setDisclosureIndicatorVisible(false);
        footerCell.setSeparatorVisible(false);
        footer.setTableViewCell(footerCell);
        ad.setFooterItem(footer);
        adapter = ad;
        // This only has an effect when a list view from an earlier view creation is still held.
        // The list view of the current view is looked up and wired just below.
        if (listView != null)
        {
            listView.setAdapter(adapter);
        }

        listView = (ListView) view.findViewById(R.id.document_index_listview);
        if (listView != null)
        {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    JSONArray sectionArray = new JSONArray();

                    ArrayList<NLevelItem> selectedList = new ArrayList<>();
                    // Adapter positions can hold the footer as well as section items; only
                    // NLevelItem entries are handled, so a tap on anything else does nothing.
                    NLevelListItem item = (NLevelListItem) adapter.getItem(position);
                    if (item instanceof NLevelItem)
                    {
                        NLevelItem textItem = (NLevelItem) item;
                        NLevelItem nextItem = textItem;
                        // Walks from the tapped item up through its parents, so selectedList runs
                        // from the tapped item to the root.
                        while (nextItem != null)
                        {
                            selectedList.add(nextItem);
                            nextItem = nextItem.getParent();
                        }
                        String sectionAnchor;
                        // Iterating backwards adds titles root first. For example, tapping C under
                        // B under A gives selectedList [C, B, A] and sectionArray ["A", "B", "C"].
                        // Only at i == 0, the tapped item C itself, is the event recorded and the
                        // selection acted on.
                        for (int i = selectedList.size() - 1; i >= 0; i--)
                        {
                            NLevelItem listItem = selectedList.get(i);
                            JavaScriptInterface.HtmlSections section = (JavaScriptInterface.HtmlSections) listItem.getWrappedObject();
                            sectionArray.put(section.getTitle());
                            if (i == 0)
                            {
                                String sectionTitle = section.getTitle();
                                sectionAnchor = section.getAnchorName();
                                Map<String, Object> attrMap = new HashMap<>();
                                attrMap.put("section_title", sectionTitle);
                                attrMap.put("path", sectionArray);
                                attrMap.put("record_an", documentId);
                                attrMap.put("title", title);
                                // The event carries the tapped title, the full path array, the
                                // document id and the document title.
                                Trace.logEvent("Table of Contents - clicked", attrMap);
                                // Sections without an anchor still record the event and dismiss,
                                // but post no scroll notification.
                                if (sectionAnchor != null && !sectionAnchor.isEmpty())
                                {
                                    // For an anchor "intro" this gives
                                    // javascript:scrollToDiv('#intro', 0);.
                                    String format = String.format("javascript:scrollToDiv(\'#%s\', 0);", sectionAnchor);
                                    if (!expandListExist)
                                    {
                                        format ="javascript:var scrollTo = function (name) { window.location.hash='#" + sectionAnchor + "';};scrollTo('" + sectionAnchor + "');";
                                    }
                                    // Observers of this notification name receive the URL under
                                    // the "urlToLoad" key.
                                    Map<String, Object> userInfo = new HashMap<>();
                                    userInfo.put("urlToLoad", format);
                                    FMSNotificationCenter.Notification notification = new FMSNotificationCenter.Notification("MCDocumentIndexFragment.sectionSelectedNotification", null, userInfo);
                                    FMSNotificationCenter.getInstance().postNotification(notification);
                                }
                                // Dismissal sits inside the i == 0 branch, so it runs once per
                                // handled tap, after any notification has been posted.
                                MCDocumentIndexFragment.this.dismiss(true, null);
                            }
                        }
                    }
                }
            });
        }

        // The navigation bar gets the same close button as getRightItems and the title taken from
        // the arguments.
        FMSNavigationBar navigationBar = (FMSNavigationBar) view.findViewById(R.id.navigationBar);
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(args.getString("MCDocumentIndexFragment.title"));
        if(listView!=null) {
            listView.requestFocus();
        }
    }

    @Override
    public void onDestroy() {
        FMSLog.v(TAG + ": MCDocumentIndexFragment onDestroy");
        super.onDestroy();
    }
}
