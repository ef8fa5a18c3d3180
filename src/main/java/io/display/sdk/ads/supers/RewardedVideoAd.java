/*
 * Builds and shows a rewarded video ad from a JSON payload. preload reads the "creatives" object
 * for one video and any carousel images. It starts a download for each of them and for each icon
 * URL, and every success advances a load counter whose total is set first. render needs the ad
 * loaded and a video present; it wraps a RewardedVideoView, filled from the local URIs, in a
 * Container, and hides the close button and blocks back until the video completes or is skipped.
 * Completion or skip fires "onRewardedVideoCompleted" with the Reward, and a video error falls
 * back to the carousel end card, then errorListener, then finishing the activity.
 */
package io.display.sdk.ads.supers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import io.display.sdk.Controller;
import io.display.sdk.DioGenericActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.Ad;
import io.display.sdk.ads.components.Banner;
import io.display.sdk.ads.components.Container;
import io.display.sdk.ads.components.VideoPlayer;
import io.display.sdk.ads.components.templates.InteractiveView;
import io.display.sdk.ads.components.templates.RewardedVideoView;
import io.display.sdk.ads.tools.FileLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoAd extends Ad implements  InterstitialAdInterface {

    /**
     * Carousel images in payload order; a non-empty list also counts as an end card, and every
     * image must resolve to a non-http URI before the view is filled.
     */
    protected ArrayList<Banner> creatives = new ArrayList<>();
    /**
     * Both icon banners are created up front, so fillViewWithData can call getImageUri on them
     * even when preload never gave them a URL.
     */
    protected Banner icon100 = new Banner();
    protected Banner icon200 = new Banner();
    protected FileLoader videoLoader;
    protected RewardedVideoView rewardedVideoView;
    protected VideoPlayer videoPlayer;
    protected Container container;
    /**
     * Set only when the creatives object has a "video" key; render refuses to show the ad without
     * it.
     */
    private boolean hasVideo;
    /**
     * Taken from the first video entry, 0 if absent; it caps the skip offset and is passed to
     * startVideo.
     */
    private double videoDuration;
    /**
     * Decided by the first carousel entry only: 1200x628 gives "landscape", while 628x1200 or a
     * missing 0x0 size gives "portrait". It stays null when there is no carousel.
     */
    private String creativesOrientation;
    /**
     * Built in initAdComponents only when an offering exists; otherwise null is sent with the
     * completion action.
     */
    private Reward reward;

    public RewardedVideoAd(String placementId, JSONObject data, JSONObject params) {
        super(placementId, data, params);
    }

    public void preload() throws DioSdkException {
        // Only the two in-app formats read creatives; any other format leaves creatives empty and
        // hasVideo false, so only icons can load.
        if((format.equals("in_app") || format.equals("in_app_horizontal")) && data.has("creatives")){
            JSONObject creativesObj = data.optJSONObject("creatives");
            if(creativesObj.has("video")){
                hasVideo = true;
                // Only the first entry of the video array is used.
                JSONObject videoJsonObj = creativesObj.optJSONArray("video").optJSONObject(0);
                videoLoader = new FileLoader(videoJsonObj.optString("creativeUrl"));
                videoDuration = videoJsonObj.optDouble("duration", 0);
            }
            if(creativesObj.has("carousel")){
                JSONArray carouselArray = creativesObj.optJSONArray("carousel");
                for(int i=0;i<carouselArray.length();i++) {
                    JSONObject bannerJsonObj = carouselArray.optJSONObject(i);
                    Banner banner = new Banner();
                    banner.setUrl(bannerJsonObj.optString("creativeUrl"));
                    // Set once, so later carousel entries never change it.
                    if(creativesOrientation == null){
                        int width = bannerJsonObj.optInt("width");
                        int height = bannerJsonObj.optInt("height");
                        creativesOrientation = width > height ? "landscape" : "portrait";
                    }
                    creatives.add(banner);
                }
            }
        }
        // The total must match the loads started below, because each success calls incLoadCursor.
        // For example, three carousel images, only icon200 and a video give 5. It is set before
        // any preload starts, so an early callback is counted against the right total.
        setMultiLoadElmCount(getMultiLoadCount());
        for(Banner banner : creatives) {
            banner.setOnPreloadErrorListener(new Banner.OnPreloadErrorListener() {
                @Override
                public void onPreloadError() {
                    broadCastPreloadError();
                }
            });
            banner.setOnPreloadListener(new Banner.OnPreloadListener() {
                @Override
                public void onPreload() {
                    incLoadCursor();
                }
            });
            banner.preload();
        }
        if(hasIconUrl("icon100")){
            String url = data.optString("icon100");
            if(!url.isEmpty() && !url.startsWith("http:") && !url.startsWith("https:")){
                url = "http:" + url;
            }
            icon100.setUrl(url);
            icon100.setOnPreloadErrorListener(new Banner.OnPreloadErrorListener() {
                @Override
                public void onPreloadError() {
                    broadCastPreloadError();
                }
            });
            icon100.setOnPreloadListener(new Banner.OnPreloadListener() {
                @Override
                public void onPreload() {
                    incLoadCursor();
                }
            });
            icon100.preload();
        }
        if(hasIconUrl("icon200")){
            String url = data.optString("icon200");
            if(!url.isEmpty() && !url.startsWith("http:") && !url.startsWith("https:")){
                url = "http:" + url;
            }
            icon200.setUrl(url);
            icon200.setOnPreloadErrorListener(new Banner.OnPreloadErrorListener() {
                @Override
                public void onPreloadError() {
                    broadCastPreloadError();
                }
            });
            icon200.setOnPreloadListener(new Banner.OnPreloadListener() {
                @Override
                public void onPreload() {
                    incLoadCursor();
                }
            });
            icon200.preload();
        }
        if(hasVideo){
            videoLoader.setListener(new FileLoader.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    incLoadCursor();
                }
                @Override
                public void onLoadError() {
                    broadCastPreloadError();
                }
            });
            videoLoader.exec();
        }
    }

    private int getMultiLoadCount(){
        int multiLoadCount = creatives.size();
        if(hasIconUrl("icon100")) multiLoadCount++;
        if(hasIconUrl("icon200")) multiLoadCount++;
        if(hasVideo) multiLoadCount++;
        return multiLoadCount;
    }

    /**
     * The key must exist and not be JSON null; an empty string still counts, so it is added to the
     * load total and preloaded.
     */
    private boolean hasIconUrl(String iconKeyName){
        return data.has(iconKeyName) && !data.opt(iconKeyName).equals(JSONObject.NULL);
    }

    /**
     * The context must be a DioGenericActivity, because the cast below fails for any other
     * Context.
     */
    public void render(Context dioActivity) throws DioSdkException {
        activity = (DioGenericActivity) dioActivity;
        context = new WeakReference<>(dioActivity);
        // When the ad is not ready the activity closes at once and nothing is shown or beaconed.
        if(!isLoaded() || !hasVideo){
            Log.d("io.display.sdk.ads", "RewardedVideo is not yet ready in placement " + placementId);
            activity.finish();
            return;
        }
        activity.ensureOrientation(getOrientation());
        container = new Container(dioActivity);
        container.setFeature("closeButton", true);
        container.setFeature("rotate", false);
        container.setOption("margins", 0);
        container.setOnOpenListener(new Container.OnOpenListener() {
            @Override
            public void onOpen() {
                // openTime is recorded on open, just before the impression beacon fires.
                openTime = System.currentTimeMillis();
                callImpBeacon();
            }
        });
        container.setOnCloseListener(new Container.OnCloseListener() {
            @Override
            public void onClose() {
                activity.finish();
            }
        });
        initAdComponents();
        // fillViewWithData finishes the activity when a creative URI is null or http, so the view
        // is not built on a closing activity.
        if(activity.isFinishing()){
            return;
        }
        setupVideoFeatures();
        container.setView(rewardedVideoView.getView());
        container.getLayout().setBackgroundColor(rewardedVideoView.getBackgroundColor());
        container.render();
        // The close button stays hidden and back stays disabled until onCompleteSkipEvent restores
        // them, so the user cannot leave mid-video.
        if(container.getCloseButtonContainedView() != null) {
            container.getCloseButtonContainedView().setVisibility(View.INVISIBLE);
        }
        activity.setBackEnabled(false);
        activity.setOnOrientationChangeListener(rewardedVideoView);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        activity.setContentView(container.getLayout());
        // Playback starts last, after the layout is the activity's content view.
        rewardedVideoView.startVideo(videoDuration);
    }

    protected void initAdComponents(){
        // The format only picks the layout direction; the creatives orientation is passed as is,
        // even when null.
        switch (format) {
            case "in_app":
                rewardedVideoView = new RewardedVideoView(activity, "vertical", creativesOrientation);
                break;
            case "in_app_horizontal":
                rewardedVideoView = new RewardedVideoView(activity, "horizontal", creativesOrientation);
                break;
        }
        // Missing offering keys give an empty name and amount 0; the same values feed the view and
        // the Reward.
        if(offering != null) {
            String rewardName = offering.optString("rewardName");
            int rewardAmount = offering.optInt("rewardAmount");
            rewardedVideoView.setRewardName(rewardName);
            rewardedVideoView.setRewardAmount(rewardAmount);
            reward = new Reward(rewardName, rewardAmount);
        }
        rewardedVideoView.setRewardedTextViewHeight(container.getCloseButtonSize());
        fillViewWithData();
        rewardedVideoView.setOnCtaButtonClickListener(new InteractiveView.OnCtaButtonClickListener() {
            @Override
            public void onClick() {
                redirect();
            }
        });
    }

    private void fillViewWithData(){
        // A null URI or a scheme containing "http" means the creative is not ready, so the
        // activity is finished and the view is left unfilled.
        ArrayList<Uri> creativeUris = new ArrayList<>(creatives.size());
        for(Banner banner : creatives) {
            Uri uri = banner.getImageUri();
            if(uri == null){
                activity.finish();
                return;
            }
            String uriScheme= uri.getScheme();
            if (uriScheme != null && uriScheme.contains("http")) {
                Log.d("io.display.sdk.ads", "RewardedVideo is not yet ready in placement " + placementId);
                activity.finish();
                return;
            }
            creativeUris.add(uri);
        }
        rewardedVideoView.setCreatives(creativeUris);
        // Use the larger icon when its key holds a URL, and fall back to icon100 otherwise.
        if(hasIconUrl("icon200")){
            rewardedVideoView.setAppIconUri(icon200.getImageUri());
        } else {
            rewardedVideoView.setAppIconUri(icon100.getImageUri());
        }
        rewardedVideoView.setAppName(data.optString("appName"));
        // When "rating" is absent, optDouble returns NaN, and the view receives a NaN float.
        rewardedVideoView.setAppRating((float) data.optDouble("rating"));
        rewardedVideoView.setCtaButtonText(data.optString("callToAction"));
        rewardedVideoView.setVideoUri(videoLoader.getUri());
    }

    private void setupVideoFeatures(){
        videoPlayer = rewardedVideoView.getVideoPlayer();
        if(videoPlayer != null){
            // Skipping is enabled only when 0 < skippableIn < videoDuration. For example, 5 with a
            // duration of 30 allows a skip after 5, while 30 or more leaves the video unskippable.
            int skipIn = data.optInt("skippableIn", 0);
            if(skipIn > 0 && skipIn < videoDuration) {
                videoPlayer.setFeature("skippable", true);
                videoPlayer.setOption("skipAfter", skipIn);
            }
            videoPlayer.setFeature("showTimer", true);
            videoPlayer.setFeature("soundControl", true);
            videoPlayer.setFeature("continuous", true);
            // Playback starts muted; soundControl lets the user turn sound on.
            videoPlayer.setSound(false);
            videoPlayer.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
                @Override
                public void onComplete() {
                    // Completion and skip share one handler, so both grant the reward; skip also
                    // fires the skip beacon afterwards.
                    onCompleteSkipEvent();
                }
            });
            videoPlayer.addOnSkipListener(new VideoPlayer.OnSkipListener() {
                @Override
                public void onSkip() {
                    onCompleteSkipEvent();
                    callSkipBeacon();
                }
            });
            videoPlayer.addOnErrorListener(new VideoPlayer.OnErrorListener() {
                @Override
                public void onError(int result, int extra, String url) {
                    sendErrorReport(result, extra, url);
                    // On a video error with carousel images, back is re-enabled and the end card
                    // is shown, but the close button stays hidden.
                    if(hasEndCard()){
                        if(activity != null) activity.setBackEnabled(true);
                        rewardedVideoView.showEndCard();
                    } else if(errorListener != null){
                        errorListener.onError();
                    } else {
                        activity.finish();
                    }
                }
            });
        }
    }

    private void onCompleteSkipEvent() {
        if (activity != null) {
            activity.setBackEnabled(true);
        }
        if (container.getCloseButtonContainedView() != null) {
            container.getCloseButtonContainedView().setVisibility(View.VISIBLE);
        }
        // The reward passed here is null when no offering was present.
        Controller.getInstance().triggerPlacementAction("onRewardedVideoCompleted", placementId, reward);
    }

    private boolean hasEndCard(){
        return creatives.size() > 0;
    }

    /**
     * Builds the error context; a JSONException is swallowed, so the report still goes out with
     * whatever fields were added.
     */
    private void sendErrorReport(int result, int extra, String url) {
        JSONObject errData = new JSONObject();
        try {
            errData.put("placement", placementId);
            errData.put("demand", "house");
            errData.put("rewardedVideo", true);
            // local file path: attach file details
            if (url.startsWith("/")) {
                File file = new File(url);
                errData.put("readable", file.canRead());
                errData.put("size", file.length());
                errData.put("ctime", file.lastModified());
            }
        } catch (JSONException e) { }
        // With result 1 and extra -1004 the message reads "video error no.1--1004 when loading url
        // …".
        Controller.getInstance().logError("video error no."+ Integer.toString(result) +"-"+ Integer.toString(extra) +" when loading url "+ url, "", errData);
    }

    private void callSkipBeacon() {
        Log.d("io.display.sdk.ads", "Calling skip beacon for ad in placement " + placementId);
        String skipUrl = data.optString("skipBeacon");
        // optString gives "" for a missing key, so no beacon is called then.
        if (!skipUrl.isEmpty()) {
            callBeacon(skipUrl);
        }
    }

    protected void callImpBeacon() {
        Log.d("io.display.sdk.ads", "Calling impression beacon for ad in placement " + placementId);
        String impUrl = data.optString("impressionBeacon");
        if (!impUrl.isEmpty()) {
            callBeacon(impUrl);
        }
        // The two impression beacons are independent, and "onAdShown" fires whether or not either
        // URL exists.
        String extraImpBeacon = data.optString("extraImpBeacon");
        if (!extraImpBeacon.isEmpty()) {
            callBeacon(extraImpBeacon);
        }
        Controller.getInstance().triggerPlacementAction("onAdShown", getPlacementId());
    }

    protected void redirect() {
        try {
            // getString throws when "clickUrl" is missing; the exception is printed and no
            // redirect happens.
            String url = data.getString("clickUrl");
            redirect(url);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fixed in this class, so render always asks for landscape.
     */
    public String getOrientation(){
        return "landscape";
    }

    /**
     * Playback stops before references are dropped. The fields are then nulled, so a repeat call
     * skips the view cleanup, and the superclass clears its own references last.
     */
    public void detachActivityRefs(){
        if(rewardedVideoView != null){
            rewardedVideoView.stopVideo();
            rewardedVideoView.removeReferences();
        }
        if(videoPlayer != null){
            videoPlayer.removeVideoView();
        }
        videoPlayer = null;
        rewardedVideoView = null;
        if(container != null){
            container.removeReferences();
        }
        container = null;
        super.detachActivityRefs();
    }

    public Reward getReward(){
        return reward;
    }

    /**
     * A non-static inner class, so each Reward keeps a reference to its ad. It holds the
     * offering's name and amount, which no method changes after construction.
     */
    public class Reward {

        private String name;
        private int amount;

        public Reward(String rewardName, int rewardAmount) {
            this.name = rewardName;
            this.amount = rewardAmount;
        }

        public String getName() {
            return name;
        }

        public int getAmount() {
            return amount;
        }
    }


}
