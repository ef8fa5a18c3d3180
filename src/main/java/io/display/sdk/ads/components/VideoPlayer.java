/*
 * Wraps a VideoView in a FrameLayout with optional overlay labels, and reports start, completion,
 * skip and error to the registered listeners. Features and options are plain maps: features are
 * read when render builds the view, and options while ticking. So features must be set before
 * render, and render must run before start. start wires the view's prepared, completion and error
 * callbacks, begins playback and starts a main-thread tick that refreshes the timer, reveals the
 * skip label and records the position. stop and the completion and error paths end the ticking;
 * after removeVideoView, a new render is needed before start works again.
 */
package io.display.sdk.ads.components;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import io.display.sdk.DioSdkException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays one video in a VideoView, with the optional features "showTimer" (seconds left),
 * "skippable" (a skip control after the "skipAfter" option, in seconds), "soundControl" (a tap
 * toggles the sound) and "continuous" (playback resumes where it was when the view comes back).
 */
public class VideoPlayer {

    /**
     * Tick period; the timer label and the skip check are refreshed at most four times a second.
     */
    private static final int TICK_MS = 250;

    private FrameLayout layout;
    private VideoView videoView;
    private TextView timerView;
    private TextView skipView;
    private TextView soundView;
    private MediaPlayer mediaPlayer;
    private ViewGroup.LayoutParams layoutParams;
    private Drawable background;
    private Uri uri;
    /**
     * Seconds passed to start; 0 or less makes onTick use the length the view reports instead.
     */
    private double duration;
    /**
     * Wanted sound state, kept even while no MediaPlayer exists so that onPrepared can apply it
     * later.
     */
    private boolean soundOn = true;
    /**
     * Never reset, so start listeners fire once per VideoPlayer object even when the view prepares
     * its player again.
     */
    private boolean started;
    /**
     * Read by onTick together with removeCallbacks in stopTicking, so a tick posted before
     * stopping does nothing.
     */
    private boolean playing;
    /**
     * Last positive position in ms; a position of 0 never overwrites it, so it survives a
     * re-prepare that begins at the start.
     */
    private int lastPosition;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself through onTick, forming a loop that runs only while playing is true.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };
    private final HashMap<String, Boolean> features = new HashMap<>();
    private final HashMap<String, Integer> options = new HashMap<>();
    private final ArrayList<OnStartListener> startListeners = new ArrayList<>();
    private final ArrayList<OnCompletionListener> completeListeners = new ArrayList<>();
    private final ArrayList<OnSkipListener> skipListeners = new ArrayList<>();
    private final ArrayList<OnErrorListener> errorListeners = new ArrayList<>();

    public interface OnStartListener {
        void onStart();
    }

    public interface OnCompletionListener {
        void onComplete();
    }

    public interface OnSkipListener {
        void onSkip();
    }

    public interface OnErrorListener {
        /**
         * what and extra as MediaPlayer gives them; url is the file's path for a local file, else
         * the uri.
         */
        void onError(int what, int extra, String url);
    }

    public void setFeature(String name, boolean enabled) {
        features.put(name, enabled);
    }

    public void setOption(String name, int value) {
        options.put(name, value);
    }

    private boolean isFeatureSet(String name) {
        // The containsKey check keeps an unset feature from unboxing a null Boolean; an unset
        // feature counts as off.
        return features.containsKey(name) && features.get(name);
    }

    public void addOnStartListener(OnStartListener listener) {
        startListeners.add(listener);
    }

    public void addOnCompleteListener(OnCompletionListener listener) {
        completeListeners.add(listener);
    }

    public void addOnSkipListener(OnSkipListener listener) {
        skipListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        errorListeners.add(listener);
    }

    /**
     * Builds the player's view with the features set so far.
     */
    public void render(Context context) {
        // Each call builds a fresh layout; layout params and a background stored earlier by the
        // setters are applied here.
        layout = new FrameLayout(context);
        if (layoutParams != null) {
            layout.setLayoutParams(layoutParams);
        }
        if (background != null) {
            layout.setBackground(background);
        }

        videoView = new VideoView(context);
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        if (isFeatureSet("showTimer")) {
            timerView = addLabel(context, Gravity.TOP | Gravity.LEFT);
        }

        if (isFeatureSet("skippable")) {
            skipView = addLabel(context, Gravity.BOTTOM | Gravity.RIGHT);
            skipView.setText("SKIP \u25B6");
            // Hidden until onTick finds the position past skipAfter.
            skipView.setVisibility(View.GONE);
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback stops before the skip listeners run, and completion listeners are
                    // not called on a skip.
                    stop();
                    // Iterating over a copy lets a listener add or remove listeners during
                    // dispatch without a ConcurrentModificationException.
                    for (OnSkipListener listener : new ArrayList<>(skipListeners)) {
                        listener.onSkip();
                    }
                }
            });
        }

        if (isFeatureSet("soundControl")) {
            soundView = addLabel(context, Gravity.BOTTOM | Gravity.LEFT);
            soundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSound(!soundOn);
                }
            });
            // Sets the label's first text, before any tap.
            updateSoundView();
        }
    }

    /**
     * A white label on a half-transparent backing, put over the video at the gravity's corner.
     */
    private TextView addLabel(Context context, int gravity) {
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        label.setBackgroundColor(Color.argb(127, 0, 0, 0));
        // For example, a density of 2.75 gives 6 dp → 16.5 → 17 px, so the vertical padding is 17
        // / 2 = 8 px by integer division.
        int padding = getPx(context, 6);
        label.setPadding(padding, padding / 2, padding, padding / 2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        int margin = getPx(context, 8);
        params.setMargins(margin, margin, margin, margin);
        layout.addView(label, params);
        return label;
    }

    private int getPx(Context context, int dp) {
        // Math.round rounds halves up; for example, 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public View getView() {
        return layout;
    }

    /**
     * Plays the uri; duration (s) drives the timer, 0 takes the video's own length.
     */
    public void start(Uri uri, double duration) throws DioSdkException {
        if (uri == null) {
            throw new DioSdkException("no video uri to play");
        }
        if (videoView == null) {
            throw new DioSdkException("video player started before render");
        }
        this.uri = uri;
        this.duration = duration;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept so that setSound can change the volume once the player exists.
                mediaPlayer = mp;
                // A setSound call made before preparation takes effect here.
                applySound();
                // The view re-prepares its player when its surface comes back.
                if (isFeatureSet("continuous") && lastPosition > 0) {
                    videoView.seekTo(lastPosition);
                }
                if (!started) {
                    started = true;
                    for (OnStartListener listener : new ArrayList<>(startListeners)) {
                        listener.onStart();
                    }
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopTicking();
                for (OnCompletionListener listener : new ArrayList<>(completeListeners)) {
                    listener.onComplete();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopTicking();
                String url = ContentResolver.SCHEME_FILE.equals(VideoPlayer.this.uri.getScheme())
                        ? VideoPlayer.this.uri.getPath() : VideoPlayer.this.uri.toString();
                for (OnErrorListener listener : new ArrayList<>(errorListeners)) {
                    listener.onError(what, extra, url);
                }
                // handled here: no system error dialog
                return true;
            }
        });
        videoView.setVideoURI(uri);
        videoView.start();
        playing = true;
        // The first tick runs at once and schedules the following ones.
        onTick();
    }

    /**
     * Updates the timer and the skip control while the video plays.
     */
    private void onTick() {
        if (!playing || videoView == null) {
            return;
        }
        // Example: with duration 30 and position 12300 ms, total is 30 and the timer shows
        // ceil(17.7) = 18.
        int position = videoView.getCurrentPosition();
        if (position > 0) {
            lastPosition = position;
        }
        double total = duration > 0 ? duration : videoView.getDuration() / 1000.0;
        if (timerView != null) {
            // max keeps the count at 0 rather than negative once the position passes the total.
            int left = (int) Math.ceil(Math.max(0, total - position / 1000.0));
            timerView.setText(String.valueOf(left));
        }
        if (skipView != null && skipView.getVisibility() != View.VISIBLE) {
            Integer skipAfter = options.get("skipAfter");
            // With skipAfter 5, the label appears at 5000 ms or later; with no skipAfter set, the
            // threshold is 0 and the label shows on the first tick.
            if (position >= (skipAfter != null ? skipAfter : 0) * 1000) {
                skipView.setVisibility(View.VISIBLE);
            }
        }
        // Reschedules only after the work above, so ticks never overlap.
        handler.postDelayed(tick, TICK_MS);
    }

    private void stopTicking() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void stop() {
        stopTicking();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // Dropping the reference keeps applySound off a stopped player; later setSound calls only
        // store the flag and update the label.
        mediaPlayer = null;
    }

    /**
     * Sound on or off (volume 1 or 0), also for a player that is not prepared yet.
     */
    public void setSound(boolean on) {
        soundOn = on;
        applySound();
        updateSoundView();
    }

    private void applySound() {
        if (mediaPlayer != null) {
            float volume = soundOn ? 1f : 0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void updateSoundView() {
        if (soundView != null) {
            soundView.setText(soundOn ? "SOUND ON" : "SOUND OFF");
        }
    }

    /**
     * Stops and drops the VideoView, which frees its surface and player.
     */
    public void removeVideoView() {
        stop();
        if (videoView != null && layout != null) {
            // Only detached when render has built a layout; videoView is cleared either way, so
            // start now throws until render runs again.
            layout.removeView(videoView);
        }
        videoView = null;
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        this.layoutParams = params;
        // Applied at once when the view exists; otherwise render applies it.
        if (layout != null) {
            layout.setLayoutParams(params);
        }
    }

    public void setBackground(Drawable drawable) {
        this.background = drawable;
        if (layout != null) {
            layout.setBackground(drawable);
        }
    }
}
