/*
 * Describes one step of a content update as a type code from 0 to 10, together with the updates
 * response it applies to and the queue that owns it. getDescription turns the code into a log
 * label. getTaskInstance builds the matching MCUpdateTask, stores it in task and returns it. The
 * queue reads task to tell a step that has not started yet (null) from one that is running or has
 * ended, so task is the state the two classes share.
 */
package com.zalnolin.moblcontent.updates;

import androidx.core.view.MenuHostHelper;

import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.updates.model.MCIncrementalMigration;
import com.zalnolin.moblcontent.updates.task.DMPChangesUpdateTask;
import com.zalnolin.moblcontent.updates.task.MCAssetUpdateTask;
import com.zalnolin.moblcontent.updates.task.MCAssetZipDownloadTask;
import com.zalnolin.moblcontent.updates.task.MCDatabaseUpdateTask;
import com.zalnolin.moblcontent.updates.task.MCIncrementalMigrationTask;
import com.zalnolin.moblcontent.updates.task.MCUpdateTask;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.google.firebase.messaging.Store;

import io.sentry.hints.SessionStartHint;

import java.io.File;
import java.util.HashMap;

public final class MCUpdateQueue$TaskDefinition
{

    public final MCUpdateQueue updateQueue;
    /**
     * Step code. Codes 0 and 1 both build the same non-incremental database task and differ only
     * in their label, and any code outside 0 to 10 gets no task.
     */
    public final int type;
    public final MCUpdatesResponse updatesResponse;
    /**
     * Null until getTaskInstance runs. The queue also sets it back to null when a start fails or
     * the queue is cleared, which marks the step as not started again.
     */
    public MCUpdateTask task;

    public MCUpdateQueue$TaskDefinition(final int method, MCUpdatesResponse updatesResponse, MCUpdateQueue updateQueue)
    {
        this.updateQueue = updateQueue;
        type = method;
        this.updatesResponse = updatesResponse;
    }

    public final String getDescription()
    {
        switch (type)
        {
            case 0:
                return "Lite DB download";
            case 1:
                return "Full DB download";
            case 2:
                return "Incremental DB download";
            case 3:
                return "Incremental DB migration";
            case 4:
                return "MCAsset Zip download";
            case 5:
                return "Missed assets download";
            case 6:
                return "Changes DB download";
            case 7:
                return "Changes DB update";
            case 8:
                return "Asset cleanup";
            case 9:
                return "Initial download done";
            case 10:
                return "MCAsset Zip determination";
        }
        // Reached for any code without a case, for example 11 or -1.
        return "Not implemented value";
    }

    /**
     * Each call builds a new task and replaces any earlier one held in task. The new task gets the
     * updateQueue argument, not the field.
     */
    public final MCUpdateTask getTaskInstance(MCUpdateQueue updateQueue) {
        switch (type) {
            case 0:
            case 1: {
                this.task = new MCDatabaseUpdateTask(updateQueue, updatesResponse, false);
                break;
            }
            case 2: {
                updateQueue.newOperatingMode.get();
                this.task = new MCDatabaseUpdateTask(updateQueue, updatesResponse, true);
                break;
            }
            case 3: {
                MCIncrementalMigrationTask task = new MCIncrementalMigrationTask(updateQueue, updatesResponse);
                String contentId = task.contentId;
                HashMap instances = MCIncrementalMigration.instances;
                // One shared migration per content id
                if (instances.get(contentId) == null) {
                    // The migration is built only for the first task of this content id. Later
                    // tasks reuse the cached instance with whatever state it has by then, because
                    // nothing in this method removes entries from the static map.
                    MCIncrementalMigration migration = new MCIncrementalMigration();
                    migration.allTables = null;
                    migration.databaseHelper = MCDatabaseHelper.getInstanceForContentId(contentId);
                    migration.forceFullDownloadNextUpdate = Store.getInstance()
                            .provideForceFullDownloadNextUpdatePreferences();
                    migration.notificationCenter = MenuHostHelper.getInstance();
                    migration.telemetry = SessionStartHint.getInstance();
                    instances.put(contentId, migration);
                }
                task.incrementalMigration = (MCIncrementalMigration) instances.get(contentId);
                // The task's incremental file is the entry named incremental inside the content's
                // database folder, that is, databaseFolder/incremental.
                File databaseFolder = task.storageHelper.getDatabaseFolderForContentId(task.contentId);
                task.incremental = new File(databaseFolder, "incremental");
                this.task = task;
                break;
            }
            case 4: {
                MCAssetZipDownloadTask task = new MCAssetZipDownloadTask(updateQueue, updatesResponse);
                task.currentCategoryInt = 0;
                this.task = task;
                break;
            }
            case 5: {
                // MCAssetUpdateTask serves three steps, told apart by its first argument: 0 for
                // missed assets here, 1 for asset cleanup and 2 for the initial-download step.
                MCUpdateTask task = new MCAssetUpdateTask(0, updatesResponse, updateQueue);
                task.updateDataDone.get();
                this.task = task;
                break;
            }
            case 6: {
                // Codes 6 and 7 share DMPChangesUpdateTask, where true builds the download step
                // and false builds the update step.
                this.task = new DMPChangesUpdateTask(updateQueue, updatesResponse, true);
                break;
            }
            case 7: {
                this.task = new DMPChangesUpdateTask(updateQueue, updatesResponse, false);
                break;
            }
            case 8: {
                this.task = new MCAssetUpdateTask(1, updatesResponse, updateQueue);
                break;
            }
            case 9: {
                this.task = new MCAssetUpdateTask(2, updatesResponse, updateQueue);
                break;
            }
            case 10: {
                this.task = new MCAssetZipDeterminationTask(updateQueue, updatesResponse);
                break;
            }
            default: {
                // An unknown code leaves task null, and the method returns null.
                this.task = null;
                break;
            }
        }
        return this.task;
    }
}
