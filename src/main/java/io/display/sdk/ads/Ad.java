/*
 * Base class for every ad type: subclasses override preload() and render(), and report readiness
 * through broadcastPreloadSuccess, broadCastPreloadError or the load counter. Assets download
 * through FileLoader, either as files looked up later by URL or as bitmaps decoded and kept by
 * key, and a listener waiting on a bitmap key is told when that key's load ends. A click goes to
 * the host as onAdClick and then to DioActivity as a redirect, while beacons run on a thread pool
 * shared by all ads.
 */
package io.display.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.DioGenericActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.tools.FileLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Base of every ad: the placement's data, preloading with load counting, downloads, beacons and
 * redirects. A host gets ads built from their JSON through {@link AdFactory}.
 */
public abstract class Ad {

    /**
     * Shared by all ads; a cached pool reuses idle threads and makes new ones as needed, so a slow
     * beacon does not hold up the others.
     */
    private static final ExecutorService beaconExecutor = Executors.newCachedThreadPool();

    protected JSONObject data;
    protected String placementId;
    protected String id;
    protected String format;
    protected JSONObject offering;
    protected Context ctx;
    protected WeakReference<Context> context;
    /**
     * Set while the ad renders in the library's activity; getContext prefers it over ctx.
     */
    protected DioGenericActivity activity;
    protected boolean loaded;
    protected long openTime;
    protected OnErrorListener errorListener;
    protected OnCompleteListener completeListner = new OnCompleteListener() {
        @Override
        public void onComplete() {
            Controller.getInstance().triggerPlacementAction("onAdCompleted", placementId);
        }
    };
    /**
     * Bitmaps decoded by loadBitmap, by key; imgBitmapListeners holds at most one extra listener
     * per key, removed once that key's load ends either way.
     */
    protected HashMap<String, Bitmap> imgBitmaps = new HashMap<>();
    protected HashMap<String, BitmapLoadListener> imgBitmapListeners = new HashMap<>();

    /**
     * Loaders by URL, so getPreloadedFileUri can find the downloaded file; a second download of
     * the same URL replaces the first entry.
     */
    private HashMap<String, FileLoader> preloadedFiles = new HashMap<>();
    private AdPreloadListener preloadListener;
    /**
     * multiLoadElmCount is how many loads must come in; loadCursor counts those that have.
     */
    private int multiLoadElmCount;
    private int loadCursor;

    public interface AdPreloadListener {
        void onLoaded();
        void onError();
    }

    public interface BitmapLoadListener {
        void onSuccess();
        void onError();
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnErrorListener {
        void onError();
    }

    public Ad(String id, String accountId) {
        this(id, new JSONObject());
    }

    public Ad(String id, JSONObject data) {
        this.id = id;
        this.placementId = id;
        this.data = data;
    }

    public Ad(String id, JSONObject data, JSONObject offering) {
        this(id, data);
        this.offering = offering;
        // A missing "format" key yields the optString default rather than an exception.
        this.format = data.optString("format");
    }

    /**
     * Keeps the listener that success and error broadcasts reach, then preloads.
     */
    public void preload(AdPreloadListener listener) throws DioSdkException {
        // The listener is kept before preload() runs, so a subclass that broadcasts during
        // preload() already reaches it.
        this.preloadListener = listener;
        preload();
    }

    public void preload() throws DioSdkException {
    }

    public void render(Context context) throws DioSdkException {
    }

    public void render(DioGenericActivity activity) throws DioSdkException {
        // Activities fall back to the Context version unless a subclass overrides this one.
        render((Context) activity);
    }

    public String getActivityType() {
        return "default";
    }

    public Context getContext() {
        return activity != null ? activity : ctx;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Converts dp to pixels on the device's display.
     */
    public int getPxFromDp(int dp) {
        // Uses the Controller's application context, so Controller.init must have run; the cast
        // truncates, e.g. 10 dp at density 2.625 gives 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Controller.getInstance().getContext().getResources().getDisplayMetrics());
    }

    /**
     * Downloads the image, decodes it under the key, then tells the listener and any listener
     * waiting in imgBitmapListeners for that key.
     */
    public void loadBitmap(final String key, String url, final BitmapLoadListener listener) {
        final FileLoader loader = new FileLoader(url);
        loader.setListener(new FileLoader.OnLoadedListener() {
            @Override
            public void onLoaded() {
                // A file that does not decode as an image goes down the error path, so both
                // listeners hear onError.
                Bitmap bitmap = BitmapFactory.decodeFile(loader.getUri().getPath());
                if (bitmap == null) {
                    onLoadError();
                    return;
                }
                imgBitmaps.put(key, bitmap);
                // The given listener is called without a null check and before any waiting
                // listener.
                listener.onSuccess();
                BitmapLoadListener waiting = imgBitmapListeners.remove(key);
                if (waiting != null) {
                    waiting.onSuccess();
                }
            }

            @Override
            public void onLoadError() {
                listener.onError();
                BitmapLoadListener waiting = imgBitmapListeners.remove(key);
                if (waiting != null) {
                    waiting.onError();
                }
            }
        });
        loader.exec();
    }

    public Bitmap getBitmap(String key) {
        return imgBitmaps.get(key);
    }

    public void preloadFileByUrl(String url) {
        preloadFileByUrl(url, null);
    }

    /**
     * Downloads the file; the listener, when given, hears whether the download succeeded.
     */
    public void preloadFileByUrl(String url, final AdPreloadListener listener) {
        FileLoader loader = new FileLoader(url);
        if (listener != null) {
            loader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    listener.onLoaded();
                }

                @Override
                public void onLoadError() {
                    listener.onError();
                }
            });
        }
        // Kept by URL for getPreloadedFileUri, which parses the URL itself when no loader was
        // registered for it.
        preloadedFiles.put(url, loader);
        loader.exec();
    }

    /**
     * The local file once it is downloaded, else the remote URL.
     */
    public Uri getPreloadedFileUri(String url) {
        FileLoader loader = preloadedFiles.get(url);
        return loader != null ? loader.getUri() : Uri.parse(url);
    }

    /**
     * Requests the URL with a GET off the main thread; the answer is not read.
     */
    public void callBeacon(final String url) {
        beaconExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Asking for the response code sends the request and waits for the answer; the
                    // body is never read.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    // Only IOException is caught; the failure is logged as a warning and not
                    // retried.
                    Log.w("io.display.sdk.ads", "beacon failed: " + url);
                }
            }
        });
    }

    protected void callImpBeacon() {
        String impUrl = data.optString("imp");
        // optString turns a missing "imp" key into an empty string, so no beacon is sent without
        // one.
        if (!impUrl.isEmpty()) {
            callBeacon(impUrl);
        }
    }

    protected void redirect() {
        redirect(data.optString("clk"));
    }

    /**
     * Tells the host of the click, then opens the URL through the library's activity.
     */
    protected void redirect(String url) {
        // The host hears onAdClick before the URL opens, even when no app on the device can open
        // it.
        Controller.getInstance().triggerPlacementAction("onAdClick", placementId);
        // Without an ad context the application context is used; starting an activity from a
        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK, hence the check below.
        Context from = getContext() != null ? getContext() : Controller.getInstance().getContext();
        Intent intent = new Intent(from, DioActivity.class)
                .putExtra("cmd", "redirect")
                .putExtra("clk", url);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    /**
     * The ad is ready once n loads have come in through incLoadCursor.
     */
    protected void setMultiLoadElmCount(int n) {
        // Resets the count and the loaded flag, so each call starts a fresh load round.
        multiLoadElmCount = n;
        loadCursor = 0;
        loaded = false;
    }

    protected void incLoadCursor() {
        loadCursor++;
        // Equality fires the success once: with n = 3 the third call broadcasts, and a fourth does
        // not.
        if (loadCursor == multiLoadElmCount) {
            broadcastPreloadSuccess();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    protected void broadcastPreloadSuccess() {
        // loaded is set before the listener runs, so isLoaded() already returns true inside
        // onLoaded.
        loaded = true;
        if (preloadListener != null) {
            preloadListener.onLoaded();
        }
    }

    protected void broadCastPreloadError() {
        // An error leaves loaded as it was.
        if (preloadListener != null) {
            preloadListener.onError();
        }
    }

    /**
     * Drops the activity once it is gone, so the ad holds no destroyed views.
     */
    public void detachActivityRefs() {
        activity = null;
    }
}
