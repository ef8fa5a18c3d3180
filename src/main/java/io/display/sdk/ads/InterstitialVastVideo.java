/*
 * Plays a video interstitial from a file fetched during preload, sending tracking beacons as
 * playback advances. The constructor keeps the first entry of "videos". render compares the
 * video's shape with the screen orientation, and on a mismatch it only requests the matching
 * orientation. On a match it parses the tracking URLs, builds the video, skip and countdown views,
 * and starts playback once the player is prepared. A CountDownTimer then polls the play position
 * to update the countdown and skip text and to send progress and quartile beacons through
 * fireEvent, which sends each name once. Completion, skip and click each cancel the timer.
 */
package io.display.sdk.ads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import io.display.sdk.Controller;
import io.display.sdk.DioGenericActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.supers.InterstitialAd;
import io.display.sdk.ads.supers.VideoAdInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialVastVideo extends InterstitialAd implements VideoAdInterface {
    private VideoView videoView;
    private CountDownTimer progressTimer;
    private JSONObject videoData;
    /**
     * skipEnabled turns true once showSkipButton has armed the skip control.
     */
    private Boolean paused = false, skipEnabled = false;
    private TextView countdownText, skipButton;
    private FrameLayout container;
    private RelativeLayout videoLayout;
    /**
     * skippableIn and duration are in seconds from the ad data; textSize is in sp for the skip and
     * countdown text.
     */
    private int skippableIn, duration, textSize;

    /**
     * Names already fired; fireEvent checks this so each event sends its URLs once. Progress
     * offsets sent are kept as "progress" + offset. Cleared on completion.
     */
    private List<String> firedEvents = new ArrayList<>();
    /**
     * trackingEvents maps an event name, including "impression", to its beacon URLs;
     * progressEvents maps a whole-second offset to every URL listed for it.
     */
    private HashMap<String, List<String>> trackingEvents = new HashMap<>();
    private HashMap<Integer, List<String>> progressEvents = new HashMap<>();

    private float progress = 0;
    private int skipOffsetPercent = 40, minSkipPercent = 25;
    private int lastPosition = 0;

    /**
     * The first video entry is cached so isLandscape can read its size; render reads its URL again
     * through getVideoAdUrl.
     */
    public InterstitialVastVideo(String placementId, JSONObject inventoryObj) {
        super(placementId, inventoryObj);
        loadVideoData();
    }

    /**
     * When "videos" is missing or empty, videoData stays null, and the next isLandscape call
     * throws into render's catch, which finishes the activity.
     */
    private void loadVideoData() {
        try {
            this.videoData = this.data.getJSONArray("videos").getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void preload(AdPreloadListener listener) throws DioSdkException {
        // Downloads the first video's URL through the listener-reporting preloader; render later
        // plays getPreloadedFileUri for that same URL.
        this.preloadFileByUrl(this.getVideoAdUrl(), listener);
    }

    /**
     * Wider than tall counts as landscape, so 1280x720 gives true and a square video gives false;
     * a missing width or height returns null, and render's unboxing of null then throws into its
     * catch.
     */
    private Boolean isLandscape() {
        Boolean isLandscape = null;
        try {
            isLandscape = this.videoData.getInt("width") > this.videoData.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isLandscape;
    }

    /**
     * Reads the three sections in separate try blocks, so a missing section does not stop the
     * others, but within a block the entries read before a failure stay. Impression URLs are
     * stored under "impression". Progress entries sharing an offset are grouped, so two entries
     * with offset 10 give one list of two URLs.
     */
    private void parseTrackingEvents() {
        try {
            JSONObject jTrackingEvents = this.data.getJSONObject("trackingEvents");
            Iterator<String> iterator = jTrackingEvents.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                JSONArray aEvents = jTrackingEvents.getJSONArray(key);
                List<String> list = new ArrayList<>();
                for(int i = 0; i < aEvents.length(); i ++) {
                    list.add(aEvents.getString(i));
                }
                this.trackingEvents.put(key, list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray impressions = this.data.getJSONArray("impressions");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < impressions.length(); i ++) {
                list.add(impressions.getString(i));
            }
            this.trackingEvents.put("impression", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray progressEvents = this.data.getJSONArray("progressEvents");
            for (int i = 0; i < progressEvents.length(); i ++) {
                JSONObject progressEvent = progressEvents.getJSONObject(i);
                int offset = progressEvent.getInt("offset");
                if(!this.progressEvents.containsKey(offset)) {
                    this.progressEvents.put(offset, new ArrayList<String>());
                }
                this.progressEvents.get(offset).add(progressEvent.getString("url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void render(DioGenericActivity dioActivity) {
        try {
            this.activity = dioActivity;
            // Stops a timer left running from an earlier render before anything else is built.
            if(this.progressTimer != null) {
                this.progressTimer.cancel();
            }
            int orientation = this.activity.getResources().getConfiguration().orientation;
            // The render's outcome turns on whether the video's shape matches the activity's
            // current orientation.
            int videoOrientation = (isLandscape()) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            if(videoOrientation != orientation) {
                // On a mismatch, this flag is set and the matching orientation is requested, and
                // this call builds no views.
                this.activity.suppressShutdownHandling = true;
                if(videoOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The USER_ orientation constants exist only above API 17, so older devices
                    // use the SENSOR_ ones.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    } else {
                        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    } else {
                        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
            } else {
                // The views are built only when the orientations match; back stays disabled, and
                // no code shown here turns it on again.
                this.activity.setBackEnabled(false);
                textSize = 14;
                this.parseTrackingEvents();

                container = new FrameLayout(this.activity);
                videoLayout = new RelativeLayout(this.activity);
                videoView = new VideoView(this.activity);
                RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
                    videoParams.addRule(RelativeLayout.START_OF);
                videoView.setLayoutParams(videoParams);

                final float scale = this.activity.getResources().getDisplayMetrics().density;
                // Rounds 3 dp to pixels, so a density of 2.0 gives 6.5, truncated to 6.
                int pixels = (int) (3 * scale + 0.5f);

                skipButton = new TextView(this.activity);
                skipButton.setTextColor(Color.parseColor("#EEEEEE"));
                skipButton.setShadowLayer(1, 2, 2, Color.parseColor("#222222"));
                skipButton.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                ));
                // The skip text gets 3 dp padding on the left and top and 25 dp on the right and
                // bottom, which widens its tap area.
                skipButton.setPadding(pixels,pixels,(int) (25 * scale + 0.5f),(int) (25 * scale + 0.5f));
                skipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                // A tap does nothing until showSkipButton replaces this listener.
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // The tree is container > videoLayout > videoView, skipButton and countdownText,
                // with the countdown pinned to the bottom-right corner.
                this.activity.setContentView(container);
                container.addView(videoLayout);
                videoLayout.addView(videoView, 0);
                videoLayout.addView(skipButton, 1);

                RelativeLayout.LayoutParams countdownParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                countdownParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                countdownParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                countdownText = new TextView(this.activity);
                countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                countdownText.setTextColor(Color.parseColor("#555555"));
                countdownText.setShadowLayer(1, 2, 2, Color.parseColor("#EEEEEE"));
                countdownText.setLayoutParams(countdownParams);
                videoLayout.addView(countdownText);
                videoLayout.setBackgroundColor(Color.BLACK);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                // These params replace the centred ones set earlier, so the video fills
                // videoLayout.
                videoView.setLayoutParams(params);
                // "duration" is required, and a missing key throws into the catch; a missing
                // "skippableIn" becomes 0, which keeps the timer from ever showing skip text.
                this.duration = this.data.getInt("duration");
                this.skippableIn = this.data.has("skippableIn") ? this.data.getInt("skippableIn") : 0;
                videoView.setVideoURI(this.getPreloadedFileUri(this.getVideoAdUrl()));
                // Playback, the start beacon and the progress timer all begin only once the
                // preloaded file is prepared.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        fireEvent("start");
                        startProgressTimer(duration, skippableIn);
                    }
                });
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // log error
                        Controller.getInstance().logError("video error no." + Integer.toString(what));
                        return false;
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Sends "complete" unless a tick already did, then clears firedEvents so a
                        // later play beacons again. Cancels the timer so no tick runs after finish.
                        lastPosition = 0;
                        fireEvent("complete");
                        firedEvents.clear();
                        // Reports completion for the placement before the timer is cancelled and
                        // the activity finished.
                        Controller.getInstance().triggerPlacementAction("onAdCompleted", getPlacementId());
                        if(progressTimer != null) {
                            progressTimer.cancel();
                        }
                        ((Activity) getContext()).finish();
                    }
                });
                // The click URL is copied under "clk" before the touch handler is set, and without
                // a click URL the video takes no touch handler.
                if(this.data.has("clickUrl")) {
                    this.data.put("clk", this.data.getString("clickUrl"));
                    videoView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only a finger lift sends the click beacon, stops the timer and
                            // redirects; returning true consumes every touch event on the video.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                Log.d("io.display.sdk", "videoView.setOnClickListener.onTouch");
                                fireEvent("click");
                                if(progressTimer != null) {
                                    progressTimer.cancel();
                                }
                                redirect();
                            }
                            return true;
                        }
                    });
                }
                // The impression beacon and onAdShown are reached only after every step of the
                // build succeeded.
                this.fireEvent("impression");
                Controller.getInstance().triggerPlacementAction("onAdShown", this.getPlacementId());
            }
        } catch(Exception e) {
            // Any failure in render, including the missing-data cases above, ends the activity.
            this.activity.finish();
        }
    }


    /**
     * Copies the stream into a temporary file in 128-byte chunks and returns the file's absolute
     * path; a null stream throws a RuntimeException, and the file is marked for deletion when the
     * process exits.
     */
    public static String getDataSource(InputStream stream) throws IOException {
        if (stream == null) throw new RuntimeException("stream is null");
        File temp = File.createTempFile("mediaplayertmp", "dat");
        temp.deleteOnExit();
        String tempPath = temp.getAbsolutePath();
        FileOutputStream out = new FileOutputStream(temp);
        byte[] buffer = new byte[128];
        try {
            while(true){
                int bytesIn = stream.read(buffer);
                // A read that returns 0 or -1 ends the copy.
                if(bytesIn <= 0) {
                    break;
                }
                out.write(buffer, 0, bytesIn);
            }
        } finally {
            try {
                stream.close();
                out.close();
            } catch(IOException e) { }
        }
        return tempPath;
    }

    @Override
    public String getVideoAdUrl() {
        String url = "";
        try {
            url = ((JSONObject) this.data.getJSONArray("videos").get(0)).getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * The name is recorded even when no URLs are configured for it, so a later call with that name
     * sends nothing.
     */
    private void fireEvent(String event) {
        if(!this.firedEvents.contains(event)) {
            this.firedEvents.add(event);
            if(this.trackingEvents.containsKey(event)) {
                for (String url : this.trackingEvents.get(event)) {
                    this.callBeacon(url);
                }
            }
        }
    }

    private void startProgressTimer(final int duration, final int skippableIn) {
        // A new prepare, when the video view comes back, replaces the timer of the last one.
        if(this.progressTimer != null) {
            this.progressTimer.cancel();
        }
        // Lasts duration plus 10 seconds and ticks every 800 ms, so a 30-second video gives a
        // 40000 ms timer.
        this.progressTimer = new CountDownTimer((duration + 10) * 1000, 800) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds, truncated, so 12.9 s gives 12, and the countdown then shows 18
                // for a 30-second video.
                int position = videoView.getCurrentPosition() / 1000;
                int countdown = duration - position;
                updateCountdown(countdown);
                // With skippableIn 5, position 3 shows "Skip in 2", and from position 5 on each
                // tick arms the skip button again.
                if(skippableIn > 0) {
                    int secondsToSkip = skippableIn - position;
                    if(secondsToSkip > 0) {
                        updateSkipText(secondsToSkip);
                    } else {
                        showSkipButton();
                    }
                }
                // Two ticks can land in one second; each offset's URLs are sent once per play.
                if(progressEvents.containsKey(position) && !firedEvents.contains("progress" + position)) {
                    firedEvents.add("progress" + position);
                    for(String url : progressEvents.get(position)) {
                        callBeacon(url);
                    }
                }
                // Quarters of the duration reached: 30 s reaches them at 8, 15, 23 and 30 s. Each
                // event fires once, so quarters that pass within one second all fire.
                int quarters = duration > 0 ? position * 4 / duration : 0;
                if(quarters >= 1) fireEvent("firstQuartile");
                if(quarters >= 2) fireEvent("midPoint");
                if(quarters >= 3) fireEvent("thirdQuartile");
                if(quarters >= 4) fireEvent("complete");
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }


    /**
     * Skipping stops playback, cancels the timer and finishes the activity without sending
     * complete or onAdCompleted.
     */
    private void showSkipButton() {
        this.skipEnabled = true;
        this.skipButton.setText("Skip");
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.stopPlayback();
                if(progressTimer != null) {
                    progressTimer.cancel();
                }
                activity.finish();
            }
        });
    }

    private void updateSkipText(int skippableInSeconds) {
        // The null check keeps the update harmless when the views were never built.
        if(skipButton != null) {
            skipButton.setText("Skip in " + String.valueOf(skippableInSeconds));
        }
    }

    private void updateCountdown(int seconds) {
        // Shows whole seconds left, taken from the declared duration rather than the file's real
        // length.
        if(this.countdownText != null) {
            countdownText.setText("Video will end in " + String.valueOf(seconds) + " seconds");
        }
    }
}
