/*
 * Wraps one FileLoader for an image: a caller sets the URL and optional success and error
 * listeners, calls preload(), and reads the image's URI afterwards.
 */
package io.display.sdk.ads.components;

import android.net.Uri;

import io.display.sdk.ads.tools.FileLoader;

/**
 * One image asset of an ad, downloaded into the cache by preload().
 */
public class Banner {

    /**
     * Made without a URL, so setUrl must come before preload().
     */
    private final FileLoader loader = new FileLoader();
    private OnPreloadListener onPreloadListener;
    private OnPreloadErrorListener onPreloadErrorListener;

    public interface OnPreloadListener {
        void onPreload();
    }

    public interface OnPreloadErrorListener {
        void onPreloadError();
    }

    public void setUrl(String url) {
        loader.setUrl(url);
    }

    public void setOnPreloadListener(OnPreloadListener listener) {
        this.onPreloadListener = listener;
    }

    public void setOnPreloadErrorListener(OnPreloadErrorListener listener) {
        this.onPreloadErrorListener = listener;
    }

    public void preload() {
        // The listener fields are read when the load ends, not when preload() is called, so
        // listeners set after preload() but before completion still hear of it.
        loader.setListener(new FileLoader.OnLoadedListener() {
            @Override
            public void onLoaded() {
                if (onPreloadListener != null) {
                    onPreloadListener.onPreload();
                }
            }

            @Override
            public void onLoadError() {
                if (onPreloadErrorListener != null) {
                    onPreloadErrorListener.onPreloadError();
                }
            }
        });
        loader.exec();
    }

    /**
     * The local file once loaded, before that the remote URL.
     */
    public Uri getImageUri() {
        return loader.getUri();
    }
}
