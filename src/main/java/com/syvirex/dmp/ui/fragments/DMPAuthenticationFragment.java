/*
 * Builds the login screen: a tab strip over a ViewPager with one page per enabled authentication
 * style, an optional guest-access row, and an alert when a guest session has ended. onViewCreated
 * fills tabTypes from the configured styles and creates the pager pages in that same order. It
 * then styles each tab through setupTab and selects the one whose type matches the last tab name
 * stored in preferences. tabTypes is the shared index: adapter page, tab, icon and label are all
 * looked up by the same position, so the order in which types are added decides the order on
 * screen. tryTokenLogin, initProgressDialog, accountHelper and loginHint come from the superclass
 * chain.
 */
package com.syvirex.dmp.ui.fragments;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPConfig;
import com.syvirex.dmp.DMPNotification;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.login.DMPApigeeNetworkLoginTabFragment;
import com.syvirex.dmp.ui.fragments.login.DMPAuth0SignInTabFragment;
import com.syvirex.dmp.utils.DMPKeyboardHelper;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DMPAuthenticationFragment extends SYVIREXAuthenticationFragment {

    /**
     * Tab type values kept in tabTypes and compared with lastAuthenticationTabType; the preference
     * stores their names from tabTypeToString instead.
     */
    public static final int AUTH0_SIGN_IN = 0;
    public static final int APIGEE_INSTITUTIONAL_NETWORK = 1;

    /**
     * Lets lint limit an int annotated with TabType to the two constants above; nothing is checked
     * at run time.
     */
    @IntDef({AUTH0_SIGN_IN, APIGEE_INSTITUTIONAL_NETWORK})
    public @interface TabType{}

    TabLayout tabLayout;
    ViewPager vPager;
    /**
     * Tab types in on-screen order, so index i is also pager page i and tab i; it must be filled
     * before setupViewPager and setupTabIcons run.
     */
    ArrayList<Integer>  tabTypes = new ArrayList<>();
    DMPStringPreference accountNamePref = DMPDataModule.getInstance().provideAccountNamePreferences();
    /**
     * Decides which tab starts selected; it is read from preferences in onViewCreated and defaults
     * to AUTH0_SIGN_IN.
     */
    private int lastAuthenticationTabType;
    /**
     * Preference key under which the last tab's name, in the form produced by tabTypeToString, is
     * read.
     */
    public static String kLastAuthenticationTabType = "LastAuthenticationTabType";
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass's returned view is discarded; this fragment inflates its own layout.
        super.onCreateView(inflater, container,savedInstanceState);

        FMSLog.i("DMPAuthenticationFragment.onCreateView()");
        View view = null;


        // Tablets and phones get separate layouts, and both must contain every id looked up in
        // onViewCreated (viewpager, tabs, dmpLogo and the guest views).
        if (FMSDevice.isTablet()) {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): device is considered a tablet");
            view = inflater.inflate(R.layout.activity_login_tablet, container, false);
        } else {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): device is considered a phone");
            view = inflater.inflate(R.layout.fragment_login_layout, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String lastTabTypeName = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kLastAuthenticationTabType);
        // Only the exact name "APIGEE_INSTITUTIONAL_NETWORK" restores the network tab; a missing
        // (null) or any other value keeps sign-in, since equals with a null argument returns
        // false.
        lastAuthenticationTabType =AUTH0_SIGN_IN;
        if(tabTypeToString(APIGEE_INSTITUTIONAL_NETWORK).equals(lastTabTypeName)){
            lastAuthenticationTabType = APIGEE_INSTITUTIONAL_NETWORK;}

        // When this resource flag is true, the guest button opens the accessAsGuest alert;
        // otherwise the whole guest row is set to GONE so it takes no space.
        if (getResources().getBoolean(R.bool.dmp_supports_guest_access)) {
            FMSButton guestAccess = (FMSButton) view.findViewById(R.id.btn_guest_access);
            guestAccess.setOnClickListener(
                    new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View v) {
                            accessAsGuest();
                        }
                    }
            );
        } else {
            //Hide guest linear layout
            LinearLayout guestLinearLayout = (LinearLayout) view.findViewById(R.id.ll_guest_access);
            guestLinearLayout.setVisibility(View.GONE);
        }


        vPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        ImageView dmpLogo = (ImageView) view.findViewById(R.id.dmpLogo);
        DMPApplication.getInstance().clearTintOnImageViewIfNecessary(dmpLogo);

        // Authentication style 2 enables the network tab, style 1 the sign-in tab
        if (DMPConfig.getInstance().getAuthenticationStyles().contains(2)) {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): adding apigee network tab");
            // Network is added before sign-in, so with both styles enabled the network tab is at
            // position 0 and sign-in at position 1.
            tabTypes.add(APIGEE_INSTITUTIONAL_NETWORK);
        }

        if (DMPConfig.getInstance().getAuthenticationStyles().contains(1)) {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): adding auth0 sign-in tab");
            tabTypes.add(AUTH0_SIGN_IN);
        }

        tryTokenLogin();

        // Order matters here: the adapter must exist before setupWithViewPager creates one tab per
        // page, and setupTabIcons needs those tabs; the listener below is attached last, so the
        // tab.select() calls made during setupTabIcons do not reach it.
        setupViewPager(vPager);
        tabLayout.setupWithViewPager(vPager);
        setupTabIcons();
        initProgressDialog();
        showAlertDialogIfExist();

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab event that arrives while no activity is attached changes nothing.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    DMPKeyboardHelper.hideVirtualKeyboard(activity, vPager); //Need to hide keyboard in case changing tab
                    vPager.setCurrentItem(tab.getPosition());
                    // Restyling calls tab.select() on the tab that is already current; TabLayout
                    // reports that as a reselect, which the empty onTabReselected ignores, so no
                    // loop arises.
                    setupTab(tab, true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Puts the icon tint and label of the tab just left back to the default colour.
                setupTab(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    private void showAlertDialogIfExist() {
        Bundle arguments = getArguments();
        //we need to check whether sessions expired or not
        if (arguments != null) {
            // This argument is supplied by whoever opened the screen; a missing key reads as
            // false.
            boolean sessionExpired = arguments.getBoolean("login_session_was_expired");
            if (sessionExpired) {
                String guestMessage = getString(R.string.guest_access_expired_message);
                // Days of guest access already used. For example, a maximum of 7 with 2 left gives
                // 5, which fills the placeholder in the expired message.
                int usedDays = (accountHelper.getMaxGuestAccessAmount() - accountHelper.getGuestAccessAmountLeft());
                String message = String.format(guestMessage, usedDays);
                // The arguments are cleared after the alert is shown, so a later onViewCreated on
                // the same fragment does not show it again.
                showOkAlert(getString(R.string.guest_access_expired_title), message);
                //Clean session value
                setArguments(null);
            }
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // Pages are only created while attached; the cast assumes a DMPMainActivity host, and with
        // no activity the pager gets no adapter.
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity != null) {
            // The child fragment manager ties the page fragments to this fragment's lifecycle.
            ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
            // Pages are added in the same order tabTypes was filled, network first, so adapter
            // positions match tabTypes indices.
            if (tabTypes.contains(APIGEE_INSTITUTIONAL_NETWORK)) {
                adapter.addFragment(new DMPApigeeNetworkLoginTabFragment(), getString(R.string.btn_apigee_network));
            }

            if (tabTypes.contains(AUTH0_SIGN_IN)) {
                Fragment auth0Fragment = new DMPAuth0SignInTabFragment();
                // The inherited login hint reaches the sign-in page as its "login_hint" argument;
                // without a hint the page gets no arguments.
                if (loginHint != null) {
                    Bundle args = new Bundle();
                    args.putString("login_hint", loginHint);
                    auth0Fragment.setArguments(args);
                }

                adapter.addFragment(auth0Fragment, getString(R.string.btn_auth0));
            }

            viewPager.setAdapter(adapter);
        }
    }

    /**
     * Maps a tab position to its icon through tabTypes. Any type other than AUTH0_SIGN_IN falls
     * back to the network icon, and a position past the end of the list throws.
     */
    private int getImageResourceForTabPosition(int tabPosition){
        switch (tabTypes.get(tabPosition)){
            case AUTH0_SIGN_IN:
                return R.drawable.dmp_login_pua;
            case APIGEE_INSTITUTIONAL_NETWORK:
                return R.drawable.dmp_login_network;
            default:
                return R.drawable.dmp_login_network;
        }
    }

    /**
     * The same two colours serve both the icon tint and the label text, so the two change
     * together.
     */
    private int getTextColorDependOnSelected(boolean isSelected) {
        if (isSelected) {
            return getResources().getColor(R.color.dmpLoginTabSelected);
        } else {
            return getResources().getColor(R.color.dmpLoginTabDefault);
        }
    }

    /**
     * Looks up the label by position, with the same network fallback as the icon lookup; the
     * sign-in tab is labelled btn_signin here, while the adapter's page title for it uses
     * btn_auth0.
     */
    private String getTextForTabItem(int position) {
        switch (tabTypes.get(position)){
            case AUTH0_SIGN_IN:
                return getString(R.string.btn_signin);
            case APIGEE_INSTITUTIONAL_NETWORK:
                return getString(R.string.btn_apigee_network);
            default:
                return getString(R.string.btn_apigee_network);
        }
    }

    /**
     * Builds or reuses a tab's custom view and styles it for the given selected state. The view is
     * inflated on the first call and kept in the tab's tag, so later calls only recolour it. The
     * label is written only while it is empty, so a label, once set, stays.
     */
    private void setupTab(TabLayout.Tab tab, boolean selected) {
        if (tab != null) {
            int position = tab.getPosition();
            View view;

            if (tab.getTag() == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_item_login_first, null);

                // Only the second tab's container gets border-width margins, on the left, top and
                // right, with none at the bottom.
                if (position == 1) {
                    RelativeLayout tabItemContainer = (RelativeLayout) view.findViewById(R.id.rl_tab_item_main);
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tabItemContainer.getLayoutParams();
                    p.setMargins(
                            getResources().getDimensionPixelOffset(R.dimen.tab_item_border_width),
                            getResources().getDimensionPixelOffset(R.dimen.tab_item_border_width),
                            getResources().getDimensionPixelOffset(R.dimen.tab_item_border_width),
                            0
                    );
                    tabItemContainer.setLayoutParams(p);
                }

                tab.setCustomView(view);
            } else {
                view = (View) tab.getTag();
            }

            ImageView imageBorder = (ImageView) view.findViewById(R.id.tab_item_imageView);

            imageBorder.setImageResource(getImageResourceForTabPosition(position));

            if (selected) {
                imageBorder.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.dmpLoginTabSelected)));
            } else {
                imageBorder.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.dmpLoginTabDefault)));
            }

            //Set title
            TextView tabItemTextView = (TextView) view.findViewById(R.id.tab_item_tv_description);
            tabItemTextView.setTextColor(getTextColorDependOnSelected(selected));

            if (tabItemTextView.getText() == null || tabItemTextView.getText().length() == 0) {
                //set title text
                tabItemTextView.setText(getTextForTabItem(position));
            }

            // Storing the view in the tag is what makes the next call take the else branch instead
            // of inflating again.
            tab.setTag(view);

            // During setupTabIcons at startup, this is what makes the remembered tab the current
            // one.
            if (selected) {
                tab.select();
            }
        }
    }

    private void setupTabIcons() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // A tab is selected only when its type equals lastAuthenticationTabType, so if that
            // type is not among the enabled tabs, no tab is marked selected here; Integer.equals
            // boxes the int and compares values.
            setupTab(tabLayout.getTabAt(i), tabTypes.get(i).equals(lastAuthenticationTabType));
        }
    }

    /**
     * Shows a one-button alert whose OK action calls the handler, if any, with the controller as
     * the DialogInterface and 0 as the button index; with no activity attached, nothing is shown.
     */
    public void showOkAlert(String message, String detailMessage, DialogInterface.OnClickListener handler) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        FMSAlertController alertController = new FMSAlertController(activity, message, detailMessage,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alertController.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
            if(handler != null) {
                handler.onClick(alertController, 0);
            }
        }));
        alertController.show();
    }

    public void showOkAlert(String message, String detailMessage) {
        // The same alert with no handler, so pressing OK calls nothing.
        showOkAlert(message, detailMessage, null);
    }


    /**
     * Starts no guest session; it shows a not-subscriber alert with an OK action that has no
     * handler and a contact-support action that opens the support URL from resources through
     * DMPMainActivity.showWebBrowser. requireActivity throws if the fragment is detached.
     */
    public void accessAsGuest() {
        DMPMainActivity mainActivity = (DMPMainActivity) requireActivity();
        FMSAlertController alertController = new FMSAlertController(mainActivity,
                getString(R.string.dmp_not_subscriber_alert_title),
                getString(R.string.dmp_not_subscriber_alert_message),
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        alertController.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));

        alertController.addAction(new FMSAlertAction(getString(R.string.dmp_not_subscriber_contact_support), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> mainActivity.showWebBrowser(Uri.parse(getString(R.string.dmp_not_subscriber_contact_support_url)))));

        alertController.show();
    }


    /**
     * Builds a login response for a guest: an expiry one day from now formatted by FMSDate, zero
     * alert days and the fixed account id "guest_access".
     */
    private DMPValidateLoginTokenResponse setupForGuest() {
        DMPValidateLoginTokenResponse validateLoginTokenResponse = new DMPValidateLoginTokenResponse();
        validateLoginTokenResponse.authen_expires_on = FMSDate.stringFromDate(new Date(getSessionTimeInMillis()));
        validateLoginTokenResponse.alert_days = "0";
        validateLoginTokenResponse.account_id = "guest_access";
        return validateLoginTokenResponse;
    }

    private long getSessionTimeInMillis() {
        long currentTimeInMillis = System.currentTimeMillis();
        // 24*60*60*1000 = 86,400,000, which fits in an int, so the product does not overflow
        // before it is widened to long.
        long oneDayInMillis = 24 * 60 * 60 * 1000;
        return currentTimeInMillis + oneDayInMillis;
    }

    /**
     * Pager adapter over two parallel lists; addFragment appends to both, so position i gives the
     * i-th fragment and its title, and getCount is the number of pages added.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Notification that carries whether a guest alert should be shown; the no-argument constructor
     * leaves the flag false.
     */
    public static class Notification extends DMPNotification {

        public boolean showGuestAlert = false;

        public Notification(boolean showGuestAlert) {
            this.showGuestAlert = showGuestAlert;
        }

        public Notification() {
            showGuestAlert = false;
        }

    }


    /**
     * Counterpart of the check in onViewCreated: only APIGEE_INSTITUTIONAL_NETWORK gets its own
     * name, and every other int maps to "AUTH0_SIGN_IN".
     */
    public static String tabTypeToString(int tab) {
        if (tab == DMPAuthenticationFragment.APIGEE_INSTITUTIONAL_NETWORK)
            return "APIGEE_INSTITUTIONAL_NETWORK";
        else
            return "AUTH0_SIGN_IN";
    }
}
