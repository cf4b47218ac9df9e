/*
 * Builds the home screen: it inflates a layout with a search button, a list of changes filtered by
 * two switches, and a bottom toolbar of navigation items. onCreate fetches the shared instances
 * that onViewCreated and updateUI use: the default content's database manager, the bookmark
 * storage and the account helper. onViewCreated binds the views, installs the listeners and the
 * DMPChangesListAdapter, then calls updateUI. viewDidAppear also calls updateUI, after refreshing
 * the adapter's bookmark list. Both filter switches are stored in "fms_preferences" and restored
 * into the switches at the end of updateUI.
 */
package com.zalnolin.dmx

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NavUtils
import androidx.core.view.ViewKt
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amplitude.api.AmplitudeClientLambda0
import com.syvirex.dmp.R
import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.ui.FMSBarButtonItem
import com.zalnolin.fmslib.ui.FMSFragmentActivity
import com.zalnolin.fmslib.ui.FMSNavigationController
import com.zalnolin.fmslib.ui.FMSTextView
import com.zalnolin.moblcontent.MCApplication
import com.zalnolin.moblcontent.data.MCBookmarkStorage
import com.zalnolin.moblcontent.data.MCDocumentId
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager
import com.zalnolin.moblcontent.data.MCSearchLanguage
import com.zalnolin.moblcontent.ui.MCMainActivity
import com.zalnolin.moblcontent.ui.fragments.MCBaseHomeFragment
import com.google.android.gms.common.api.internal.zabu
import com.google.android.gms.dynamite.zzf
import com.google.android.material.datepicker.CalendarStyle
import com.google.firebase.messaging.Store
import io.sentry.SentryTracerLambda1
import okhttp3.Request
import java.util.ArrayList

open class DMPHomeFragment : MCBaseHomeFragment() {

    /**
     * Root of the inflated fragment_home layout; assigned in onCreateView and returned as the
     * fragment's view.
     */
    lateinit var rootView: ConstraintLayout
    lateinit var changesViewToggleContainer: LinearLayout
    lateinit var changesSettingsImage: ImageView
    lateinit var changesFilterDescription: FMSTextView
    lateinit var followedToggle: Switch
    lateinit var ppcToggle: Switch
    lateinit var changesListView: ListView
    lateinit var changesListEmpty: FMSTextView
    lateinit var buttonSearch: FMSTextView
    /**
     * Nullable, unlike the other views, so updateUI checks it before hiding it when no search
     * languages exist.
     */
    var searchLanguageButton: ImageView? = null

    /**
     * Set in onCreate; getListHistoryAndBookMarks reads every stored document id from it, so it
     * must be initialised before onViewCreated runs.
     */
    lateinit var mBookmarksManager: MCBookmarkStorage
    var changesSettingsOpen: Boolean = false
    /**
     * The search button's right-hand compound drawable as captured in onViewCreated; updateUI puts
     * it back or clears that slot, so the original is kept here once removed.
     */
    var searchButtonRightDrawable: Drawable? = null
    lateinit var swipeContainer: SwipeRefreshLayout
    /**
     * Bound to the application's default content id; updateUI queries it for the search languages
     * and their placeholder text.
     */
    lateinit var sqLiteDatabaseManager: MCSQLiteDatabaseManager
    /**
     * Queried in updateUI for whether the CME toolbar item appears and for the two tokens that
     * gate the credit request.
     */
    lateinit var accountHelper: CalendarStyle

    /**
     * Only resolves shared instances; no views exist yet, so all view work waits for
     * onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = requireActivity() as MCMainActivity
        accountHelper = CalendarStyle.getInstance()
        zzf.getInstance()

        val app: MCApplication = FMSApplication.getInstance() as MCApplication
        // Uses the default content id, so the search languages offered on this screen come from
        // that content's database only.
        sqLiteDatabaseManager = MCSQLiteDatabaseManager.getInstanceForContentId(app.getDefaultContentId())
        mBookmarksManager = MCBookmarkStorage.getInstance()
        CalendarStyle.`getInstance$1`()
        Store.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the returned view is handed back to the fragment machinery
        // rather than added to container here.
        rootView = inflater.inflate(R.layout.fragment_home, container, false) as ConstraintLayout
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Builds one toolbar cell from dmp_toolbar_item, filling its menu_title text and menu_icon
     * image; a null icon leaves the image empty.
     */
    fun createToolbarItem(title: String, icon: Drawable?): LinearLayout {
        // Inflated with no parent, so layout attributes on the XML root are not turned into layout
        // params at this point.
        val view: LinearLayout = layoutInflater.inflate(R.layout.dmp_toolbar_item, null, false) as LinearLayout
        val titleTextId = view.findViewById<FMSTextView>(R.id.menu_title)
        titleTextId.text = title
        val iconImageId = view.findViewById<ImageView>(R.id.menu_icon)
        iconImageId.setImageDrawable(icon)
        return view
    }

    /**
     * Turns every bookmarked document id into its moblId string under the default content id, for
     * the adapter's myUpdatesList. Example: bookmarks 12 and 40 give the moblIds of
     * MCDocumentId(defaultId, 12) and MCDocumentId(defaultId, 40) in storage order; no bookmarks
     * give an empty list.
     */
    fun getListHistoryAndBookMarks(): ArrayList<String> {
        val contentId = (FMSApplication.getInstance() as MCApplication).getDefaultContentId()
        val intList = mBookmarksManager.getAllDocumentIds() as ArrayList<Int>
        val list: ArrayList<String> = ArrayList()
        for (x in intList) {
            val id = MCDocumentId(contentId, x)
            val moblId = id.moblId()
            list.add(moblId)
        }
        return list
    }

    /**
     * Refreshes the adapter's bookmark list, then reapplies its current followed-only state so the
     * empty message and filter text are recomputed, and finally rebuilds the bars and toolbar.
     */
    override fun viewDidAppear(animated: Boolean) {
        val adapter: DMPChangesListAdapter = changesListView.getAdapter() as DMPChangesListAdapter
        adapter.myUpdatesList = getListHistoryAndBookMarks()
        onFollowedSwitchValueChanged(adapter.followedOnly)
        updateUI()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val topbar: AppCompatActivity = getActivity() as MCMainActivity

        val hamburgerButton = view.findViewById<ImageView>(R.id.hamburgerButton)
        hamburgerButton.setOnClickListener(DMPHomeFragmentLambda3(0, topbar))

        val cloudButton = view.findViewById<ImageView>(R.id.cloudButton)
        // The cloud button in the layout is hidden on this screen.
        cloudButton.visibility = View.GONE

        buttonSearch = view.findViewById(R.id.searchButton)
        buttonSearch.setOnClickListener(DMPHomeFragmentLambda1(this, 3))
        searchLanguageButton = view.findViewById(R.id.searchLanguageButton)
        searchLanguageButton!!.setOnClickListener(DMPHomeFragmentLambda1(this, 4))
        val watsonButton = view.findViewById<ImageView>(R.id.watsonButton)
        val dmpLogo = view.findViewById<ImageView>(R.id.dmpLogo)

        // For any non-zero device class, the search button is sized to three quarters of the
        // screen's shorter side. For example, on a 1600×2560 display the minimum is 1600, so the
        // width becomes 1200 px. Device class 0 keeps the layout's width.
        if (NavUtils.getDeviceClass() != 0) {
            val size: Int = Math.min(topbar.getResources().getDisplayMetrics().heightPixels, topbar.getResources().getDisplayMetrics().widthPixels)
            val searchDimension: Float = 0.75F * size
            buttonSearch.getLayoutParams().width = searchDimension.toInt()
        }

        // getCompoundDrawables returns left, top, right, bottom; index 2 is the right drawable,
        // saved before updateUI may clear it.
        val drawables: Array<out Drawable?>? = buttonSearch.getCompoundDrawables()
        searchButtonRightDrawable = drawables!![2]

        changesListView = view.findViewById<ListView>(R.id.changes_list)
        changesListEmpty = view.findViewById<FMSTextView>(R.id.changes_list_empty)
        followedToggle = view.findViewById<Switch>(R.id.changes_followed_toggle)
        // Both switch listeners are installed before updateUI calls setChecked, so restoring the
        // saved states there notifies them whenever a value differs from the current one.
        followedToggle.setOnCheckedChangeListener(DMPHomeFragmentLambda4(this, 0))
        ppcToggle = view.findViewById<Switch>(R.id.changes_ppc_toggle)
        ppcToggle.setOnCheckedChangeListener(DMPHomeFragmentLambda4(this, 1))
        changesFilterDescription = view.findViewById<FMSTextView>(R.id.changesFilterDescription)
        changesViewToggleContainer = view.findViewById<LinearLayout>(R.id.changesViewToggleContainer)
        changesSettingsImage = view.findViewById<ImageView>(R.id.changesSettingsImage)
        changesSettingsImage.setOnClickListener(DMPHomeFragmentLambda2(this, topbar, 2))
        swipeContainer = view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipeContainer.setOnRefreshListener(SentryTracerLambda1(this, 2, topbar))
        // The pull-to-refresh indicator uses the primary and accent colours.
        swipeContainer.setColorSchemeResources(
            R.color.dmpPrimaryColor,
            R.color.dmpAccentColor
        )

        // The activity's action bar is hidden when the activity is an MCMainActivity that has one;
        // otherwise nothing is changed.
        if (getActivity() != null && (getActivity() is MCMainActivity) &&
            ((getActivity() as MCMainActivity).getSupportActionBar() != null)
        ) {
            val actionBar = (getActivity() as MCMainActivity).getSupportActionBar()
            actionBar!!.hide()
        }

        // The adapter gets the bookmark list before it is attached. Its followed-only flag then
        // comes from the switch as inflated; updateUI later restores the saved preference into the
        // switch.
        val adapter = DMPChangesListAdapter(this)
        adapter.myUpdatesList = getListHistoryAndBookMarks()
        changesListView.setAdapter(adapter)

        (changesListView.getAdapter() as DMPChangesListAdapter).setFollowedOnly(followedToggle.isChecked())

        updateUI()
    }

    /**
     * No right-hand navigation items on the home screen; a fresh empty list is returned on each
     * call.
     */
    public final override fun getRightItems(): List<Any?> {
        val items = ArrayList<Any?>()
        return items
    }

    /**
     * Tries each content id in the order the set yields them. The topic opens in the first content
     * whose MCDocumentId has a non-zero packed id, with the given anchor and title and a null
     * search term. If none match, nothing happens.
     */
    fun loadDocumentFromUpdate(topicId: String, anchor: String, title: String) {
        val activity: MCMainActivity = getActivity() as MCMainActivity
        val app: MCApplication = FMSApplication.getInstance() as MCApplication
        val contentIds: Set<String> = app.getContentIds()
        for (contentId in contentIds) {
            val documentId: MCDocumentId = MCDocumentId(contentId, topicId)
            if (documentId.packedId() != 0) {
                activity.openDocumentWithAnchorTitleAndSearchTerm(
                    documentId,
                    anchor,
                    title,
                    null,
                    getNavigationController()
                )
                break
            }
        }
    }

    /**
     * Applies the followed-only filter, persists it, and chooses between the list and the empty
     * label. The list is shown by default. Only when the filter is on and the adapter's
     * changesList is empty does the label replace it, worded by the adapter's ppcOnly. Example:
     * followed on, no changes, ppcOnly true gives changes_no_filtered_ppc_alerts.
     */
    fun onFollowedSwitchValueChanged(newState: Boolean) {
        val adapter = changesListView.getAdapter() as DMPChangesListAdapter

        adapter.setFollowedOnly(newState)
        changesListView.setVisibility(View.VISIBLE)
        changesListEmpty.setVisibility(View.INVISIBLE)

        // Saved before the empty check, so the choice persists even when nothing matches; updateUI
        // reads this key back into the switch.
        ViewKt.setPreferenceBoolean("fms_preferences", "showAlertsForFollowedTopicsOnly", newState)
        if (newState && adapter.changesList.isEmpty()) {
            changesListEmpty.setVisibility(View.VISIBLE)
            changesListView.setVisibility(View.INVISIBLE)
            if (adapter.ppcOnly) {
                changesListEmpty.setText(R.string.changes_no_filtered_ppc_alerts)
            } else {
                changesListEmpty.setText(R.string.changes_no_filtered_alerts)
            }
        }

        updateFilterDescription()
    }

    /**
     * Fills changes_filter_mode_format with the ppc description first and the followed description
     * second. Each is picked from its switch's current checked state, so the text only matches the
     * switches after this is called again.
     */
    fun updateFilterDescription() {
        val res = (FMSApplication.getInstance() as MCApplication).getResources()

        val format = res.getString(R.string.changes_filter_mode_format)
        val ppcDescription = if (ppcToggle.isChecked())
            res.getString(R.string.changes_filter_ppc_on)
        else
            res.getString(R.string.changes_filter_ppc_off)
        val followedDescription = if (followedToggle.isChecked())
            res.getString(R.string.changes_filter_followed_on)
        else
            res.getString(R.string.changes_filter_followed_off)
        val description = String.format(format, ppcDescription, followedDescription)
        changesFilterDescription.setText(description)
    }

    /**
     * Refreshes everything that depends on the activity, preferences and account state; returns at
     * once when the fragment has no activity.
     */
    fun updateUI() {
        val activity = getActivity() as MCMainActivity?
        if (activity == null) {
            return
        }
        // Hides both bars, then clears the navigation item's zaa field and calls updateBars on the
        // controller held in its zab field.
        val navigationController: FMSNavigationController? = getNavigationController()
        if (navigationController != null) {
            navigationController.setToolbarHidden(true)
            navigationController.setNavigationBarHidden(true)
            val navigationItem: zabu = getNavigationItem()
            navigationItem.zaa = null
            (navigationItem.zab as FMSNavigationController).updateBars()
        }

        // A missing or empty kSearchLanguageCode falls back to "en" before the placeholder lookup.
        var code: String = ViewKt.preferenceString("kSearchLanguageCode")
        if (code.isEmpty()) {
            code = "en"
        }

        // With no search languages in the content database the language button is hidden.
        // Otherwise the search button text becomes a non-breaking space, a space and the
        // placeholder for the code; it stays unchanged when no placeholder exists.
        val languages: List<MCSearchLanguage> = MCSearchLanguage.searchLanguages(sqLiteDatabaseManager)
        if (languages.isEmpty()) {
            if (searchLanguageButton != null) {
                searchLanguageButton!!.setVisibility(View.GONE)
            }
        } else {
            val placeholder: String? = MCSearchLanguage.placeholderForCode(sqLiteDatabaseManager, code)
            if (placeholder != null) {
                buttonSearch.setText("\u00A0 $placeholder")
            }
        }

        // One-shot flag, cleared before opening the hamburger menu so later calls don't open it
        // again.
        if (showHamburgerOnNextResume) {
            showHamburgerOnNextResume = false
            activity.showHamburgerMenu()
        }

        // The touch listener is reinstalled on every call, bound to the current activity.
        buttonSearch.setOnTouchListener(DMPHomeFragmentClosure(this, activity))

        val mainActivity = getActivity() as MCMainActivity?
        if (mainActivity != null) {
            val drawables = buttonSearch.getCompoundDrawables()
            // The right slot shows searchButtonRightDrawable only when the device offers speech
            // recognition and is cleared otherwise; the other three slots are written back
            // unchanged.
            if (SpeechRecognizer.isRecognitionAvailable(mainActivity)) {
                drawables[2] = searchButtonRightDrawable
            } else {
                drawables[2] = null
            }
            buttonSearch.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])
        }

        val app = FMSApplication.getInstance() as MCApplication
        val contentId: String = app.getDefaultContentId()
        val fragmentActivity: FMSFragmentActivity = getFragmentActivity()

        // Toolbar order: flexible space, Specialties, space, My Topics, space, Drugs, space,
        // Calcs, space, giving 9 entries. Accounts that pass isAuth0PUAAccount get a CME item and
        // another space, giving 11.
        val toolbarItems: MutableList<Any?> = ArrayList()

        val specialtiesTitle: String = fragmentActivity.getString(R.string.dmp_view_all_specialties_title)
        val specialtiesDrawable = fragmentActivity.getResources().getDrawable(R.drawable.dmp_toolbar_specialties)
        val specialtiesView: LinearLayout = createToolbarItem(specialtiesTitle, specialtiesDrawable)
        val specialtiesButton: FMSBarButtonItem = FMSBarButtonItem(fragmentActivity, specialtiesView)
        // The content id and title are captured now; the listener stores them and pushes the
        // specialties tree when tapped.
        specialtiesButton.setOnClickListener(DMPHomeFragmentClickListener0(this, contentId, specialtiesTitle))

        val myUpdatesTitle: String = "My Topics"
        val myUpdatesDrawable = fragmentActivity.getResources().getDrawable(R.drawable.dmp_toolbar_followed)
        val myUpdatesView: LinearLayout = createToolbarItem(myUpdatesTitle, myUpdatesDrawable)
        val followedBarButtonItem: FMSBarButtonItem = FMSBarButtonItem(fragmentActivity, myUpdatesView)
        followedBarButtonItem.setOnClickListener(DMPHomeFragmentLambda1(this, 0))

        val drugsTitle: String = "Drugs"
        val drugsDrawable = fragmentActivity.getResources().getDrawable(R.drawable.dmp_toolbar_drugs)
        val drugsView: LinearLayout = createToolbarItem(drugsTitle, drugsDrawable)
        val drugsBarButtonItem: FMSBarButtonItem = FMSBarButtonItem(fragmentActivity, drugsView)
        drugsBarButtonItem.setOnClickListener(DMPHomeFragmentLambda2(this, contentId, 0))

        val calcsTitle: String = "Calcs"
        val calcsDrawable = fragmentActivity.getResources().getDrawable(R.drawable.dmp_toolbar_calculators)
        val calcsView: LinearLayout = createToolbarItem(calcsTitle, calcsDrawable)
        val calcsBarButtonItem: FMSBarButtonItem = FMSBarButtonItem(fragmentActivity, calcsView)
        calcsBarButtonItem.setOnClickListener(DMPHomeFragmentLambda1(this, 1))

        toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(fragmentActivity))
        toolbarItems.add(specialtiesButton)
        toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(fragmentActivity))
        toolbarItems.add(followedBarButtonItem)
        toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(fragmentActivity))
        toolbarItems.add(drugsBarButtonItem)
        toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(fragmentActivity))
        toolbarItems.add(calcsBarButtonItem)
        toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(fragmentActivity))

        // The CME item's overlay text starts as "CME". The credit request only starts when both
        // the access token and the id token are non-empty; otherwise the item is added without it.
        if (accountHelper.isAuth0PUAAccount()) {
            val ceTitle: String = "CME"
            val ceDrawable = fragmentActivity.getResources().getDrawable(R.drawable.dmp_toolbar_ce)
            val ceView: LinearLayout = createToolbarItem(ceTitle, ceDrawable)

            val ceCount = ceView.findViewById<FMSTextView>(R.id.menu_icon_overlay)
            ceCount.text = "CME"

            val fragmentActivity: FMSFragmentActivity = getFragmentActivity()
            val activity: MCMainActivity = fragmentActivity as MCMainActivity
            val userID = accountHelper.getAuth0AccessToken()
            val userUUID = accountHelper.getAuth0IdToken()
            if (userID?.isNotEmpty() == true && userUUID?.isNotEmpty() == true) {
                val app: FMSApplication = FMSApplication.getInstance()
                val httpClient = app.sharedHttpClient()

                val requestBuilder: Request.Builder = Request.Builder()
                // The GET request for the configured credits URL is handed, with the shared HTTP
                // client, the activity and the overlay label, to the runnable on the new thread.
                val url: String = app.getString(R.string.syvirex_cme_credits_url)
                requestBuilder.url(url)
                requestBuilder.get()
                val request = requestBuilder.build()

                // Runs the request off the main thread
                val thread: Thread = Thread(AmplitudeClientLambda0(httpClient, request, activity, ceCount, 1))
                thread.start()
            }

            val ceBarButtonItem: FMSBarButtonItem = FMSBarButtonItem(fragmentActivity, ceView)
            ceBarButtonItem.setOnClickListener(DMPHomeFragmentLambda1(this, 2))
            toolbarItems.add(ceBarButtonItem)
            toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(fragmentActivity))
        }

        // Shows the toolbar that was hidden earlier in this method and installs the built items.
        getNavigationController().setToolbarHidden(false)
        getNavigationController().toolbar.setItems(toolbarItems)

        this.updateFilterDescription()

        // Restores both switches from fms_preferences, defaulting to off when a key is absent;
        // setChecked notifies a switch's listener only when its value actually changes.
        val preferences = ViewKt.getPreferences("fms_preferences")
        followedToggle.setChecked(preferences.getBoolean("showAlertsForFollowedTopicsOnly", false))

        val ppcPreferences = ViewKt.getPreferences("fms_preferences")
        ppcToggle.setChecked(ppcPreferences.getBoolean("showPracticeChangingAlertsOnly", false))
    }

    /**
     * Opens a CME page in a Custom Tab whose toolbar uses the primary colour. Without a token it
     * opens the about page. With one it opens the claim URL with the token added as the
     * transfertoken query parameter, which Uri.Builder encodes.
     */
    fun reallyStartCME(auth0_token: String?) {
        val activity = getFragmentActivity() as MCMainActivity

        val target: String = if (auth0_token == null) {
            val about: String = activity.getString(R.string.syvirex_about_cme_url)
            about
        } else {
            val claim: String = activity.getString(R.string.syvirex_claim_cme_url)
            val claimUri: Uri.Builder = Uri.parse(claim).buildUpon()
            // Example: a claim URL with no query gains ?transfertoken= and the encoded token; one
            // that already has a query gets &transfertoken= appended instead.
            val uri: Uri.Builder = claimUri.appendQueryParameter("transfertoken", auth0_token)
            val refinedUri: Uri = uri.build()
            val targetUri = refinedUri.toString()
            targetUri
        }

        val intentBuilder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
        val toolbarColor =
            activity.getResources().getColor(R.color.dmpPrimaryColor)
        intentBuilder.setToolbarColor(toolbarColor)
        val customTabsIntent: CustomTabsIntent = intentBuilder.build()
        val targetUri = Uri.parse(target)
        customTabsIntent.launchUrl(activity, targetUri)
    }


}
