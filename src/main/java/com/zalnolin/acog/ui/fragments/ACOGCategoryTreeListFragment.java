/*
 * Walks the categories table one level at a time: it lists a parent id's child categories ordered
 * by title, and when a parent has no children it lists that category's documents instead. The
 * isDocumentList flag records which list is shown and decides what a tap does: a category pushes a
 * new instance of this fragment, passing on the content id and display flag, while a document
 * opens through the main activity. Arguments choose the content database, the starting category
 * (by identifier or by category_id) and the title; without them, the default content's top-level
 * list is shown.
 */
package com.zalnolin.acog.ui.fragments;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.categories.ACOGCategoriesTreeRecyclerAdapter;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.zalnolin.acog.data.ACOGCategoryItem;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The ACOG build's category browser (pushed by DMPHomeButtonController.startCategoryListFragment): the
 * DMPCategoryTreeListFragment walk of the categories table, whose document rows also show the ACOG
 * publication number and date, and the content type when the home button asks for it
 * ("showContentTypeInCategoryBrowser").
 */
public class ACOGCategoryTreeListFragment extends DMPBaseFragment implements ACOGCategoriesTreeRecyclerAdapter.RecyclerViewCategoryClickListener {

    View mInflateView;
    RecyclerView recyclerView;
    /**
     * The content database in use; it starts as the app's default and is replaced by the contentId
     * argument when one is given.
     */
    String contentId;
    private LinearLayoutManager mLayoutManager;
    private ACOGCategoriesTreeRecyclerAdapter mAdapter;
    private FMSActivityIndicator activityIndicator;
    /**
     * False while categories are shown and true once documents are; onClick reads it to tell a
     * category row from a document row.
     */
    boolean isDocumentList = false;
    boolean showContentTypeInCategoryBrowser = false;
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mInflateView = inflater.inflate(R.layout.fragment_category_tree_list, container, false);

        return mInflateView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = mInflateView.findViewById(R.id.categories_tree_recycler_view);

        DMPApplication application = DMPApplication.getInstance();
        contentId = application.getDefaultContentId();

        int parentId;
        String title = "";
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            contentId = bundle.getString("contentId", contentId);
            showContentTypeInCategoryBrowser = bundle.getBoolean("showContentTypeInCategoryBrowser", false);
            if (bundle.containsKey("identifier")) {
                // sqLiteDatabaseManager isn't set yet at this point, which is why
                // getCategoryIdByUUID looks up the database itself; an unknown identifier gives
                // -1.
                parentId = getCategoryIdByUUID(bundle.getString("identifier"));
                title = bundle.getString("title");
            } else if (bundle.containsKey("category_id")) {
                parentId = bundle.getInt("category_id");
                title = bundle.getString("title");
            } else { //if this is the top level list
                parentId = 1;
            }
        } else {
            parentId = 1;
        }
        // Chosen only after the arguments are read, so a contentId argument decides which database
        // the lists use.
        sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);

        setTitle(title);

        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        updateListWithNewParentId(parentId);
    }

    public boolean showContentTypeInCategoryBrowser() {
        return showContentTypeInCategoryBrowser;
    }

    private int getCategoryIdByUUID(String uuid) {
        // Stays -1 when the cursor is null or no category has this identifier; when several do,
        // only the first matching row is used.
        int categoryId = -1;
        Cursor cursor = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId)
                .executeRequest("SELECT category_id FROM categories WHERE identifier = ?", new String[]{uuid});

        if (cursor != null) {
            if (cursor.moveToNext()) {
                categoryId = cursor.getInt(0);
            }
            cursor.close();
        }

        return categoryId;
    }

    private void updateListWithNewParentId(Integer parentId) {
        ArrayList<ACOGCategoryItem> items = new ArrayList<>();
        Cursor cursor = sqLiteDatabaseManager.executeRequest(
                "SELECT category_id, title FROM categories WHERE parent_id = ? order by title", new String[]{parentId.toString()});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                int categoryId = cursor.getInt(cursor.getColumnIndexOrThrow("category_id"));
                items.add(new ACOGCategoryItem(title, categoryId));
            }
            cursor.close();
        }

        // A category with no children is a leaf, so its documents are listed in its place.
        if (items.isEmpty()) {
            showDocumentsListForCategory(parentId);
        } else {
            setItems(items);
            isDocumentList = false;
        }
    }

    private void showDocumentsListForCategory(Integer parentId) {
        // Each article_id packs the document type above bit 24 and the document_id below it: type
        // 2 with document_id 5 gives 2 × 16777216 + 5 = 33554437. The category_documents rows name
        // documents by their string id, compared without case, and both %s take the string id
        // column named by the resource.
        @SuppressLint("StringFormatInvalid") final String format = "SELECT a.article_id, d.%s FROM article a, document d\n" +
                "WHERE a.article_id IN (\n" +
                "SELECT TYPE << 24 | document.document_id FROM document, category_documents\n" +
                "WHERE lower(document.%s) = lower(category_documents.document_id) AND category_documents.parent_id = ?)\n" +
                "AND (a.article_id = (d.type <<24 | d.document_id))\n" +
                "ORDER BY a.title;";
        final DMPApplication application = DMPApplication.getInstance();
        final String stringIdName = application.getString(R.string.dmp_document_string_id_name);
        ArrayList<ACOGCategoryItem> items = new ArrayList<>();
        Cursor cursor = sqLiteDatabaseManager.executeRequest(String.format(format, stringIdName, stringIdName), new String[]{parentId.toString()});

        final Set<String> exclusions = application.getCategoryExclusions();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String stringId = cursor.getString(cursor.getColumnIndexOrThrow(stringIdName));
                // Rows whose string id is in the app's category exclusions are skipped before any
                // document data is loaded.
                if (!exclusions.contains(stringId)) {
                    int articleId = cursor.getInt(cursor.getColumnIndexOrThrow("article_id"));
                    DMPArticleDocument document = new DMPArticleDocument(new DMPDocumentId(contentId, articleId));
                    document.fillSearchData(sqLiteDatabaseManager);
                    // fillSearchData loads the title, content type label, publication date and
                    // publication number shown in the row. The article id goes in the category-id
                    // slot, which onClick reads back to open the document.
                    items.add(new ACOGCategoryItem(document.getTitle(), articleId, document.getTopicTypeLabel(),
                            null, document.getPubDate(), document.getPubNumber()));
                }
            }
            cursor.close();
        }

        setItems(items);
        isDocumentList = true;
    }

    private void setItems(List<ACOGCategoryItem> items) {
        // An adapter already on the RecyclerView gets the new data and a full refresh; otherwise
        // one is created with this fragment as its click listener.
        if (recyclerView.getAdapter() != null) {
            mAdapter.setmDataSet(items);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new ACOGCategoriesTreeRecyclerAdapter(items, this);
            recyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onClick(View view, int position) {
        DMPMainActivity context = (DMPMainActivity) getActivity();
        if (context != null) {
            if (activityIndicator == null) {
                activityIndicator = new FMSActivityIndicator(context);
            }
            // Shown before the push or the document opens, and hidden in viewDidDisappear when
            // this screen goes away.
            activityIndicator.show();

            ACOGCategoryItem item = mAdapter.getItem(position);
            if (item == null) {
                return;
            }

            if (!isDocumentList) { //if this is categories list
                final FMSNavigationController navigationController = getNavigationController();
                if (navigationController != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", item.getTitle());
                    bundle.putString("contentId", contentId);
                    // The child screen gets the same content id and display flag, so deeper levels
                    // read the same database and show rows the same way.
                    bundle.putInt("category_id", item.getCategory_id());
                    bundle.putBoolean("showContentTypeInCategoryBrowser", showContentTypeInCategoryBrowser);
                    navigationController.push(newInstance(ACOGCategoryTreeListFragment.class, "", bundle), true);
                }
            } else { //if this is document list
                // For document rows, getCategory_id holds the article id set in
                // showDocumentsListForCategory.
                DMPDocumentId documentId = new DMPDocumentId(contentId, item.getCategory_id());
                context.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, item.getTitle(), null, false, null);
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        if (activityIndicator != null) {
            activityIndicator.hide();
        }
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        // The right bar holds only a search button; tapping it does nothing once the fragment has
        // lost its activity.
        final List<FMSBarButtonItem> list = new ArrayList<>();
        list.add(newSearchBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                final DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.showSearchFragment();
                }
            }
        }));
        return list;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        // The bottom bar stays hidden while this screen is on top.
        return true;
    }
}
