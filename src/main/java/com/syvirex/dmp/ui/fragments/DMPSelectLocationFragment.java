/*
 * Lists the user's profiles, as locations, sorted by customer name, and switches to a tapped one
 * by re-running web authentication with that profile's number. The list is copied from the
 * application and sorted once in the constructor. The adapter builds a fresh row per position and
 * marks the currently selected profile with a check mark. A tap either starts authentication and
 * pops this screen or, when offline, shows an alert instead. The close button hands off to the
 * activity's handleHamburgerClose.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class DMPSelectLocationFragment extends DMPBaseFragment{
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * A copy, so sorting does not reorder the application's own list; it is a snapshot taken when
     * the fragment is constructed.
     */
    private final ArrayList<JsonObject> locations = new ArrayList<>(DMPApplication.getInstance().getProfiles());

    public DMPSelectLocationFragment() {
        // Case-insensitive by customer name, so "alpha" sorts before "Beta"; when one side lacks a
        // name that side is placed first, so nameless profiles lead the list.
        Collections.sort(locations, (lhs, rhs) -> {
            JsonElement lhsElement = lhs.get("customerName");
            JsonElement rhsElement = rhs.get("customerName");

            if (rhsElement == null) {
                return 1;
            }
            if (lhsElement == null) {
                return -1;
            }

            return lhsElement.getAsString().compareToIgnoreCase(rhsElement.getAsString());
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept for the adapter's getView, which runs after this method returns.
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_select_location, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cast to DMPMainActivity, which row clicks need for auth0WebAuth.
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        FMSNavigationItem navigationItem = getNavigationItem();
        navigationItem.setRightItems(getRightItems());
        navigationItem.setTitle(getString(R.string.dmp_select_location_title));

        listView = (ListView) view.findViewById(R.id.listView);

        // Only getCount and getView matter here: getItem returns null and getItemId returns 0, and
        // convertView is ignored so every row is newly inflated.
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return locations.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.dmp_select_location_row, parent, false);

                DMPApplication dmpApplication = DMPApplication.getInstance();

                FMSTextView textView = (FMSTextView) rowView.findViewById(R.id.textView);

                JsonObject location = locations.get(position);
                JsonElement customerName = location.get("customerName");
                // A profile without a name shows an empty row label.
                if (customerName != null) {
                    textView.setText(customerName.getAsString());
                }
                else {
                    textView.setText("");
                }

                rowView.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        // The extra parameter "eis-currentProfNum" is sent only when profNumber
                        // exists and is not JSON null; after starting authentication the screen
                        // pops, animated.
                        if (FMSUtils.isOnline()) {
                            JsonObject profile = locations.get(position);
                            HashMap<String, Object> extraParametersMap = new HashMap<>();
                            JsonElement profNumber = profile.get("profNumber");
                            if (profNumber != null && !profNumber.isJsonNull()) {
                                extraParametersMap.put("eis-currentProfNum", profNumber.getAsString());
                            }
                            activity.auth0WebAuth(null, "none", extraParametersMap);
                            getNavigationController().popFragment(true);
                        }
                        else {
                            // Offline, nothing changes and an alert with a single OK action
                            // explains why.
                            FMSAlertController alertController = new FMSAlertController(activity, R.string.dmp_select_location_offline_alert_title, R.string.dmp_select_location_offline_alert_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                            alertController.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                            alertController.show();
                        }
                    }
                });

                ImageView checkMarkImageView = (ImageView) rowView.findViewById(R.id.checkMark);
                // Objects.equals is null-safe, and Gson JsonObject equality compares members, so
                // the check mark follows content rather than identity.
                if (Objects.equals(dmpApplication.getSelectedProfile(), locations.get(position))) {
                    checkMarkImageView.setVisibility(View.VISIBLE);
                }
                else {
                    checkMarkImageView.setVisibility(View.GONE);
                }

                return rowView;
            }

        };
        listView.setAdapter(adapter);
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<>();

        // Closing is delegated to the activity rather than popping this fragment.
        items.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.handleHamburgerClose();
                }
            }
        }));

        return items;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
