/*
 * Exposes a native ad's JSON fields through getters and can cache its icons, creative image and
 * video as local files. The constructor creates a Banner or FileLoader only for asset keys that
 * hold a non-null value. preload() gives each one its URL and one shared NativePreloadListener.
 * When caching is set for the placement, it starts each load and counts it; once every started
 * task has reported, success or error alike, resourcesLoaded is set and success is broadcast. The
 * bitmap getters decode the cached files on each call and return null when a file is missing.
 */
package io.display.sdk.ads.supers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.Ad;
import io.display.sdk.ads.components.Banner;
import io.display.sdk.ads.tools.FileLoader;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAd extends Ad {

    public static final int ICON_SIZE_100 = 100;
    public static final int ICON_SIZE_200 = 200;

    private Banner icon100;
    private Banner icon200;
    private Banner creative;
    private FileLoader videoLoader;

    /**
     * Loads started versus loads that have reported; both are reset at each caching preload.
     */
    private int startedLoadingTasksCounter;
    private int finishedLoadingTasksCounter;
    private boolean resourcesLoaded;

    public NativeAd(String id, JSONObject data, JSONObject offering) {
        super(id, data, offering);

        if (hasAssetUrl("icon100")) {
            this.icon100 = new Banner();
        }
        if (hasAssetUrl("icon200")) {
            this.icon200 = new Banner();
        }
        if (hasAssetUrl("creativeUrl")) {
            this.creative = new Banner();
        }
        if (hasAssetUrl("videoUrl")) {
            videoLoader = new FileLoader();
        }
    }

    /**
     * A key holding JSON null counts as absent, so no loader is created for it.
     */
    private boolean hasAssetUrl(String assetKeyName) {
        return (data.has(assetKeyName) && !data.opt(assetKeyName).equals(JSONObject.NULL));
    }

    public boolean isCached() {
        return this.resourcesLoaded;
    }

    public String getDescription() {
        return data.optString("shortDescription");
    }

    public String getAppName() {
        return data.optString("appName");
    }

    public String getPackageName() {
        return data.optString("pkgName");
    }

    /**
     * Returns null, not an empty array, when "appCategories" is missing or is not an array.
     */
    public String[] getAppCategories() {
        JSONArray appCategoriesJSON = data.optJSONArray("appCategories");

        if (appCategoriesJSON != null) {
            String[] appCategories = new String[appCategoriesJSON.length()];

            for (int i = 0; i < appCategoriesJSON.length(); i++) {
                appCategories[i] = appCategoriesJSON.optString(i);
            }

            return appCategories;
        }

        return null;
    }

    public double getRating() {
        return data.optDouble("rating", 0);
    }

    public String getContentRating() {
        return data.optString("contentRating");
    }

    public String getNumberOfDownloads() {
        return data.optString("numDownloads");
    }

    public String getCallToAction() {
        return data.optString("callToAction");
    }

    /**
     * Any size is accepted: 100 reads "icon100", while an unknown key yields an empty string.
     */
    public String getIconUrl(int size) {
        String name = "icon" + size;
        String url = data.optString(name);
        if (!url.isEmpty() && !url.startsWith("http:") && !url.startsWith("https:")) {
           url = "http:" + url;
        }
        return url;
    }

    /**
     * Sizes other than ICON_SIZE_100 and ICON_SIZE_200 leave imagePath null, so the result is
     * null.
     */
    public Bitmap getIconBitmap(int size) {
        String imagePath = null;
        switch (size) {
            case ICON_SIZE_100:
                if (icon100 != null) {
                    imagePath = icon100.getImageUri().getPath();
                }
                break;

            case ICON_SIZE_200:
                if (icon200 != null) {
                    imagePath = icon200.getImageUri().getPath();
                }
                break;
        }

        // Null also comes back when the asset was never cached or its file is gone.
        if (imagePath == null || !new File(imagePath).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(imagePath);
    }

    public String getCreativeUrl() {
        String url = data.optString("creativeUrl");
        if (!url.isEmpty() && !url.startsWith("http:") && !url.startsWith("https:")) {
            url = "http:" + url;
        }
        return url;
    }

    public Bitmap getCreativeBitmap() {
        if (creative == null) {
            return null;
        }

        String imagePath = creative.getImageUri().getPath();
        if (!new File(imagePath).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(imagePath);
    }

    public int getCreativeWidth() {
        return data.optInt("creativeWidth");
    }

    public int getCreativeHeight() {
        return data.optInt("creativeHeight");
    }

    private String getVideoUrl() {
        String url = data.optString("videoUrl");
        if (!url.isEmpty() && !url.startsWith("http:") && !url.startsWith("https:")) {
            url = "http:" + url;
        }
        return url;
    }

    /**
     * When a loader exists, this returns the loader's URI; otherwise it parses the remote URL.
     */
    public Uri getVideoUri() {
        if (videoLoader != null) {
            return videoLoader.getUri();
        } else {
            return Uri.parse(getVideoUrl());
        }
    }

    public int getVideoWidth() {
        return data.optInt("videoWidth");
    }

    public int getVideoHeight() {
        return data.optInt("videoHeight");
    }

    public void sendImpression() {
        callImpressionBeacon();
    }

    /**
     * onAdShown is triggered first. Each call sends every non-empty beacon again, so repeated
     * calls are counted repeatedly.
     */
    private void callImpressionBeacon() {
        Controller.getInstance().triggerPlacementAction("onAdShown", getPlacementId());
        String impUrl = data.optString("impressionBeacon");
        if (!impUrl.isEmpty()) {
            this.callBeacon(impUrl);
        }

        String extraImpBeacon = data.optString("extraImpBeacon");
        if (!extraImpBeacon.isEmpty()) {
            this.callBeacon(extraImpBeacon);
        }
    }

    public void sendClick(Context context) {
        callClickBeacon(context);
    }

    /**
     * An empty clickUrl skips the redirect, and onAdClick is not triggered either.
     */
    private void callClickBeacon(Context context) {
        String clickUrl = data.optString("clickUrl");
        if (!clickUrl.isEmpty()) {
            redirect(context, clickUrl);
        }
    }

    private void redirect(Context context, String url) {
        // Triggered before the intent is built, so the click is reported even if startActivity
        // throws.
        Controller.getInstance().triggerPlacementAction("onAdClick", placementId);
        try {
            Intent intent = new Intent(context, DioActivity.class);
            intent.putExtra("clk", url);
            intent.putExtra("cmd", "redirect");

            String offerType = offering.optString("type");
            // Only "app" offers carry the app id and campaign extras.
            if (offerType.equals("app")) {
                intent.putExtra("appId", offering.optString("id"));
                intent.putExtra("cpnId", offering.optString("cpn"));
            }

            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
            // an Activity.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void preload() throws DioSdkException {
        // URLs and listeners are wired on every call, even when caching is off.
        setupPreload();

        if (Controller.getInstance().isNativeAdCachingSet(this.placementId)) {
            this.resourcesLoaded = false;
            this.finishedLoadingTasksCounter = 0;
            this.startedLoadingTasksCounter = 0;

            // Each asset present adds one to the started count right before its load begins.
            if (icon100 != null) {
                this.startedLoadingTasksCounter++;
                icon100.preload();
            }
            if (icon200 != null) {
                this.startedLoadingTasksCounter++;
                icon200.preload();
            }
            if (creative != null) {
                this.startedLoadingTasksCounter++;
                creative.preload();
            }
            if (videoLoader != null) {
                this.startedLoadingTasksCounter++;
                videoLoader.exec();
            }
            // Without an asset nothing reports back, so the ad is ready at once.
            if (this.startedLoadingTasksCounter == 0) {
                this.resourcesLoaded = true;
                broadcastPreloadSuccess();
            }
        } else {
            // Without caching, success is broadcast at once and resourcesLoaded is not set, so
            // isCached stays false.
            broadcastPreloadSuccess();
        }
    }

    private void setupPreload() {
        final NativePreloadListener preloadListener = new NativePreloadListener();

        if (icon100 != null) {
            icon100.setUrl(getIconUrl(ICON_SIZE_100));
            icon100.setOnPreloadListener(preloadListener);
            icon100.setOnPreloadErrorListener(preloadListener);
        }

        if (icon200 != null) {
            icon200.setUrl(getIconUrl(ICON_SIZE_200));
            icon200.setOnPreloadListener(preloadListener);
            icon200.setOnPreloadErrorListener(preloadListener);
        }

        if (creative != null) {
            creative.setUrl(getCreativeUrl());
            creative.setOnPreloadListener(preloadListener);
            creative.setOnPreloadErrorListener(preloadListener);
        }

        if (videoLoader != null) {
            videoLoader.setUrl(getVideoUrl());
            videoLoader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    preloadListener.onPreload();
                }

                @Override
                public void onLoadError() {
                    preloadListener.onPreloadError();
                }
            });
        }
    }

    /**
     * Errors count the same as successes, so "loaded" means every attempt has finished; a failed
     * asset's bitmap getter then returns null.
     */
    private class NativePreloadListener implements Banner.OnPreloadListener, Banner.OnPreloadErrorListener {
        @Override
        public void onPreload() {
            updateLoadingStatus();
        }

        @Override
        public void onPreloadError() {
            updateLoadingStatus();
        }

        private void updateLoadingStatus() {
            finishedLoadingTasksCounter++;
            // For example, with three loads started, the third report sets resourcesLoaded and
            // broadcasts success once.
            if (finishedLoadingTasksCounter == startedLoadingTasksCounter) {
                resourcesLoaded = true;
                broadcastPreloadSuccess();
            }
        }
    }

    @Override
    public void render(Context ctx) throws DioSdkException {
        // This method is not implemented
    }
}
