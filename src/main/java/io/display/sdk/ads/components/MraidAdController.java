package io.display.sdk.ads.components;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;

/**
 * The bridge between an MRAID creative and its ad. The page-side script (/mraid/mraid.js) calls
 * the methods of this object as "mraidBridge"; they run on the main thread. The ad answers
 * through triggerEvent, which calls mraidController.triggerEvent in the page.
 */
public class MraidAdController {

    private final MraidAd ad;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * What an MRAID ad serves to its creative.
     */
    public interface MraidAd {
        boolean isFallbackTriggered();

        void setFallbackTriggered(boolean fallback);

        Context getContext();

        WebView getCurrentWebView();

        /**
         * Sets window.MRAID_ENV in the page.
         */
        void createMraidEnvObject();

        boolean isMraidEnvObjectCreated();

        void setMraidEnvObjectCreated(boolean created);

        void openUri(Uri uri);

        void playVideo(Uri uri);

        /**
         * Dispatches the event with its arguments to the page's listeners.
         */
        void triggerEvent(String eventName, JSONArray args);

        void setViewable(boolean visibility);

        boolean isViewable();

        void setContainerState(String state);

        String getContainerState();

        String getScreenSize();

        String getMaxSize();

        String getCurrentPosition();

        String getDefaultPosition();

        String getExpandProperties();

        String getPlacementType();

        String getCurrentAppOrientation();

        void setOrientationProperties(String properties);

        String getOrientationProperties();

        void closeAd();

        void logSslError(String error, String url);
    }

    public MraidAdController(MraidAd ad) {
        this.ad = ad;
    }

    /**
     * A new page starts without MRAID_ENV.
     */
    void onPageStarted() {
        ad.setMraidEnvObjectCreated(false);
    }

    /**
     * The page gets MRAID_ENV once, however often its load reports finished.
     */
    void onPageFinished() {
        if (!ad.isMraidEnvObjectCreated()) {
            ad.createMraidEnvObject();
            ad.setMraidEnvObjectCreated(true);
        }
    }

    /**
     * A page that failed to load switches the ad to fallback, so its finished load does not count
     * as the ad being ready.
     */
    void onPageError() {
        ad.setFallbackTriggered(true);
    }

    void onSslError(SslError error) {
        ad.logSslError(error.toString(), error.getUrl());
    }

    @JavascriptInterface
    public void open(final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ad.openUri(Uri.parse(url));
            }
        });
    }

    @JavascriptInterface
    public void close() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ad.closeAd();
            }
        });
    }

    @JavascriptInterface
    public void playVideo(final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ad.playVideo(Uri.parse(url));
            }
        });
    }

    /**
     * Takes the properties as a JSON string.
     */
    @JavascriptInterface
    public void setOrientationProperties(final String properties) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ad.setOrientationProperties(properties);
            }
        });
    }

    @JavascriptInterface
    public String getOrientationProperties() {
        return answer("getOrientationProperties");
    }

    @JavascriptInterface
    public String getState() {
        return answer("getState");
    }

    /**
     * "true" or "false".
     */
    @JavascriptInterface
    public String isViewable() {
        return answer("isViewable");
    }

    @JavascriptInterface
    public String getScreenSize() {
        return answer("getScreenSize");
    }

    @JavascriptInterface
    public String getMaxSize() {
        return answer("getMaxSize");
    }

    @JavascriptInterface
    public String getCurrentPosition() {
        return answer("getCurrentPosition");
    }

    @JavascriptInterface
    public String getDefaultPosition() {
        return answer("getDefaultPosition");
    }

    @JavascriptInterface
    public String getExpandProperties() {
        return answer("getExpandProperties");
    }

    @JavascriptInterface
    public String getPlacementType() {
        return answer("getPlacementType");
    }

    @JavascriptInterface
    public String getCurrentAppOrientation() {
        return answer("getCurrentAppOrientation");
    }

    /**
     * Asks the ad on the main thread and waits for the answer; the page calls in on a thread of
     * its own. Called on the main thread, the ad answers at once.
     */
    private String answer(final String getter) {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                switch (getter) {
                    case "getOrientationProperties":
                        return ad.getOrientationProperties();
                    case "getState":
                        return ad.getContainerState();
                    case "isViewable":
                        return String.valueOf(ad.isViewable());
                    case "getScreenSize":
                        return ad.getScreenSize();
                    case "getMaxSize":
                        return ad.getMaxSize();
                    case "getCurrentPosition":
                        return ad.getCurrentPosition();
                    case "getDefaultPosition":
                        return ad.getDefaultPosition();
                    case "getExpandProperties":
                        return ad.getExpandProperties();
                    case "getPlacementType":
                        return ad.getPlacementType();
                    default:
                        return ad.getCurrentAppOrientation();
                }
            }
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }
}
