/*
 * Plays a preloaded video ad inside an in-feed container, described by a JSON object, and reports
 * playback milestones by calling beacon URLs. The constructor reads the first entry of "videos"
 * and sizes the icon padding. preload fetches that video's url. render builds the view tree,
 * parses the tracking, impression and progress URLs, wires the player listeners and fires the
 * impression. When the VideoView prepares, onPrepared starts playback, a 200 ms position tracker
 * and an 800 ms progress timer, all sharing mediaPlayer, playbackPositions and volumes. Named
 * events go through fireTrackingEvent, whose firedEvents list lets each event's beacons be called
 * at most once per instance.
 */
package io.display.sdk.ads;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import io.display.sdk.Controller;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.supers.InfeedVideoAd;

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

public class InfeedVastVideo extends InfeedVideoAd {
   private VideoView videoView;
   private Boolean isStarted = false;

   private FrameLayout container;
   private RelativeLayout videoContainer;
   private JSONObject videoObject;
   /**
    * Names of events already fired, plus "progress<second>" keys added by the progress timer; both
    * paths check it before calling any beacon, so repeats are dropped.
    */
   private List<String> firedEvents = new ArrayList<>();
   private CountDownTimer progressTimer;
   /**
    * Beacon URLs keyed by event name, filled from "trackingEvents", with the "impressions" array
    * stored under "impression".
    */
   private HashMap<String, List<String>> trackingUrls = new HashMap<>();
   /**
    * Beacon URLs keyed by offset in whole seconds of playback; entries sharing an offset share one
    * list.
    */
   private HashMap<Integer, List<String>> progressUrls = new HashMap<>();
   /**
    * Edge of each sound icon in dp, converted to pixels with getPxFromDp.
    */
   private int iconSize = 40;
   private int iconPadding;
   private MediaPlayer mediaPlayer;
   /**
    * Set in onPrepared; the position tracker records nothing until it is true.
    */
   private boolean isPrepared;
   private int videoDuration;
   private int skipOffset;
   /**
    * Furthest position in ms reached per audio session id. A nonzero entry makes the next prepare
    * seek there instead of firing "start", and it enables the mute buttons.
    */
   private SparseIntArray playbackPositions;
   /**
    * Volume per audio session id. A missing entry reads as 0, so playback starts muted until the
    * unmute icon is tapped.
    */
   private HashMap<Integer, Float> volumes;

   public int getHeight() {
      JSONObject videoObject = this.getVideoObject();

      try {
         // A missing or non-integer "height" falls back to 1200.
         return videoObject.getInt("height");
      } catch (JSONException e) {
         e.printStackTrace();
         return 1200;
      }
   }

   public int getWidth() {
      JSONObject videoObject = this.getVideoObject();

      try {
         // A missing or non-integer "width" falls back to 628.
         return videoObject.getInt("width");
      } catch (JSONException e) {
         e.printStackTrace();
         return 628;
      }
   }

   public void pause() {
      // Before the first prepare there is no player, so this does nothing.
      if(this.mediaPlayer != null) this.mediaPlayer.pause();
   }

   public void play() {
   }

   public Boolean isVisible() {
      return true;
   }

   public void onVideoCompleted() throws DioSdkException {
      // May throw DioSdkException from the controller.
      Controller.getInstance().getInfeedAdContainer(this.ctx, this.placementId);
   }

   public InfeedVastVideo(String placementId, JSONObject infeedData) {
      super(placementId, infeedData);
      // The "inch" device property is parsed as a double; a non-numeric value throws
      // NumberFormatException and construction fails.
      double inch = Double.parseDouble(Controller.getInstance().deviceDescriptor.getProps().get("inch"));
      // Screens larger than 4 inches get 25 px of padding on the sound icons, others 10 px.
      this.iconPadding = inch > 4 ? 25 : 10;
      this.parseVideoObject();
      this.playbackPositions = new SparseIntArray();
      this.volumes = new HashMap<>();
   }

   public FrameLayout getView() {
      return this.container;
   }

   private void parseVideoObject() {
      try {
         // Missing or empty "videos" leaves videoObject null and only prints the stack trace.
         this.videoObject = this.data.getJSONArray("videos").getJSONObject(0);
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

   public void preload(AdPreloadListener listener) throws DioSdkException {
      String videoUrl = this.getVideoAdUrl();
      // Without a video url the listener gets onError at once; a null listener is tolerated on
      // that path.
      if(videoUrl != null) {
         this.preloadFileByUrl(videoUrl, listener);
      } else if(listener != null) {
         listener.onError();
      }

   }

   private void parseTrackingEvents() {
      // Each of the three sections is parsed in its own try block, so a malformed section stops
      // only itself.
      try {
         JSONObject trackingEvents = this.data.getJSONObject("trackingEvents");
         Iterator<String> eventNames = trackingEvents.keys();

         while(eventNames.hasNext()) {
            String eventName = eventNames.next();
            // Every value must be an array of strings; a non-array value throws and ends this
            // loop, but events already stored are kept.
            JSONArray jsonUrls = trackingEvents.getJSONArray(eventName);
            ArrayList<String> urlsArray = new ArrayList<>();

            for(int i = 0; i < jsonUrls.length(); ++i) {
               urlsArray.add(jsonUrls.getString(i));
            }

            this.trackingUrls.put(eventName, urlsArray);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      try {
         JSONArray impressions = this.data.getJSONArray("impressions");
         ArrayList<String> impressionUrls = new ArrayList<>();

         for(int i = 0; i < impressions.length(); ++i) {
            impressionUrls.add(impressions.getString(i));
         }

         // Stored under the event name "impression" so render can fire it through
         // fireTrackingEvent.
         this.trackingUrls.put("impression", impressionUrls);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      try {
         JSONArray progressEvents = this.data.getJSONArray("progressEvents");

         for(int i = 0; i < progressEvents.length(); ++i) {
            JSONObject progressUrlObject = progressEvents.getJSONObject(i);
            // Offsets are matched against the playback position floored to whole seconds, so
            // offset 5 matches positions from 5000 to 5999 ms.
            int offset = progressUrlObject.getInt("offset");
            if(!this.progressUrls.containsKey(offset)) {
               this.progressUrls.put(offset, new ArrayList<String>());
            }

            this.progressUrls.get(offset).add(progressUrlObject.getString("url"));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

   public void render(Context ctx) {
      // Any exception anywhere in the setup, including a missing video url, is caught below and
      // reported as "onAdClose" instead of "onAdShown".
      try {
         this.ctx = ctx;
         this.parseTrackingEvents();
         this.container = new FrameLayout(this.getContext());
         this.videoContainer = new RelativeLayout(this.getContext());
         RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
         containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
         this.videoContainer.setLayoutParams(containerParams);
         this.videoView = new VideoView(this.getContext());
         RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
         videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
         videoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
         this.videoView.setLayoutParams(videoParams);
         this.container.addView(this.videoContainer);
         final RelativeLayout soundControls = new RelativeLayout(this.getContext());
         final RelativeLayout.LayoutParams soundControlsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
         // Hidden until the video view has been measured or laid out.
         soundControls.setVisibility(View.GONE);
         final ImageView soundOnIcon = new ImageView(this.getContext());
         final ImageView soundOffIcon = new ImageView(this.getContext());
         // Icons come from classpath resources; a missing resource skips that icon and its click
         // handler.
         InputStream soundOnIs = this.getClass().getResourceAsStream("/images/ic_sound_on.png");
         InputStream soundOffIs = this.getClass().getResourceAsStream("/images/ic_sound_off.png");
         // The sound-off icon shows first, matching the default volume of 0.
         soundOffIcon.setVisibility(View.VISIBLE);
         soundOnIcon.setVisibility(View.GONE);
         if(soundOnIs != null) {
            soundOnIcon.setImageBitmap(BitmapFactory.decodeStream(soundOnIs));
            soundOnIs.close();
            soundOnIcon.setPadding(0, this.iconPadding, this.iconPadding, this.iconPadding);
            soundControls.addView(soundOnIcon);
            soundOnIcon.setLayoutParams(new RelativeLayout.LayoutParams(this.getPxFromDp(this.iconSize), this.getPxFromDp(this.iconSize)));
            soundOnIcon.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  try {
                     // Acts only after playback has recorded a position for this session and while
                     // the player is playing; an IllegalStateException from the player is
                     // swallowed.
                     if(mediaPlayer != null && playbackPositions.get(mediaPlayer.getAudioSessionId(), 0) > 0 && mediaPlayer.isPlaying()) {
                        volumes.put(mediaPlayer.getAudioSessionId(), 0f);
                        mediaPlayer.setVolume(volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f, volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f);
                        soundOffIcon.setVisibility(View.VISIBLE);
                        soundOnIcon.setVisibility(View.GONE);
                        fireTrackingEvent("mute");
                     }
                  } catch (IllegalStateException e) {
                  }

               }
            });
         }

         if(soundOffIs != null) {
            soundOffIcon.setImageBitmap(BitmapFactory.decodeStream(soundOffIs));
            soundOffIs.close();
            soundControls.addView(soundOffIcon);
            soundOffIcon.setLayoutParams(new RelativeLayout.LayoutParams(this.getPxFromDp(this.iconSize), this.getPxFromDp(this.iconSize)));
            soundOffIcon.setPadding(0, this.iconPadding, this.iconPadding, this.iconPadding);
            soundOffIcon.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  try {
                     if(mediaPlayer != null && playbackPositions.get(mediaPlayer.getAudioSessionId(), 0) > 0 && mediaPlayer.isPlaying()) {
                        // Unmuting sets both channels to 0.8.
                        volumes.put(mediaPlayer.getAudioSessionId(), 0.8f);
                        mediaPlayer.setVolume(volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f, volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f);
                        soundOffIcon.setVisibility(View.GONE);
                        soundOnIcon.setVisibility(View.VISIBLE);
                        fireTrackingEvent("unmute");
                     }
                  } catch (IllegalStateException e) {
                  }

               }
            });
         }

         // The video is at index 0 and the controls at index 1, so the icons draw above the video.
         this.videoContainer.addView(this.videoView, 0);
         this.videoContainer.addView(soundControls, 1);
         // Runs after the view is attached. A nonzero measured width lets the controls be anchored
         // to the bottom start corner, with a 15 px left margin, at once.
         this.videoView.post(new Runnable() {
            public void run() {
               if(videoView.getMeasuredWidth() != 0) {
                  soundControlsParams.setMargins(15, 0, 0, 0);
                  soundControlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                  // ALIGN_PARENT_START needs API 17; older devices rely on the default left
                  // alignment.
                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                     soundControlsParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                  }

                  soundControls.setLayoutParams(soundControlsParams);
                  soundControls.setVisibility(View.VISIBLE);
               }

               // Catches the case where the first post saw width 0. The listener is never removed,
               // so it runs on every later layout pass.
               videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  public void onGlobalLayout() {
                     soundControls.setVisibility(View.VISIBLE);
                  }
               });
            }
         });
         this.videoContainer.setBackgroundColor(Color.BLACK);
         // Duration in seconds, 0 when absent. With 0 the progress timer runs for 10 s and the
         // quartile events never fire from it.
         this.videoDuration = this.data.optInt("duration");
         // 0 when "skippableIn" is absent.
         this.skipOffset = this.data.has("skippableIn")?this.data.optInt("skippableIn"):0;
         this.setupVideoPlayer();
         this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
               Controller.getInstance().logError("video error no." + Integer.toString(what));
               // Returning false leaves VideoView to apply its own error handling after logging.
               return false;
            }
         });
         this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
               // Goes through fireTrackingEvent, so if the progress timer already fired "complete"
               // no beacon repeats.
               fireTrackingEvent("complete");
               completeListner.onComplete();
            }
         });
         if(this.data.has("clickUrl")) {
            try {
               this.data.put("clk", this.data.getString("clickUrl"));
            } catch (JSONException e) {
               e.printStackTrace();
            }

            this.videoView.setOnTouchListener(new View.OnTouchListener() {
               public boolean onTouch(View v, MotionEvent event) {
                  Log.d("io.display.sdk.ads", "videoView.setOnClickListener.onTouch");
                  // Fires on the first touch event of any kind, such as the down event, but only
                  // once. The redirect happens only on ACTION_UP.
                  fireTrackingEvent("click");
                  if(event.getAction() == MotionEvent.ACTION_UP) {
                     if(progressTimer != null) {
                        // Stopping the timer before redirecting ends progress and quartile beacons
                        // for this prepare.
                        progressTimer.cancel();
                     }

                     redirect();
                  }

                  // Consuming every event keeps the rest of the gesture, including ACTION_UP,
                  // coming to this listener.
                  return true;
               }
            });
         }

         // Fired after the views and listeners are wired, before playback begins.
         this.fireTrackingEvent("impression");
         Controller.getInstance().triggerPlacementAction("onAdShown", this.getPlacementId());
      } catch (Exception e) {
         e.printStackTrace();
         Controller.getInstance().triggerPlacementAction("onAdClose", this.getPlacementId());
      }

   }

   public static String getDataSource(InputStream stream) throws IOException {
      // A null stream throws RuntimeException rather than IOException.
      if(stream == null) {
         throw new RuntimeException("stream is null");
      } else {
         // The temp file is deleted when the VM exits; the returned path points at the copied
         // data.
         File temp = File.createTempFile("mediaplayertmp", "dat");
         temp.deleteOnExit();
         String tempPath = temp.getAbsolutePath();
         FileOutputStream out = new FileOutputStream(temp);
         byte[] buf = new byte[128];

         int len;
         // Copying stops at end of stream (-1) or on a read of 0 bytes. An IOException while
         // copying propagates, and both streams are closed.
         try {
            while((len = stream.read(buf)) > 0) {
               out.write(buf, 0, len);
            }
         } finally {
            try {
               stream.close();
               out.close();
            } catch (IOException e) {
            }
         }

         return tempPath;
      }
   }

   private void setupVideoPlayer() throws DioSdkException {
      String videoUrl = this.getVideoAdUrl();
      if(videoUrl == null) {
         throw new DioSdkException("No url to play");
      } else {
         // Plays the preloaded local copy of the video, not the remote url.
         this.videoView.setVideoURI(this.getPreloadedFileUri(videoUrl));
         this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
               // Replaced on every prepare; the position tracker compares against it to know when
               // its own player is gone.
               mediaPlayer = mp;
               // Resume from the last tracked position for this audio session, otherwise this is a fresh start
               if(playbackPositions.get(mediaPlayer.getAudioSessionId(), 0) > 0) {
                  mediaPlayer.seekTo(playbackPositions.get(mediaPlayer.getAudioSessionId(), 0));
               } else {
                  fireTrackingEvent("start");
               }

               // Playback starts before the volume is set, and the volume comes from volumes, so a
               // fresh session plays at 0.
               mediaPlayer.start();
               isPrepared = true;
               // Each prepare starts its own tracker and replaces the progress timer.
               startPositionTracking();
               startProgressTimer(videoDuration, skipOffset);
               mediaPlayer.setVolume(volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f, volumes.containsKey(mediaPlayer.getAudioSessionId()) ? volumes.get(mediaPlayer.getAudioSessionId()) : 0f);
            }
         });
      }
   }

   private JSONObject getVideoObject() {
      // Reread from data on each call rather than using the cached videoObject field; null when
      // "videos" is missing or empty.
      JSONObject videoObject = null;

      try {
         videoObject = (JSONObject)this.data.getJSONArray("videos").get(0);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return videoObject;
   }

   public String getVideoAdUrl() {
      // Null when there is no video object or no "url"; preload and setupVideoPlayer treat null as
      // failure.
      String videoUrl = null;
      JSONObject videoObject = this.getVideoObject();
      if(videoObject != null) {
         try {
            videoUrl = videoObject.getString("url");
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      return videoUrl;
   }

   // Records the furthest playback position per audio session every 200 ms, while the video view
   // is in a window and its player is the one this tracking started with
   private void startPositionTracking() {
      // new Handler() binds to the calling thread's Looper, so ticks run on the thread that
      // handled onPrepared.
      final Handler mainLoopHandler = new Handler();
      // Captured so the loop stops once a later prepare replaces mediaPlayer.
      final MediaPlayer player = this.mediaPlayer;
      Runnable tickTask = new Runnable() {
         public void run() {
            try {
               // Only ever raises the stored value, so seeking back never lowers the resume point.
               if(isPrepared && playbackPositions.get(mediaPlayer.getAudioSessionId(), 0) < mediaPlayer.getCurrentPosition()) {
                  playbackPositions.put(mediaPlayer.getAudioSessionId(), mediaPlayer.getCurrentPosition());
               }
            } catch (Exception e) {
            } finally {
               // Reposting in finally keeps the loop alive after every tick, including ticks that
               // throw. A new prepare, when the view comes back, starts its own.
               if(mediaPlayer == player && videoView.isAttachedToWindow()) {
                  mainLoopHandler.postDelayed(this, 200L);
               }
            }

         }
      };
      mainLoopHandler.postDelayed(tickTask, 200L);
   }

   private void fireTrackingEvent(String event) {
      Log.i("io.display.sdk.ads", "triggering vast " + event + " event");
      // An event is recorded as fired even when it has no URLs, so it is still never repeated.
      if(!this.firedEvents.contains(event)) {
         this.firedEvents.add(event);
         if(this.trackingUrls.containsKey(event)) {
            for(String url : this.trackingUrls.get(event)) {
               Log.d("io.display.sdk.ads", "firing vast evenet " + event + " url " + url);
               this.callBeacon(url);
            }
         }
      }

   }

   private void startProgressTimer(final int duration, int skipOffset) {
      // A new prepare, when the video view comes back, replaces the timer of the last one.
      if(this.progressTimer != null) {
         this.progressTimer.cancel();
      }
      // Runs for duration plus 10 s, ticking every 800 ms; ticks closer than a second apart mean
      // each second of normal playback is sampled at least once. For 30 s that is 40000 ms, or
      // about 50 ticks, after which no progress beacons fire even if playback continues.
      this.progressTimer = new CountDownTimer(1000 * (duration + 10), 800L) {
         public void onTick(long millisUntilFinished) {
            // Integer division floors the position, so 7999 ms reads as second 7.
            int playbackPosition = videoView.getCurrentPosition() / 1000;
            // A second sampled on two ticks calls its beacons once.
            if(progressUrls.containsKey(playbackPosition)
                    && !firedEvents.contains("progress" + playbackPosition)) {
               firedEvents.add("progress" + playbackPosition);
               for(String url : progressUrls.get(playbackPosition)) {
                  callBeacon(url);
               }
            }

            // Quarters of the duration reached: 30 s reaches them at 8, 15, 23 and 30 s. Each event
            // fires once, so quarters that pass within one second all fire; "complete" also fires
            // when the video completes.
            int quarters = duration > 0 ? playbackPosition * 4 / duration : 0;
            if(quarters >= 1) fireTrackingEvent("firstQuartile");
            if(quarters >= 2) fireTrackingEvent("midPoint");
            if(quarters >= 3) fireTrackingEvent("thirdQuartile");
            if(quarters >= 4) fireTrackingEvent("complete");

         }

         // Nothing happens at the end of the timer window.
         public void onFinish() {
         }
      }.start();
   }
}
