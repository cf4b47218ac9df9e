/*
 * Builds the login screen: it inflates a phone or tablet layout, then fills a tab strip with a
 * network tab and a sign-in tab, each backed by a page fragment in a ViewPager. Which tabs appear
 * depends on the saved SSO connection value and on the authentication styles that Stack reports. A
 * launch URL can either pass a login hint to the sign-in tab or start token validation with a
 * progress dialog. The tabTypes list is shared state: its order must match the pager's page order,
 * because setupTab looks up each tab's type by its position.
 */
package com.zalnolin.dmx;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.core.view.MenuHostHelper;
import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.moblcontent.net.MCProtocol;
import com.zalnolin.moblcontent.net.request.MCValidateLoginTokenRequest;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.Store;

import io.sentry.Stack;

import java.util.ArrayList;

public class DMPAuthenticationFragment extends SYVIREXAuthenticationFragment {

    // tab types: 0 = sign-in tab, 1 = institutional network tab
    public int lastAuthenticationTabType;

    /**
     * Bound in onViewCreated; setupTab reads each tab's parent layout to select it.
     */
    public TabLayout tabLayout;
    public ViewPager vPager;
    /**
     * Tab type per pager position, in the order the pages are added; setupTab indexes it by tab
     * position.
     */
    public final ArrayList<Integer> tabTypes = new ArrayList<Integer>();

    /**
     * Value stored under the key SSOConnection; when it is non-empty, the guest access panel and
     * the network tab are both left out.
     */
    public final MenuHostHelper ssoConnectionPref = new MenuHostHelper(Store.getInstance().store, "SSOConnection");

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FMSLog.i("DMPAuthenticationFragment.onCreateView()");
        View v = null;

        // Device classes 1 and 2 get the tablet layout and every other value gets the phone
        // layout, so both layouts need the ids that onViewCreated looks up.
        if (NavUtils.getDeviceClass() == 1 ||
                NavUtils.getDeviceClass() == 2) {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): device is considered a tablet");
            v = inflater.inflate(R.layout.activity_login_tablet, container, false);
        } else {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): device is considered a phone");
            v = inflater.inflate(R.layout.fragment_login_layout, container, false);
        }

        return v;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String ssoConnection = ssoConnectionPref.get();
        // Any saved value other than the network marker, including a missing one, falls back to
        // type 0, the sign-in tab.
        String lastAuthenticationTabTypeStr = ViewKt.preferenceString("LastAuthenticationTabType");
        lastAuthenticationTabType = 0;
        if ("APIGEE_INSTITUTIONAL_NETWORK".equals(lastAuthenticationTabTypeStr)) {
            lastAuthenticationTabType = 1;
        }

        // hide guest access panel in sso case
        if (!TextUtils.isEmpty(ssoConnection)) {
            LinearLayout llGuestAccess = view.findViewById(R.id.ll_guest_access);
            llGuestAccess.setVisibility(View.GONE);
        } else {
            FMSButton buttonGuestAccess = view.findViewById(R.id.btn_guest_access);
            buttonGuestAccess.setOnClickListener(new DMPAuthenticationFragmentClosure(0, this));

        }

        vPager = view.findViewById(R.id.viewpager);

        tabLayout = view.findViewById(R.id.tabs);
        ImageView imageView = view.findViewById(R.id.dmpLogo);

        // setup tabs
        if (TextUtils.isEmpty(ssoConnection) && Stack.getInstance().getAuthenticationStyles().contains(2)) {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): adding apigee network tab");
            tabTypes.add(1);
        }
        if (Stack.getInstance().getAuthenticationStyles().contains(1)) {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): adding auth0 sign-in tab");
            tabTypes.add(0);
        }

        // check for deeplinked access-link
        MCMainActivity activity = (MCMainActivity) getActivity();
        if (activity != null) {
            String url = activity.getIntent().getDataString();
            if (url != null) {
                FMSLog.i("DMPAuthenticationFragment.onCreateView(): we were launched with a url");

                // A last path segment of pua only records the cust query parameter as the login
                // hint. For example, .../pua?cust=abc sets loginHint to abc. Any other segment is
                // sent off as an access-link token for validation.
                Uri dataUri = Uri.parse(url);
                String tokenStr = dataUri.getLastPathSegment();

                if (tokenStr != null) {
                    if (tokenStr.equals("pua")) {
                        loginHint = dataUri.getQueryParameter("cust");
                    } else {
                        // The dialog is shown only if one already exists, because it is created
                        // further down in this method.
                        if (pd != null) {
                            pd.show();
                        }

                        tokenStr = Uri.parse(url).getLastPathSegment();
                        String deviceID = deviceInfo.getDeviceID();
                        MCValidateLoginTokenRequest validateLoginTokenRequest = new MCValidateLoginTokenRequest(tokenStr, "access-link", deviceID);
                        // The request carries the path segment, the fixed type access-link and
                        // this device's id. SYVIREXAuthenticationFragmentClosure receives the
                        // reply.
                        MCProtocol.sendValidateLoginTokenRequest(validateLoginTokenRequest, new SYVIREXAuthenticationFragmentClosure(this));
                    }
                }
            }
        }


        // add fragments
        ViewPagerAdapter adapter = null;
        // This runs after the deep-link check so that a loginHint found there reaches the sign-in
        // tab's arguments.
        MCMainActivity mcMainActivity = (MCMainActivity) getActivity();
        if (mcMainActivity != null) {
            adapter = new ViewPagerAdapter(mcMainActivity.getSupportFragmentManager());
            if (tabTypes.contains(1)) {
                Fragment apigeeFragment = new DMPApigeeNetworkLoginTabFragment();
                String title = getString(R.string.btn_apigee_network);
                adapter.addFragment(apigeeFragment, title);
            }

            if (tabTypes.contains(0)) {
                Fragment auth0Fragment = new DMPAuth0SignInTabFragment();
                String title = getString(R.string.btn_auth0);
                Bundle args = new Bundle();
                // Arguments are attached only when a hint exists; otherwise the sign-in fragment
                // gets none.
                if (loginHint != null) {
                    args.putString("login_hint", loginHint);
                    auth0Fragment.setArguments(args);
                }
                adapter.addFragment(auth0Fragment, title);
            }

            vPager.setAdapter(adapter);
        }
        // This runs even when no adapter was set, in which case the tab strip has no tabs and the
        // loop below does nothing.
        tabLayout.setupWithViewPager(vPager);

        // setting custom layout for each tab
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // A tab starts selected when its type matches the saved type. For example, with
            // tabTypes [1, 0] and a saved type of 0, the tab at index 1 is styled and selected.
            setupTab(tabLayout.getTabAt(i), tabTypes.get(i) == lastAuthenticationTabType);
        }


        if (pd == null) {
            pd = new ProgressDialog(getFragmentActivity());
        }
        // The dialog spins without end and cannot be dismissed by the user, so only the validation
        // flow can close it.
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.dialog_authenticating));
        pd.setTitle(null);

        tabLayout.setOnTabSelectedListener(new DMPAuthenticationFragmentClosure2(0, this));

    }

    /**
     * Styles one tab as selected or not. On the first call it inflates a custom view and stores it
     * as the tab's tag. Later calls, such as those made from the tab-selection listener, reuse
     * that tagged view and only recolour it.
     */
    public final void setupTab(TabLayout.Tab tab, boolean setAsSelected) {
        // Returns quietly when getTabAt gave no tab.
        if (tab == null) {
            return;
        }
        int position = tab.getPosition();
        View v;
        if (tab.getTag() == null) {
            // not initialize so we need to initialize for the first time
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            v = inflater.inflate(R.layout.tab_item_login_first, null);
            // Only the tab at position 1 gets left, top and right margins of the border width,
            // with a bottom margin of 0, to leave space for its border.
            if (position == 1) {
                RelativeLayout tabItemRelativeLayout = v.findViewById(R.id.rl_tab_item_main);

                // add margin to second tab in order to leave space for border
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) tabItemRelativeLayout.getLayoutParams();
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) relativeLayoutParams;
                marginLayoutParams.setMargins(
                        getResources().getDimensionPixelOffset(R.dimen.tab_item_border_width),
                        getResources().getDimensionPixelOffset(R.dimen.tab_item_border_width),
                        getResources().getDimensionPixelOffset(R.dimen.tab_item_border_width),
                        0
                );
                tabItemRelativeLayout.setLayoutParams(marginLayoutParams);
            }
            tab.setCustomView(v);
        } else {
            v = (View) tab.getTag();
        }

        ImageView iv = v.findViewById(R.id.tab_item_imageView);
        int tabType = tabTypes.get(position);
        // Type 0 gets the sign-in icon. Type 1 and any other value fall through to the network
        // icon.
        switch (tabType) {
            case 0:
                iv.setImageResource(R.drawable.dmp_login_pua);
                break;
            case 1:
            default:
                iv.setImageResource(R.drawable.dmp_login_network);
                break;
        }

        if (setAsSelected) {
            iv.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.dmpLoginTabSelected)));
        } else {
            iv.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.dmpLoginTabDefault)));
        }

        TextView tvDescription = v.findViewById(R.id.tab_item_tv_description);
        if (setAsSelected) {
            tvDescription.setTextColor(getResources().getColor(R.color.dmpLoginTabSelected));
        } else {
            tvDescription.setTextColor(getResources().getColor(R.color.dmpLoginTabDefault));
        }
        // The title is filled in only while the text is empty, so text that is already set is kept
        // on later calls.
        if (tvDescription.getText() == null || tvDescription.getText().length() == 0) {
            String title;
            switch (tabType) {
                case 0:
                    title = getString(R.string.btn_signin);
                    break;
                case 1:
                default:
                    title = getString(R.string.btn_apigee_network);
                    break;
            }
            tvDescription.setText(title);
        }
        // Stores the view as the tab's tag so that the next call takes the reuse branch instead of
        // inflating again.
        tab.setTag(v);
        if (setAsSelected) {
            TabLayout tabLayout = tab.parent;
            // Selecting needs the tab to belong to a TabLayout, so an unattached tab throws
            // instead of being silently skipped.
            if (tabLayout == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            tabLayout.selectTab(tab, true);
        }
    }

}
