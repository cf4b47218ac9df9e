/*
 * One click listener serves three unrelated buttons, chosen by classId. With 0 it logs a
 * navigation event and pushes the specialties category tree; with 1 it opens a drug-list entry as
 * a document. Any other value opens text as a URL in a Custom Tab. The untyped fields hold
 * different objects per case and are cast in onClick, so each classId needs matching field types.
 */
package com.zalnolin.dmx

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import com.syvirex.dmp.R
import com.zalnolin.moblcontent.data.MCDocumentId
import com.zalnolin.moblcontent.ui.MCMainActivity
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment
import com.zalnolin.moblcontent.ui.fragments.MCCategoryTreeListFragment
import com.zalnolin.moblcontent.ui.fragments.MCDrugListFragment
import com.zalnolin.moblcontent.ui.fragments.MCHamburgerAcknowledgementsFragment
import io.sentry.DateUtils
import java.util.HashMap

class DMPHomeFragmentClickListener0(
    val target: Any?,
    val argument: Any?,
    val text: String?,
    val classId: Int
) : View.OnClickListener {

    /**
     * Stores title in argument and contentId in text with classId 0, the slots that case 0 reads
     * them back from.
     */
    constructor(fragment: DMPHomeFragment, contentId: String?, title: String?) : this(fragment, title, contentId, 0)

    override fun onClick(it: View) {
        val classId = this.classId
        val argument = this.argument
        val text = this.text
        val target = this.target
        when (classId) {
            0 -> {
                val fragment = target as DMPHomeFragment
                val title = argument as String?
                val contentId = text
                val params: HashMap<String, String> = HashMap()
                // Analytics parameters mark the tap as app navigation to Specialties.
                params["affordance"] = "app-nav"
                params["navigate_to"] = "Specialties"
                DateUtils.logEvent("Navigation Item - clicked", params)
                // The category tree receives the specialties identifier from resources, plus the
                // title and content id captured when the listener was built.
                val uuid: String = fragment.getString(R.string.dmp_view_all_specialties_uuid)
                val args: Bundle = Bundle()
                args.putString("identifier", uuid)
                args.putString("title", title)
                args.putString("contentId", contentId)
                val frag: MCBaseFragment = MCBaseFragment.newInstance(MCCategoryTreeListFragment::class.java, "", args)
                fragment.getNavigationController().push(frag, true)
                return
            }
            1 -> {
                val drugListAdapter: MCDrugListFragment.DrugListAdapter = target as MCDrugListFragment.DrugListAdapter
                val item: MCDrugListFragment.Entry = argument as MCDrugListFragment.Entry
                val query: String? = text
                // this$0 is the adapter's enclosing fragment, which supplies the content id, the
                // activity and the navigation controller.
                val outerFragment: MCDrugListFragment = drugListAdapter.`this$0`
                val activity: MCMainActivity? = outerFragment.getActivity() as MCMainActivity?
                if (activity != null) {
                    // Opens with an empty anchor and the query as the search term; skipped when
                    // the fragment has no activity.
                    activity.openDocumentWithAnchorTitleAndSearchTerm(MCDocumentId(outerFragment.contentId, item.packedId), "", query, null, outerFragment.getNavigationController())
                }
            }
            else -> {
                // The fragment is used only for its resources, to get the toolbar colour.
                val fragment: Fragment = target as MCHamburgerAcknowledgementsFragment
                val activity = argument as Activity
                val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(fragment.getResources().getColor(R.color.dmpPrimaryColor))
                builder.build().launchUrl(activity, Uri.parse(text))
                return
            }
        }
    }
}
