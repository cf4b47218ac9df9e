/*
 * Lists a document's key sections and, when one is tapped, reopens the document at that section's
 * anchor. The adapter receives the whole argument bundle to build its rows. The fragment itself
 * reads the content id, document id, title and search term for the navigation bar and the tap. A
 * tap dismisses this fragment first, and only then asks the main activity to show the document,
 * passing the original search term along.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.ui.MCDocumentKeySectionsAdapter;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controls.MCDocumentKeySectionsListItem;

import java.util.ArrayList;

/**
 * Handles listing document key sections
 */

public class MCDocumentKeySectionsFragment
    extends MCBaseFragment
{
    public FMSNavigationBar navigationBar;
    public ListView listView;

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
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
                MCDocumentKeySectionsFragment.this.dismiss(true, null);
            }
        }));
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.document_choose_key_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.document_index_listview);
        Bundle args = getArguments();
        // The numeric id is read from the "documentId" key, not "docId" as in the document
        // fragment.
        final MCDocumentId documentId = new MCDocumentId(args.getString("contentId"), args.getInt("documentId"));
        String title = args.getString("title");
        final String searchTerm = args.getString("searchTerm");

        // Without the list view, no adapter or tap handling is set up, but the navigation bar
        // below is still filled.
        if(listView != null) {
            MCDocumentKeySectionsAdapter adapter = new MCDocumentKeySectionsAdapter();
            adapter.setDocumentArguments(args);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final MCMainActivity activity = (MCMainActivity) getActivity();
                    // getActivity returns null when the fragment is not attached, in which case
                    // the tap is ignored.
                    if (activity != null) {
                        // Only rows that are MCDocumentKeySectionsListItem views supply an anchor;
                        // taps on other rows are ignored.
                        if (view instanceof MCDocumentKeySectionsListItem) {
                            MCDocumentKeySectionsListItem item = (MCDocumentKeySectionsListItem) view;
                            final String keyName = item.getAnchor();
                            // The tap acts only when this fragment has a presenting fragment. The
                            // runnable given to dismiss opens the document at the anchor once the
                            // dismissal has been carried out.
                            if (presentingFragment != null)
                            {
                                dismiss(true, new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.showDocumentAtAnchor(documentId, searchTerm, keyName);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }

        // The navigation bar is looked up unconditionally and given the close button and the title
        // from the arguments.
        navigationBar = (FMSNavigationBar) view.findViewById(R.id.navigationBar);
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(title);
    }
}
