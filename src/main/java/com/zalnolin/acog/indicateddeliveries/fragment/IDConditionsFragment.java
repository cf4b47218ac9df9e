/*
 * Lets the user pick conditions from a multiple-choice list backed by the model held in the
 * IDConditionsManager singleton. Row taps update the checked ids kept by ConditionsAdapter. The
 * manager's own set changes only through the two navigation bar items: Clear empties both sets and
 * refreshes the list, and Done copies into the manager the adapter's checked ids that the model
 * marks as documents, then closes the screen. Both report the change through an optional
 * OnConditionsListener, which the host registers with setListener.
 */
package com.zalnolin.acog.indicateddeliveries.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.zalnolin.acog.indicateddeliveries.conditions.ConditionsAdapter;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsManager;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsModel;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationBar;

import java.util.ArrayList;
import java.util.List;

public class IDConditionsFragment extends FMSFragment {
    private ListView mListView;
    private OnConditionsListener listener;
    // Data
    private IDConditionsModel model;

    // UI
    private FMSNavigationBar navigationBar;
    private View mInflateView;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is reused across view recreations, and a reused one is detached from
        // its previous parent first, because Android refuses to add a view that already has one.
        if (mInflateView == null) {
            mInflateView = inflater.inflate(R.layout.id_conditions_layout, container, false);
        } else {
            if (mInflateView.getParent() != null) {
                ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
            }
        }

        return mInflateView;
    }

    @Override
    public void  onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        model = IDConditionsManager.getInstance().getModel();
        navigationBar = (FMSNavigationBar) mInflateView.findViewById(R.id.navigationBar);
        mListView = (ListView) mInflateView.findViewById(R.id.conditionsList);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ConditionsAdapter adapter = new ConditionsAdapter(this.getActivity(), model,mListView);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(( parent,  view1,  position,  id) -> {
            // The click position indexes straight into the model's object id tree, so list rows
            // must follow that tree's order. The row view must implement Checkable, and its state
            // decides whether the id is added to or removed from the adapter's set.
            String  savedId = (String) model.getObjectIDTree().get(position);
            if(((Checkable)view1).isChecked()){
                ((ConditionsAdapter) mListView.getAdapter()).addCheckedConditions(savedId);
            }else{
                ((ConditionsAdapter) mListView.getAdapter()).removeCheckedCondition(savedId);
            }
        });

        //Setup the navigation bar
        initNavigationBar();
    }

    /**
     * Navigation Methods
     */

    private void initNavigationBar() {
        final Activity activity = getActivity();
        ArrayList<FMSBarButtonItem> buttonItems;

        // Setup the left items of the navigation bar
        FMSBarButtonItem clearI = new FMSBarButtonItem(activity, activity.getString(R.string.id_btn_clear),
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick (final View v) {
                        // Clear resets the manager and the adapter together and leaves the screen
                        // open.
                        IDConditionsManager.getInstance().clearAllCheckedConditions();
                        ((ConditionsAdapter) mListView.getAdapter()).clearAllCheckedConditions();
                        ((ConditionsAdapter) mListView.getAdapter()).updateData();
                        if (listener != null) listener.conditionsChanged();
                    }
                });
        buttonItems = new ArrayList<>();
        buttonItems.add(clearI);

        // Setup the right items of the navigation bar
        FMSBarButtonItem doneI = new FMSBarButtonItem(activity, activity.getString(R.string.fms_done),
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick (final View v) {
                        // The manager's set is rebuilt rather than merged, so it ends up equal to
                        // the filtered adapter set. For example, with checked ids A, a document,
                        // and B, not one, only A is kept.
                        IDConditionsManager.getInstance().clearAllCheckedConditions();
                        List<String> savedConditionId = ((ConditionsAdapter) mListView.getAdapter()).getCheckedConditions();
                        for( String id : savedConditionId){
                           if(model.isItemDocument(id)) IDConditionsManager.getInstance().addCheckedConditions(id);
                        }
                        // The listener is told before dismissing, while the screen is still shown.
                        if (listener != null) listener.conditionsChanged();
                        dismiss(true, null);
                    }
                });
        ArrayList<FMSBarButtonItem> rightButtonItems = new ArrayList<>();
        rightButtonItems.add(doneI);

        // Set the title and button items
        navigationBar.setTitle(activity.getResources().getString(R.string.id_conditions_title));
        navigationBar.setLeftItems(buttonItems);
        navigationBar.setRightItems(rightButtonItems);
    }

    /**
     * Setters
     */

    public void setListener (OnConditionsListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host of the screen to learn that Clear or Done changed the manager's
     * checked conditions.
     */
    public interface OnConditionsListener {
        void conditionsChanged ();
    }
}
