/*
 * Groups the payload types for the update process, one nested class per signal: start, progress,
 * completion and error for on-demand asset downloads, the database download, asset and asset-zip
 * downloads, change and incremental downloads, and unzipping. Subscribers can match on the shared
 * base classes UpdatePhaseStart, UpdateError and UpdateDownloadProgress to handle any phase's
 * start, failure or progress in one handler. Completion classes share no base, and some carry
 * their own output file. Fields are public and set by whoever posts the event; nothing here fills
 * or checks them.
 */
package com.syvirex.dmp.utils.rxbus;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.updates.DMPUpdateState;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;

import java.io.File;

public class UpdateEvents {

    /**
     * Empty marker base, so a single subscription on this type receives every phase's start event.
     */
    public static class UpdatePhaseStart{}

    /**
     * Base for every phase error; the failing exception travels in this field.
     */
    public static class UpdateError {
        public Exception exception;
    }

    /**
     * Base for progress events that carry a DownloadProgressEvent, shared by the download phases
     * and the unzip phase.
     */
    public static class UpdateDownloadProgress {
        public DownloadProgressEvent downloadProgressEvent;
    }

    public static class UpdateOnDemandAssetsDownloadStart extends UpdatePhaseStart{
    }

    /**
     * Does not extend UpdateDownloadProgress, so a handler on that base never sees it; it reports
     * per-asset progress as an id plus the asset instead.
     */
    public static class UpdateOnDemandAssetsDownloadProgress {
        public Integer idInDoc;
        public DMPAsset assets;
    }

    /**
     * Completion events have no common base, so each one must be subscribed to by its own type.
     */
    public static class UpdateOnDemandAssetsDownloadComplete {
    }

    public static class UpdateOnDemandAssetsDownloadError extends UpdateError {
    }

    public static class UpdateOnDemandWaitingForConnectionStart {
    }

    public static class UpdateOnDemandWaitingForConnectionStop {
    }

    public static class UpdateAvailable{
        public DMPUpdateState.UpdateContentState state;
    }

    public static class UpdateDBDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateDBDownloadProgress extends UpdateDownloadProgress {
    }

    public static class UpdateDBDownloadComplete {
        public File outputFile;
    }

    public static class UpdateDBDownloadError extends UpdateError {
    }

    public static class UpdateAssetsDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateAssetsDownloadProgress extends UpdateDownloadProgress {
    }

    public static class UpdateAssetsDownloadComplete {
    }

    public static class UpdateAssetsDownloadError extends UpdateError {
    }

    public static class UpdateInitialDownloadComplete {
    }

    public static class UpdateChangesDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateChangesDownloadProgress extends UpdateDownloadProgress {
    }

    public static class UpdateChangesDownloadComplete {
        public File outputFile;
    }

    public static class UpdateChangesDownloadError extends UpdateError {
    }

    public static class UpdateIncrementalDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateIncrementalDownloadProgress extends UpdateDownloadProgress {
    }

    public static class UpdateIncrementalDownloadComplete {
        public File outputFile;
    }

    public static class UpdateIncrementalDownloadError extends UpdateError {
    }

    public static class UpdateErrorCellConnectOnFirstTime{
    }

    public static class UpdateAssetsZipDownloadStart extends UpdatePhaseStart {
    }

    public static class UpdateAssetsZipDownloadProgress extends UpdateDownloadProgress {
    }

    public static class UpdateAssetsZipDownloadComplete {
    }

    public static class UpdateAssetsZipDownloadError extends UpdateError {
    }

    public static class UpdateAssetsUnzipStart extends UpdatePhaseStart {
    }

    /**
     * Unzip progress reuses the download progress base, so a handler for UpdateDownloadProgress
     * also receives unzip progress.
     */
    public static class UpdateAssetsUnzipProgress extends UpdateDownloadProgress {
    }

    public static class UpdateAssetsUnzipComplete {
        public File outputFile;
    }

    /**
     * Separate from UpdateAssetsZipDownloadComplete, which has no fields; this one carries no file
     * either.
     */
    public static class UpdateAssetsAllZipDownloadComplete {
    }

}
