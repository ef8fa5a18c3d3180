/*
 * Downloads one URL into the app cache on a shared background pool and reports success or failure
 * to a listener on the main thread. exec fixes the URL and cache dir on the calling thread.
 * download streams into a temp file, renames it to a name derived from the URL and publishes it in
 * the volatile file field, so getUri then gives the local copy instead of the remote URL.
 */
package io.display.sdk.ads.tools;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.display.sdk.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL into the app's cache off the main thread and tells its listener on the main
 * thread.
 */
public class FileLoader {

    /**
     * Shared by every loader; a cached pool makes threads on demand and reuses idle ones, so
     * downloads do not queue behind one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private String url;
    private OnLoadedListener listener;
    private volatile File file;

    public interface OnLoadedListener {
        void onLoaded();
        void onLoadError();
    }

    public FileLoader() {
    }

    public FileLoader(String url) {
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListener(OnLoadedListener listener) {
        this.listener = listener;
    }

    public void exec() {
        // The URL is read once here, so a setUrl after exec does not change the running download.
        final String source = url;
        final File cacheDir = Controller.getInstance().getContext().getCacheDir();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean success = download(source, cacheDir);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when the result arrives, so one set after exec
                        // still hears it; with none, the result is dropped.
                        if (listener == null) {
                            return;
                        }
                        if (success) {
                            listener.onLoaded();
                        } else {
                            listener.onLoadError();
                        }
                    }
                });
            }
        });
    }

    private boolean download(String source, File cacheDir) {
        File temp = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            try {
                // Only 2xx passes: 204 / 100 is 2, while 404 gives 4 and 302 gives 3.
                if (connection.getResponseCode() / 100 != 2) {
                    Log.w("io.display.sdk.ads", "download failed with " + connection.getResponseCode() + ": " + source);
                    return false;
                }
                // A temp name keeps a partial download off the final name; a 2xx with an empty
                // body still yields an empty file and success.
                temp = File.createTempFile("dio", ".part", cacheDir);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The same URL always maps to the same name; a hash of -1 becomes dio_ffffffff.
            File target = new File(cacheDir, "dio_" + Integer.toHexString(source.hashCode()));
            if (!temp.renameTo(target)) {
                return false;
            }
            file = target;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("io.display.sdk.ads", "download failed: " + source, e);
            if (temp != null) {
                temp.delete();
            }
            return false;
        }
    }

    /**
     * The local file once downloaded, else the remote URL; null without a URL.
     */
    public Uri getUri() {
        if (file != null) {
            return Uri.fromFile(file);
        }
        return url != null ? Uri.parse(url) : null;
    }
}
