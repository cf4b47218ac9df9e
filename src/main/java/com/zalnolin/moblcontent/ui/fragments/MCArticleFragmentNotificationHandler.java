/*
 * Reacts to notifications posted to the fragment: id 0 reapplies the font size, id 1 handles a
 * one-shot section choice from the index screen, and every other id handles on-demand asset
 * download events. Id 1 works with the page-finished step of MCArticleFragmentLambda0: a url
 * picked before the page finished is kept in urlToLoadWhenFinished and loaded there. The download
 * branch rewrites image sources in the page through changeImgSrc as assets become available or
 * while a connection is awaited.
 */
package com.zalnolin.moblcontent.ui.fragments;

import androidx.core.view.MenuHostHelper;
import androidx.work.impl.WorkerWrapper$Builder;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationHandler;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadComplete;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandWaitingForConnectionStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandWaitingForConnectionStop;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.utils.MCStorageHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

public final class MCArticleFragmentNotificationHandler implements FMSNotificationHandler {
    public final int actionId;
    public final MCArticleFragment fragment;

    public MCArticleFragmentNotificationHandler(MCArticleFragment fragment, int actionId) {
        this.actionId = actionId;
        this.fragment = fragment;
    }

    @Override // com.zalnolin.fmslib.FMSNotificationHandler
    public final void handleNotification(MenuHostHelper notification) {
        switch (this.actionId) {
            case 0: {
                MCArticleFragment fragment = this.fragment;
                int fontSize = WorkerWrapper$Builder.getInstance().getFontSize();
                // The size from WorkerWrapper$Builder.getInstance().getFontSize() goes straight
                // into the script, so 18 gives setFontSize(18);.
                fragment.mWebview.evaluateJavascript("setFontSize(" + fontSize + ");", null);
                return;
            }
            case 1: {
                MCArticleFragment fragment = this.fragment;
                // The observer is dropped before anything else, so a later selection needs a new
                // registration, which case 10 of MCArticleFragmentLambda0 makes.
                MenuHostHelper.getInstance().removeObserver(fragment.sectionSelectedNotificationObserver);
                fragment.sectionSelectedNotificationObserver = null;
                // The notification's mProviderToLifecycleContainers field holds the user info map;
                // a missing map or a missing urlToLoad leaves the page as it is.
                HashMap userInfo = (HashMap) notification.mProviderToLifecycleContainers;
                if (userInfo != null) {
                    String urlToLoad = (String) userInfo.get("urlToLoad");
                    if (urlToLoad != null) {
                        fragment.urlToLoadWhenFinished = urlToLoad;
                        // If the page has finished loading, the url is loaded now; otherwise it
                        // waits in urlToLoadWhenFinished for the page-finished step.
                        if (fragment.isPageFinished) {
                            fragment.mWebview.loadUrl(urlToLoad);
                        }
                    }
                }
                return;
            }
            default: {
                MCArticleFragment fragment = this.fragment;
                // Start, Error and Complete events pass through with no effect; only Progress,
                // WaitingForConnectionStart and WaitingForConnectionStop do work.
                if (!(notification instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadStart)) {
                    if (notification instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress) {
                        MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress progress = (MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress) notification;
                        Integer idInDoc = progress.idInDoc;
                        MCAsset asset = progress.assets;
                        // The image tagged idInDoc is swapped only when the document has a cached
                        // source for this asset; an empty string leaves its current src alone.
                        String cachedSrc = fragment.document.getCachedSrc(asset.assetId);
                        if (!cachedSrc.isEmpty()) {
                            fragment.changeImgSrc(idInDoc, cachedSrc);
                        }
                    } else if (!(notification instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadError)
                            && !(notification instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadComplete)) {
                        if (notification instanceof MCUpdateEvents$UpdateOnDemandWaitingForConnectionStart) {
                            // Point every pending image at a local file, or at the placeholder
                            HashMap assetsToDownload = fragment.document.getAssetsToDownload();
                            for (Integer id : (Set<Integer>) assetsToDownload.keySet()) {
                                MCAsset asset = (MCAsset) assetsToDownload.get(id);
                                // A null asset is logged and skipped so the remaining images still
                                // get updated.
                                if (asset == null) {
                                    FMSLog.e("MCArticleFragment.updateAllImagesSrc: Asset for id " + id + " was null");
                                    continue;
                                }
                                MCStorageHelper storageHelper = fragment.storageHelper;
                                String contentId = fragment.document.documentId.contentId;
                                // Each asset is looked for in this content's own image folder and
                                // in the shared cached image folder; an empty result from
                                // findFileAndGetNewSrc means neither has it.
                                File categoryFolderForContentId = storageHelper.getCategoryFolderForContentId(contentId, MCAssetCategories.AssetCategoryImage);
                                File cachedCategoryFolder = fragment.storageHelper.getCachedCategoryFolder(MCAssetCategories.AssetCategoryImage);
                                String newSrc = fragment.document.findFileAndGetNewSrc(categoryFolderForContentId, cachedCategoryFolder, asset.assetId);
                                if (newSrc.isEmpty()) {
                                    newSrc = "placeholderImgUnavailable.png";
                                }
                                fragment.changeImgSrc(id, newSrc);
                            }
                        } else if (notification instanceof MCUpdateEvents$UpdateOnDemandWaitingForConnectionStop) {
                            // With the connection back, the fragment starts downloading the assets
                            // it still lacks.
                            fragment.startDownloadMissingAssets();
                        }
                    }
                }
                return;
            }
        }
    }
}
