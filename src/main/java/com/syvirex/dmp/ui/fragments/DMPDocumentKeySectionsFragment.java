/*
 * Shows the key sections of one document and, when a section is tapped, closes this screen and
 * opens the document at that section. The list adapter is built from the whole arguments bundle.
 * The document identity and the navigation bar title also come from the arguments. A tapped row's
 * anchor goes to the main activity, which opens the document in the navigation controller of the
 * fragment that presented this one. The only bar button closes the screen.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPDocumentKeySectionsAdapter;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controls.DMPDocumentKeySectionsListItem;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;

import java.util.ArrayList;
import java.util.List;

public class DMPDocumentKeySectionsFragment extends DMPBaseFragment
{
    private FMSNavigationBar navigationBar;
    private ListView listView;
    private DMPDocumentKeySectionsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.document_choose_key_section, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.document_index_listview);

        Bundle args = getArguments();
        // The document is identified by the "contentId" string and the "documentId" int arguments.
        // The fragment must be created with arguments, because getArguments is dereferenced
        // without a check.
        final DMPDocumentId documentId =
            new DMPDocumentId(args.getString("contentId"), args.getInt("documentId"));
        String title = args.getString("title");
        args.getString("searchTerm");

        if (listView != null)
        {
            adapter = new DMPDocumentKeySectionsAdapter(args);
            listView.setAdapter(adapter);

            // The same captured documentId is reused for every row; only the anchor differs
            // between rows.
            listView.setOnItemClickListener((parent, view1, position, id) -> {
                DMPMainActivity dmpMainActivity = (DMPMainActivity) getActivity();

                // Only views of type DMPDocumentKeySectionsListItem carry an anchor, so taps on
                // any other row view are ignored.
                if (dmpMainActivity != null && view1 instanceof DMPDocumentKeySectionsListItem)
                {
                    DMPDocumentKeySectionsListItem tag =
                        (DMPDocumentKeySectionsListItem) view1;

                    final String anchor = tag.getAnchor();

                    // Nothing opens without a presenting fragment, because its navigation
                    // controller is the target. Dismissal runs first, and the open happens in its
                    // completion callback, so the document is pushed only after this screen has
                    // gone.
                    if (presentingFragment != null)
                    {
                        dismiss(true, () -> {
                            dmpMainActivity.openDocumentWithAnchorTitleAndSearchTerm(
                                documentId,
                                anchor,
                                null,
                                null,
                                false,
                                presentingFragment.getNavigationController());
                        });
                    }
                }
            });
        }

        // Unlike the list view, the navigation bar is used without a null check, so the layout
        // must contain it.
        navigationBar = view.findViewById(R.id.navigationBar);
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(title);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * One close button that dismisses with animation and no completion callback.
     */
    @Override
    public List<FMSBarButtonItem> getRightItems()
    {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();

        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                dismiss(true, null);
            }
        }));

        return rightItems;
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }
}
