package io.display.sdk.ads.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The web view of HTML and MRAID ads. Every link the page opens goes to the external URL click
 * listener instead of loading in the view. With MRAID enabled, the page gets the bridge object and
 * the page-side script, and the page events reach the MRAID controller.
 */
public class CustomWebView extends WebView {

    private static final String BASE_URL = "https://ads.sdk-host.example/";
    private static final String MRAID_SCRIPT = "/mraid/mraid.js";

    private ExternalUrlClickListener externalUrlClickListener;
    private ArrayList<PageFinishedListener> pageFinishedListeners = new ArrayList<>();
    private MraidAdController mraidController;

    public interface ExternalUrlClickListener {
        void onExternalUrlClick(String url);
    }

    public interface PageFinishedListener {
        void onPageFinished();
    }

    public CustomWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            /**
             * The page never navigates by itself: each link is handed to the listener.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (externalUrlClickListener != null) {
                    externalUrlClickListener.onExternalUrlClick(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mraidController != null) {
                    mraidController.onPageStarted();
                }
            }

            /**
             * The MRAID controller hears of the finished page first, so the page has MRAID_ENV
             * before the ad is reported ready.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mraidController != null) {
                    mraidController.onPageFinished();
                }
                for (PageFinishedListener listener : pageFinishedListeners) {
                    listener.onPageFinished();
                }
            }

            /**
             * Told of errors of the page itself (not of its resources), on every API level.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (mraidController != null) {
                    mraidController.onPageError();
                }
            }

            /**
             * The page is not loaded over a bad certificate (the super call cancels it).
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                if (mraidController != null) {
                    mraidController.onSslError(error);
                }
            }
        });
    }

    public void setExternalUrlClickListener(ExternalUrlClickListener listener) {
        this.externalUrlClickListener = listener;
    }

    public void addPageFinishedListener(PageFinishedListener listener) {
        pageFinishedListeners.add(listener);
    }

    /**
     * Turns JavaScript on and adds the bridge object that the page-side script calls, as
     * "mraidBridge". The script itself is put into the page by loadMarkup(), so this must run
     * before it.
     */
    public void enableMraid(MraidAdController.MraidAd ad) {
        mraidController = new MraidAdController(ad);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(mraidController, "mraidBridge");
    }

    /**
     * Loads the markup with an https base URL for its relative URLs. With MRAID enabled, the
     * page-side script is put in front of the markup, so it runs before the creative's scripts.
     */
    public void loadMarkup(String markup) {
        if (mraidController != null) {
            markup = "<script>" + readMraidScript() + "</script>" + markup;
        }
        loadDataWithBaseURL(BASE_URL, markup, "text/html", "utf-8", null);
    }

    private static String readMraidScript() {
        try (InputStream in = CustomWebView.class.getResourceAsStream(MRAID_SCRIPT)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + MRAID_SCRIPT, e);
        }
    }
}
