/*
 * Groups the notification types for update phases as static nested subclasses of DMPNotification.
 * Most are empty markers whose class alone tells which phase started, progressed, completed or
 * failed. Three base types, UpdatePhaseStart, UpdateDownloadProgress and UpdateError, let a
 * receiver handle starts, progress or errors of many phases through one type, while the subclasses
 * tell the phases apart. A few completion events also carry an output file.
 */
package com.syvirex.dmp.updates;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.DMPNotification;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;

import java.io.File;

public class UpdateEvents
{

    public static class UpdateAssetsUnzipStart extends UpdatePhaseStart
    {

    }

    public static class UpdateAssetsUnzipComplete extends DMPNotification
    {
        public File outputFile;
    }

    public static class UpdateAssetsUnzipProgress extends UpdateDownloadProgress
    {

    }

    public static class UpdateAssetsZipDownloadError extends UpdateError
    {

    }

    public static class UpdateAssetsAllZipDownloadComplete extends DMPNotification
    {

    }



    public static class UpdateAssetsZipDownloadStart extends UpdatePhaseStart
    {

    }

    public static class UpdateAssetsZipDownloadProgress extends UpdateDownloadProgress
    {

    }

    public static class UpdateAssetsZipDownloadComplete extends DMPNotification
    {

    }

    public static class UpdateDBDownloadError extends UpdateError
    {

    }

    public static class UpdateDBDownloadStart extends UpdatePhaseStart
    {

    }

    public static class UpdateDBDownloadProgress extends UpdateDownloadProgress
    {
        
    }

    public static class UpdateDBDownloadComplete extends DMPNotification
    {
        /**
         * File produced by the database download, set by whoever posts the event.
         */
        public File outputFile;
    }

    public static class UpdateAssetsDownloadStart extends UpdatePhaseStart
    {

    }

    public static class UpdateAssetsDownloadProgress extends UpdateDownloadProgress
    {

    }

    public static class UpdateAssetsDownloadComplete extends DMPNotification
    {

    }

    public static class UpdateAssetsDownloadError extends UpdateError
    {

    }

    public static class UpdateIncrementalDownloadStart extends UpdatePhaseStart
    {

    }

    public static class UpdateIncrementalDownloadProgress extends UpdateDownloadProgress
    {
    }

    public static class UpdateIncrementalDownloadComplete extends DMPNotification
    {
        public File outputFile;
    }

    public static class UpdateIncrementalDownloadError extends UpdateError
    {

    }

    /**
     * Base for the error events. The exception stays null when the no-argument constructor is
     * used.
     */
    public static class UpdateError extends DMPNotification
    {
        public Exception exception;


        public UpdateError(Exception exception)
        {
            this.exception = exception;
        }

        public UpdateError()
        {
        }


    }

    /**
     * Base for most start events. The on-demand waiting-for-connection events extend
     * DMPNotification directly instead, so a handler for this type does not receive them.
     */
    public static class UpdatePhaseStart extends DMPNotification
    {

    }

    /**
     * Base for the progress events; all progress detail is carried in downloadProgressEvent.
     */
    public static class UpdateDownloadProgress extends DMPNotification
    {
        public DownloadProgressEvent downloadProgressEvent;
    }

    public static class UpdateOnDemandAssetsDownloadProgress extends DMPNotification
    {
        public Integer idInDoc;
        public DMPAsset assets;
    }

    public static class UpdateOnDemandAssetsDownloadStart extends UpdatePhaseStart
    {

    }

    public static class UpdateOnDemandAssetsDownloadError extends UpdateError
    {

    }

    public static class UpdateOnDemandAssetsDownloadComplete extends DMPNotification
    {

    }

    public static class UpdateInitialDownloadComplete extends DMPNotification
    {

    }

    public static class UpdateAvailable extends DMPNotification
    {
        /**
         * The content update kind, as parsed by UpdateContentState, that is announced to
         * receivers.
         */
        public DMPUpdateState.UpdateContentState state;
    }

    public static class UpdateOnDemandWaitingForConnectionStart extends DMPNotification
    {

    }


    public static class UpdateOnDemandWaitingForConnectionStop extends DMPNotification
    {

    }

    public static class UpdateChangesDownloadStart extends UpdatePhaseStart
    {

    }

    public static class UpdateChangesDownloadProgress extends UpdateDownloadProgress
    {

    }

    public static class UpdateChangesDownloadComplete extends DMPNotification
    {
        public File outputFile;
    }

    public static class UpdateChangesDownloadError extends UpdateError
    {

    }

}
