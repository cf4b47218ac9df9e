/*
 * Dispatches a click to one of eleven unrelated actions chosen by classId: cases 0 to 9, plus a
 * default branch. For each action, target is cast to the type that action needs. The actions cover
 * menus, alerts, clearing text fields, dismissing search, and the end-icon behaviours of text
 * input fields. Case 6 resets the update-status state and sends one update request for each
 * content id the application reports.
 */
package com.zalnolin.dmx

import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.core.app.NavUtils
import com.amplitude.api.MiddlewareRunner
import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload
import com.zalnolin.fmslib.ui.FMSAlertAction
import com.zalnolin.fmslib.ui.FMSAlertController
import com.zalnolin.moblcontent.MCApplication
import com.zalnolin.moblcontent.net.MCProtocol
import com.zalnolin.moblcontent.net.request.MCForceFullUpdateRequest
import com.zalnolin.moblcontent.net.request.MCUpdateRequest
import com.zalnolin.moblcontent.ui.MCMainActivity
import com.zalnolin.moblcontent.ui.fragments.MCCalculatorListFragment
import com.zalnolin.moblcontent.ui.fragments.MCFeedbackFragment
import com.zalnolin.moblcontent.ui.fragments.MCInitialInstallProgressFragment
import com.zalnolin.moblcontent.ui.fragments.MCSearchInputFragment
import com.zalnolin.moblcontent.ui.fragments.MCUpdateStatusFragment
import com.zalnolin.moblcontent.updates.MCUpdateHelper
import com.zalnolin.moblcontent.updates.model.MCEnvironment
import com.zalnolin.moblcontent.utils.MCDatabaseHelper
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.ClearTextEndIconDelegate
import com.google.android.material.textfield.DropdownMenuEndIconDelegate
import com.google.android.material.textfield.PasswordToggleEndIconDelegate
import io.sentry.JsonObjectWriter

class DMPHomeFragmentLambda3(private val classId: Int, private val target: Any?): View.OnClickListener {

    override fun onClick( v: View? ) {
        when ( classId ) {
            0 -> ( target as MCMainActivity ).showHamburgerMenu()
            1 -> {
                // The clicked view's tag carries the alert action; its handler runs before the
                // alert is dismissed, and a null handler only dismisses.
                val listener = v!!.tag as FMSAlertAction
                listener.handler?.handler()
                ( target as FMSAlertController ).dismiss()
            }
            2 -> {
                val fragment = target as MCCalculatorListFragment
                fragment.searchView!!.setText("")
                // v is the clear button itself, which is hidden once the query is emptied.
                v!!.visibility = View.GONE
                if (fragment.searchView != null) {
                    NavUtils.hideVirtualKeyboard(fragment.searchView!!)
                }
                // Focus moves to the list after the keyboard is hidden.
                fragment.listView.requestFocus()
            }
            3 -> (target as MCFeedbackFragment).editTextMsg.setText("")
            4 -> {
                val fragment = target as MCInitialInstallProgressFragment
                (fragment.activity as MCMainActivity).updateLaunchState()
            }
            5 -> {
                val fragment = target as MCSearchInputFragment
                NavUtils.hideVirtualKeyboard(v!!)
                // The safe call leaves the screen as it is when there is no navigationController.
                fragment.navigationController?.dismiss(true, null)
            }
            6 -> {
                val mView = target as MCUpdateStatusFragment
                // The dialog flag, counter and availability flag are reset before a new round of
                // checks begins.
                mView.isDialogShowing = false
                mView.updateAvailabilityCounter = 0
                mView.anUpdateWasAvailable = false

                // request an update check for every installed content set
                val updateHelper = MCUpdateHelper.getInstance()
                FMSLog.i("MCUpdateHelper.checkForUpdateAvailable()")
                // One request is sent for each content id; an empty list sends none.
                for (contentId in (FMSApplication.getInstance() as MCApplication).contentIds) {
                    val databaseHelper = MCDatabaseHelper.getInstanceForContentId(contentId)
                    val map = HashMap<String, Any?>()
                    // Each request event records the content id together with its database's
                    // current version.
                    map["current-version"] = databaseHelper.versionDb
                    map["content-id"] = contentId
                    JsonObjectWriter.addEntry("dm-content-update-requested", map)
                    val payload = FMSWebserviceCommonRequestPayload(MCEnvironment(contentId))
                    val custIds = updateHelper.application.custIds
                    // The force flag is only read here, never reset, so it chooses a full or an
                    // incremental request for every content id in this loop.
                    if (updateHelper.forceFullDownloadNextUpdate.get()) {
                        payload.request = MCForceFullUpdateRequest(custIds)
                    } else {
                        payload.request = MCUpdateRequest(custIds)
                    }
                    // Each response is handled by a MiddlewareRunner wrapping the shared update
                    // helper.
                    MCProtocol.sendUpdatesRequest(payload, MiddlewareRunner(updateHelper))
                }
            }
            7 -> {
                val picker = target as MaterialDatePicker<*>
                picker.dateSelector
                throw NullPointerException()
            }
            8 -> {
                // The text is cleared and the icon refreshed only when the delegate has an edit
                // text.
                val textInputLayout = target as ClearTextEndIconDelegate
                if ( textInputLayout.editText != null ) {
                    textInputLayout.editText!!.text?.clear()
                    textInputLayout.refreshIconState()
                }
            }
            9 -> (target as DropdownMenuEndIconDelegate).showHideDropdown()
            else -> {
                val textInputLayout = target as PasswordToggleEndIconDelegate
                if (textInputLayout.editText != null) {
                    // The cursor position is saved because swapping the transformation method
                    // resets it; a negative value means no selection and is not restored.
                    val selection = textInputLayout.editText.selectionEnd
                    // The field toggles between masked and plain text based on its current
                    // transformation method.
                    if (textInputLayout.editText != null && textInputLayout.editText.transformationMethod is PasswordTransformationMethod)
                        textInputLayout.editText.transformationMethod = null
                    else
                        textInputLayout.editText.transformationMethod = PasswordTransformationMethod.getInstance()
                    if (selection >= 0)
                        textInputLayout.editText.setSelection(selection)
                    textInputLayout.refreshIconState()
                }
            }
        }
    }
}
