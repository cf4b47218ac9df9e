/*
 * Reacts to notifications according to classId. Values 0 and 2 post an MCMainActivityRunnable to
 * the UI thread, 1 shows a migration dialog sized by a byte count carried in the notification, and
 * any other value handles update and authentication events. In that last case
 * activity.updateDataDone decides what happens. Before update data is done, a download-manager
 * failure restarts the initial install, and update errors show a dialog or close the app through
 * the alert helper. Afterwards, only insufficient-storage failures of database, incremental or
 * assets-zip downloads are shown, and other update errors are ignored.
 */
package com.zalnolin.moblcontent.ui

import android.text.format.Formatter

import androidx.activity.EdgeToEdgeExternalSyntheticLambda0
import androidx.core.view.MenuHostHelper
import androidx.work.impl.WorkerWrapper

import com.amplitude.api.DeviceInfo
import com.syvirex.dmp.R
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.fmslib.FMSNotificationHandler
import com.zalnolin.fmslib.FMSUtils
import com.zalnolin.fmslib.ui.FMSAlertController
import com.zalnolin.fmslib.ui.FMSFragmentExternalSyntheticLambda3
import com.zalnolin.fmslib.ui.FMSTextView
import com.zalnolin.moblcontent.ui.fragments.MCAuthenticationFragment
import com.zalnolin.moblcontent.updates.MCUpdateEvents
import com.zalnolin.moblcontent.updates.MCUpdateHelper
import com.zalnolin.moblcontent.utils.AlertDialogHelperExternalSyntheticLambda0
import com.zalnolin.moblcontent.utils.network.InsufficientStorageException

import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeoutException

class MCMainActivityNotificationHandler(
    private val activity: MCMainActivity,
    private val classId: Int
) : FMSNotificationHandler {
    override fun handleNotification(notification: MenuHostHelper) {
        when (classId) {
            // Runnable 3 calls updateLaunchState on the UI thread.
            0 -> activity.runOnUiThread(MCMainActivityRunnable(activity, 3))
            1 -> {
                val notificationObject = notification.mMenuProviders
                // The byte count is expected in mMenuProviders as a Long; any other type,
                // including null, ends handling without a dialog.
                if (notificationObject !is Long) {
                    return
                }
                val view = activity.layoutInflater
                    .inflate(
                        R.layout.mc_migrate_on_main_database,
                        null, false
                    )
                val textView = view.findViewById<FMSTextView>(R.id.textView)
                val additionalMessage: String
                // When the database object's get() returns true, the optional extra paragraph is
                // left out, so the format's third argument is an empty string.
                if ((WorkerWrapper.Builder.getInstance().mWorkDatabase as DeviceInfo).get())
                    additionalMessage = ""
                else additionalMessage =
                    activity.getString(R.string.mc_migrate_on_main_database_message_fragment)
                // Locale.ENGLISH keeps format-driven number formatting independent of the device
                // locale. The arguments are the app name, the readable byte count and the optional
                // paragraph, in that order.
                textView.text =
                    String.format(
                        Locale.ENGLISH,
                        activity.getString(R.string.mc_migrate_on_main_database_message_format),
                        activity.getString(R.string.app_name),
                        FMSUtils.humanReadableByteCount(notificationObject),
                        additionalMessage
                    )
                val controller = FMSAlertController(
                    activity,
                    activity.getString(R.string.mc_migrate_on_main_database_title),
                    "",
                    view,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
                )
                controller.show()
                // The returned observer handle is kept on the activity; the registration under
                // "MCNotification" is given both the activity and this dialog's controller.
                activity.mainDatabaseIncrementalFinishedObserver =
                    MenuHostHelper.getInstance().addObserver(
                        "MCNotification",
                        FMSFragmentExternalSyntheticLambda3(4, activity, controller)
                    )
            }

            // Runnable 2 shows the missing-scopes alert with a single OK action.
            2 -> activity.runOnUiThread(MCMainActivityRunnable(activity, 2))
            else -> {
                val updateDataDone = activity.updateDataDone
                if (notification is MCUpdateEvents.DownloadManagerException) {
                    // A download-manager failure restarts the initial install only while update
                    // data is not yet done; after that it is ignored.
                    if (!updateDataDone.get()) {
                        MCUpdateHelper.getInstance().startInitialInstall()
                    }
                } else if (notification is MCUpdateEvents.UpdateError) {
                    val updateError = notification
                    val alertDialogHelper = activity.alertDialogHelper
                    if (!updateDataDone.get()) {
                        val exception = updateError.exception
                        // The inner checks split the IO case. TimeoutException and
                        // InterruptedIOException (which includes java.net.SocketTimeoutException)
                        // get the time-out dialog. UnknownHostException gets the connection
                        // dialog. Any other IOException closes the app with its message.
                        if ((exception is IOException) || (exception is TimeoutException)) {
                            if ((exception is TimeoutException) || (exception is InterruptedIOException)) {
                                val application = alertDialogHelper.application
                                activity.runOnUiThread(
                                    EdgeToEdgeExternalSyntheticLambda0(
                                        activity,
                                        application.getString(R.string.error_time_out),
                                        application.getString(R.string.error_time_out_connection_cant_fatchUpdates),
                                        application.getString(R.string.app_button_title_close),
                                        AlertDialogHelperExternalSyntheticLambda0(activity, 2),
                                        3
                                    )
                                )
                            } else {
                                if (exception is UnknownHostException) {
                                    val application = alertDialogHelper.application
                                    activity.runOnUiThread(
                                        EdgeToEdgeExternalSyntheticLambda0(
                                            activity,
                                            application.getString(R.string.error_),
                                            application.getString(R.string.error_connection_cant_fatchUpdates),
                                            application.getString(R.string.app_button_title_close),
                                            AlertDialogHelperExternalSyntheticLambda0(activity, 0),
                                            3
                                        )
                                    )
                                } else {
                                    // The !! cannot throw here because reaching this branch
                                    // required exception to pass an is check, which excludes null.
                                    alertDialogHelper.showErrorMessageAndCloseApp(
                                        activity,
                                        exception!!.message
                                    )
                                }
                            }
                        } else if (exception is InsufficientStorageException) {
                            // needFreeSpace goes through Formatter.formatFileSize, so the message
                            // shows a unit-scaled, locale-formatted size rather than a raw byte
                            // count.
                            alertDialogHelper.showErrorMessageAndCloseApp(
                                activity,
                                String.format(
                                    activity.getString(R.string.error_sd_no_free_space),
                                    Formatter.formatFileSize(
                                        activity,
                                        (updateError.exception as InsufficientStorageException).needFreeSpace
                                    )
                                )
                            )
                        } else if (exception != null) {
                            // A null exception matches none of these branches, so such an
                            // UpdateError shows nothing.
                            alertDialogHelper.showErrorMessageAndCloseApp(
                                activity,
                                exception.message
                            )
                        }
                    } else if (((updateError is MCUpdateEvents.UpdateDBDownloadError) || (updateError is MCUpdateEvents.UpdateIncrementalDownloadError) || ((updateError is MCUpdateEvents.UpdateAssetsZipDownloadError))) && (updateError.exception is InsufficientStorageException)
                    ) {
                        // After update data is done, only these three download error types with
                        // insufficient storage reach the user, as a dialog with a null action.
                        val errorMessage = String.format(
                            activity.getString(R.string.error_sd_no_free_space),
                            Formatter.formatFileSize(
                                activity,
                                (updateError.exception as InsufficientStorageException).needFreeSpace
                            )
                        )
                        val title = alertDialogHelper.application
                            .getString(R.string.error_)
                        val closeText = alertDialogHelper.application
                            .getString(R.string.app_button_title_close)
                        activity.runOnUiThread(
                            EdgeToEdgeExternalSyntheticLambda0(
                                activity, title,
                                errorMessage, closeText, null, 3
                            )
                        )
                    }
                } else if (notification is MCAuthenticationFragment.Notification) {
                    FMSLog.i("Got a notification to show the auth fragment.")
                    activity.startAuthenticationFragment(notification.showGuestAlert)
                }
            }
        }
    }
}
