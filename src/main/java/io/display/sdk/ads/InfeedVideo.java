/*
 * Plays an in-feed video creative inside a FrameLayout and swaps it for a landing-card image when
 * playback completes. preload fetches the card bitmap under the key "card" and starts caching the
 * video file. render builds the view tree and wires sound icons, error, completion and tap
 * listeners, then calls prepareVideo, whose prepared callback starts playback and begins polling
 * the position. Position and chosen volume are kept per audio session id, so a later prepare of
 * the same session seeks back and restores volume; a missing volume means 0, so playback starts
 * muted. getView returns null until render has run.
 */
package io.display.sdk.ads;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import io.display.sdk.Controller;
import io.display.sdk.DioImageView;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.supers.InfeedVideoAd;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InfeedVideo extends InfeedVideoAd {

    private VideoView videoView;
    private MediaPlayer mediaPlayer;

    private FrameLayout rootView;
    private RelativeLayout videoContainer;
    private RelativeLayout endCardLayout = null;
    private DioImageView endCardImage;

    /**
     * Furthest playback position in milliseconds seen for each audio session id, written by the
     * 200 ms tracker and reset to 0 on completion; the sound icons ignore taps while the entry is
     * 0.
     */
    private SparseIntArray playbackPositions = new SparseIntArray();
    /**
     * Volume picked through the sound icons for each audio session id; with no entry the player is
     * set to 0, and the sound-off icon stores 0.8.
     */
    private HashMap<Integer,Float> volumes = new HashMap<>();

    /**
     * Size in dp, converted by getPxFromDp for both the width and height of each sound icon.
     */
    private int iconSize = 40;
    /**
     * Padding is 25 on devices whose "inch" property exceeds 4 and 10 otherwise; as a field
     * initializer, a failure parsing that property surfaces from the constructor.
     */
    private int iconPadding = Double.valueOf(Controller.getInstance().deviceDescriptor.getProps().get("inch")) > 4 ? 25 : 10;

    /**
     * Set in the prepared callback after start; the tracker records positions only once it is
     * true.
     */
    private boolean prepared;


    public InfeedVideo(String placementId, JSONObject ad) {
        super(placementId, ad);
    }

    /**
     * The listener hears only the card outcome: onError on a failed card load, onLoaded on
     * success; the video caching started afterwards is not awaited.
     */
    @Override
    public void preload(final AdPreloadListener listener) throws DioSdkException {
        try {
            final String landingCard = data.getString("landingCard");
            loadBitmap("card", landingCard, new Ad.BitmapLoadListener() {
                @Override
                public void onError() {
                    Log.w("io.display.sdk.ads", "Failed to load interstitial creative");
                    Controller.getInstance().logError("could not retrieve ctv : " + landingCard  );
                    if (listener!= null) {
                        listener.onError();
                    }
                }

                @Override
                public void onSuccess() {
                    listener.onLoaded();
                }
            });
            // Caches the video so prepareVideo can later play it through getPreloadedFileUri.
            preloadFileByUrl(getVideoAdUrl());
    
        } catch (Exception e) {
            // Any failure, including a missing "landingCard" key, is rethrown as DioSdkException.
            throw new DioSdkException("could not preload video ad, loading landing card");
        }
    }

    @Override
    public Boolean isVisible() {
        return true;
    }

    @Override
    public void onVideoCompleted() throws DioSdkException {
        // Uses ctx, which is assigned only in render.
        Controller.getInstance().getInfeedAdContainer(ctx, placementId);
    }

    @Override
    public FrameLayout getView() {
        return rootView;
    }

    @Override
    public int getHeight() {
        // Falls back to 320 when "vheight" is missing or not an int; getWidth does the same with
        // 480 and "vwidth".
        int height = 320;
        try {
            height = data.getInt("vheight");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return height;
    }

    @Override
    public int getWidth() {
        int width = 480;
        try {
            width = data.getInt("vwidth");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return width;
    }

    @Override
    public void pause() {
        // Does nothing before the first prepare callback, since mediaPlayer is assigned only
        // there.
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    @Override
    public void play() {

    }

    @Override
    public void render(Context ctx) {
        // Created before the try, so getView has a view even if a later step throws.
        rootView = new FrameLayout(ctx);
        try {
            this.ctx = ctx;
            // The impression beacon fires first; onAdShown is triggered only if every later step
            // succeeds.
            callImpBeacon();

            videoContainer = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoContainer.setLayoutParams(containerParams);

            videoView = new VideoView(getContext());
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
            videoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            videoView.setLayoutParams(videoParams);

            rootView.addView(videoContainer);

            final RelativeLayout iconLayout = new RelativeLayout(getContext());

            final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Hidden until the posted runnable finds the video view measured.
            iconLayout.setVisibility(View.GONE);
            final ImageView soundOnIcon = new ImageView(getContext());
            final ImageView soundOffIcon = new ImageView(getContext());

            InputStream soundIn = getClass().getResourceAsStream("/images/ic_sound_on.png");
            InputStream mutedIn = getClass().getResourceAsStream("/images/ic_sound_off.png");
            // Starts in the muted state to match the default volume of 0.
            soundOffIcon.setVisibility(View.VISIBLE);
            soundOnIcon.setVisibility(View.GONE);
            if (soundIn != null) {
                soundOnIcon.setImageBitmap(BitmapFactory.decodeStream(soundIn));
                soundIn.close();
                soundOnIcon.setPadding(0, iconPadding, iconPadding, iconPadding);
                iconLayout.addView(soundOnIcon);

                soundOnIcon.setLayoutParams(new RelativeLayout.LayoutParams(getPxFromDp(iconSize), getPxFromDp(iconSize)));
                soundOnIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A tap counts only if a player exists, a position above 0 has been
                            // recorded for its session and it is playing; otherwise it is ignored.
                            if (mediaPlayer != null && playbackPositions.get(mediaPlayer.getAudioSessionId(), 0) > 0) {
                                if (mediaPlayer.isPlaying()) {
                                    volumes.put(mediaPlayer.getAudioSessionId(), 0f);
                                    // containsKey is true right after the put, so both channels
                                    // get the value just stored: 0 here and 0.8 in the sound-off
                                    // handler.
                                    mediaPlayer.setVolume(volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f, volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f);
                                    soundOffIcon.setVisibility(View.VISIBLE);
                                    soundOnIcon.setVisibility(View.GONE);
                                }
                            }
                        } catch (IllegalStateException e) {

                        }
                    }
                });
            }

            // Tapping the muted icon stores 0.8 for the session under the same guards and swaps
            // the icons back.
            if (mutedIn != null) {
                soundOffIcon.setImageBitmap(BitmapFactory.decodeStream(mutedIn));
                mutedIn.close();
                iconLayout.addView(soundOffIcon);

                soundOffIcon.setLayoutParams(new RelativeLayout.LayoutParams(getPxFromDp(iconSize), getPxFromDp(iconSize)));

                soundOffIcon.setPadding(0, iconPadding, iconPadding, iconPadding);

                soundOffIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            if (mediaPlayer != null && playbackPositions.get(mediaPlayer.getAudioSessionId(), 0) > 0) {
                                if (mediaPlayer.isPlaying()) {
                                    volumes.put(mediaPlayer.getAudioSessionId(), 0.8f);
                                    mediaPlayer.setVolume(volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f, volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f);
                                    soundOffIcon.setVisibility(View.GONE);
                                    soundOnIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (IllegalStateException e) {

                        }
                    }
                });
            }

            // Index 0 puts the video beneath iconLayout at index 1, so the icons draw on top.
            videoContainer.addView(videoView, 0);
            videoContainer.addView(iconLayout, 1);

            // Runs after layout; if the measured width is still 0 the icons stay hidden, as the
            // runnable is not posted again.
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    if (videoView.getMeasuredWidth() != 0) {
                        // Pins the icons to the bottom-left; the 15 is in pixels, not dp.
                        iconParams.setMargins(15, 0, 0, 0);

                        iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            iconParams.addRule(RelativeLayout.ALIGN_PARENT_START); // supported just from api v17
                        }

                        iconLayout.setLayoutParams(iconParams);

                        iconLayout.setVisibility(View.VISIBLE);

                    }
                }
            });

            videoContainer.setBackgroundColor(Color.BLACK);

            final int[] duration = new int[1];
            try {
                duration[0] = data.getInt("duration");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only sets the source and prepared callback; playback begins when that callback
            // fires.
            prepareVideo();

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Controller.getInstance().logError("video error no." + Integer.toString(what));
                    // Returning false leaves the error to VideoView's default handling.
                    return false;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        // Resetting to 0 makes a later prepare of this session start from the
                        // beginning and turns the sound icons inert.
                        playbackPositions.put(mp.getAudioSessionId(), 0);
                        showEndCard();
                    } catch (IllegalStateException e) {

                    } finally {
                        // In finally so the completion listener is told even when the position
                        // reset or end-card switch throws.
                        completeListner.onComplete();
                    }
                }
            });

            // Taps redirect only when the ad data has "clk"; otherwise no touch listener is
            // attached.
            if (data.has("clk")) {
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("io.display.sdk.ads", "videoView.setOnClickListener.onTouch");
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            redirect();
                        }
                        return true; // reply true so that only tapup event would be handled
                    }
                });
            }

            Controller.getInstance().triggerPlacementAction("onAdShown", getPlacementId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each prepare replaces mediaPlayer, seeks to the recorded position if above 0, starts, starts
     * a new tracker bound to this player, then applies the stored volume or 0.
     */
    private void prepareVideo() {
        videoView.setVideoURI(getPreloadedFileUri(getVideoAdUrl()));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                if ((playbackPositions.get(mp.getAudioSessionId(), 0) > 0)) {
                    mediaPlayer.seekTo(playbackPositions.get(mp.getAudioSessionId(), 0));
                }
                mediaPlayer.start();
                prepared = true;
                trackPlaybackPosition();
                mediaPlayer.setVolume(volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f, volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f);

            }
        });
    }

    @Override
    public String getVideoAdUrl() {
        return data.optString("video");
    }

    /**
     * Polls every 200 ms and stores only increases, so the entry holds the furthest point reached;
     * readings 200, 400, then 150 after a seek back leave 400.
     */
    private void trackPlaybackPosition() {
        // A one-element array lets the anonymous runnable post itself again.
        final Runnable[] tracker = new Runnable[1];
        final Handler handler = new Handler();
        // Captured so the finally block can tell when a later prepare has replaced mediaPlayer.
        final MediaPlayer player = mediaPlayer;
        tracker[0] = new Runnable() {
            @Override
            public void run() {
                try {
                    if (prepared && (playbackPositions.get(mediaPlayer.getAudioSessionId(), 0) < mediaPlayer.getCurrentPosition())) {
                        playbackPositions.put(mediaPlayer.getAudioSessionId(), mediaPlayer.getCurrentPosition());
                    }
                } catch (Exception e) {

                } finally {
                    // Rescheduled in finally, so polling keeps its 200 ms rhythm even when the
                    // player throws, for example after stopPlayback. It ends when the video view
                    // leaves the window or a new prepare, which starts its own, replaces the player.
                    if (mediaPlayer == player && videoView.isAttachedToWindow()) {
                        handler.postDelayed(tracker[0], 200); //Self-referential runnable
                    }
                }
            }
        };
        handler.postDelayed(tracker[0], 200); //Start the initial runnable task by posting through the handler
    }

    /**
     * createEndCard must run first because endCardLayout is null until then; playback stops only
     * after the card is visible.
     */
    private void showEndCard() {
        createEndCard();
        videoContainer.setVisibility(View.GONE);
        endCardLayout.setVisibility(View.VISIBLE);

        videoView.stopPlayback();
    }

    /**
     * Builds the card once per instance; later completions reuse the same layout. The image is the
     * "card" bitmap from preload, and tapping it redirects.
     */
    private void createEndCard() {

        if (endCardLayout == null) {

            endCardImage = new DioImageView(getContext());
            endCardLayout = new RelativeLayout(getContext());

            // Added after videoContainer, so it draws above it in rootView.
            rootView.addView(endCardLayout);

            endCardImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    redirect();
                }
            });

            View footer = new View(getContext());
            footer.setBackgroundColor(Color.BLACK);
            RelativeLayout.LayoutParams footerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
            footerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


            endCardImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams imgp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            endCardImage.setLayoutParams(imgp);
            endCardImage.setImageBitmap(getBitmap("card"));

            endCardLayout.addView(endCardImage, 0);

            endCardLayout.setBackgroundColor(Color.parseColor("#110000"));

        }

    }

}
