/*
 * Turns an ad's JSON into a full-screen interstitial that shows a video or an image carousel with
 * app details and a call-to-action button. The constructor gathers carousel banners, an optional
 * video loader and the creatives' orientation. preload() fixes the number of expected assets, then
 * starts every download; each success calls incLoadCursor and any failure broadcasts a preload
 * error. render() must come after preload: it builds a Container around a template view filled
 * with the cached files, and it ends the activity if the ad is not loaded or a creative has no
 * local file. detachActivityRefs() drops the view, player and container that render set up.
 */
package io.display.sdk.ads.supers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;

import io.display.sdk.Controller;
import io.display.sdk.DioGenericActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.Ad;
import io.display.sdk.ads.components.Banner;
import io.display.sdk.ads.components.Container;
import io.display.sdk.ads.components.VideoPlayer;
import io.display.sdk.ads.components.templates.InteractiveView;
import io.display.sdk.ads.components.templates.InteractiveViewCarousel;
import io.display.sdk.ads.components.templates.InteractiveViewVideo;
import io.display.sdk.ads.tools.FileLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveAd extends Ad implements InterstitialAdInterface {

    /**
     * Carousel images in JSON order; each one adds one to the expected load count.
     */
    protected ArrayList<Banner> creatives = new ArrayList<>();
    /**
     * Both icons are always created, but only the ones whose key holds a non-null value get a URL
     * and a preload.
     */
    protected Banner icon100;
    protected Banner icon200;
    protected FileLoader videoLoader;
    protected Container container;
    protected InteractiveView interactiveView;
    protected VideoPlayer videoPlayer;
    private boolean hasVideo;
    /**
     * Read from the first video entry and defaults to 0; it decides skippability and is passed to
     * startVideo.
     */
    private double videoDuration;
    /**
     * Only the first carousel entry sets this: width 1280 and height 720 give "landscape", while
     * equal or taller sizes give "portrait". It stays null when there are no carousel items.
     */
    private String creativesOrientation;

    public InteractiveAd(String id, JSONObject data, JSONObject jsonOffering) {
        super(id, data, jsonOffering);

        // Without a "creatives" object there is no video and no carousel, so only the icons are
        // counted and loaded.
        if (data.has("creatives")) {
            JSONObject creativesObj = data.optJSONObject("creatives");
            if (creativesObj.has("video")) {
                hasVideo = true;

                // Only the first element of the video array is used, even if the array holds
                // several.
                JSONObject videoJsonObj = creativesObj.optJSONArray("video").optJSONObject(0);
                videoLoader = new FileLoader(videoJsonObj.optString("creativeUrl"));
                videoDuration = videoJsonObj.optDouble("duration", 0);
            }

            if (creativesObj.has("carousel")) {
                JSONArray carouselArray = creativesObj.optJSONArray("carousel");
                for (int i = 0; i < carouselArray.length(); i++) {
                    JSONObject bannerJsonObj = carouselArray.optJSONObject(i);

                    Banner banner = new Banner();
                    banner.setUrl(bannerJsonObj.optString("creativeUrl"));
                    if (creativesOrientation == null) {
                        int width = bannerJsonObj.optInt("width");
                        int height = bannerJsonObj.optInt("height");

                        creativesOrientation = (width > height) ? "landscape" : "portrait";
                    }

                    creatives.add(banner);
                }
            }
        }

        icon100 = new Banner();
        icon200 = new Banner();
    }

    @Override
    public void preload() throws DioSdkException {
        // The expected total is fixed before any load starts. getMultiLoadCount must match the
        // incLoadCursor calls set up below: one per creative, one per present icon and one for the
        // video.
        setMultiLoadElmCount(getMultiLoadCount());

        for (Banner creative : creatives) {
            creative.setOnPreloadErrorListener(new Banner.OnPreloadErrorListener() {
                @Override
                public void onPreloadError() {
                    broadCastPreloadError();
                }
            });
            creative.setOnPreloadListener(new Banner.OnPreloadListener() {
                @Override
                public void onPreload() {
                    incLoadCursor();
                }
            });

            creative.preload();
        }

        // Uses the same presence test as getMultiLoadCount, so a counted icon is always one that
        // gets loaded.
        if (hasIconUrl("icon100")) {
            String url = data.optString("icon100");
            if (!url.isEmpty() && !url.startsWith("http:") && !url.startsWith("https:")) {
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

        if (hasIconUrl("icon200")) {
            String url = data.optString("icon200");
            if (!url.isEmpty() && !url.startsWith("http:") && !url.startsWith("https:")) {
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

        // videoLoader is non-null here, because hasVideo and the loader are only set together in
        // the constructor.
        if (hasVideo) {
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

    /**
     * Example: three carousel images, only icon200 present and a video gives 3 + 1 + 1 = 5.
     */
    private int getMultiLoadCount() {
        int multiLoadCount = creatives.size();

        if (hasIconUrl("icon100")) {
            multiLoadCount++;
        }

        if (hasIconUrl("icon200")) {
            multiLoadCount++;
        }

        if (hasVideo) {
            multiLoadCount++;
        }

        return multiLoadCount;
    }

    /**
     * A key that is present but holds JSON null counts as absent.
     */
    private boolean hasIconUrl(String iconKeyName) {
        return (data.has(iconKeyName) && !data.opt(iconKeyName).equals(JSONObject.NULL));
    }

    @Override
    public void render(Context dioActivity) throws DioSdkException {
        // The activity is stored before the readiness check so that the early exit can finish it.
        activity = (DioGenericActivity)dioActivity;
        context = new WeakReference<>(dioActivity);
        if (!isLoaded()) {
            Log.d("io.display.sdk.ads", "Interactive Ad is not yet ready in placement " + placementId);
            activity.finish();
            return;
        }

        container = new Container(dioActivity);
        container.setFeature("closeButton", true);
        container.setOption("closeButtonDelay", 5000);
        container.setFeature("rotate", false);
        container.setOption("margins", 0);

        // The open time and the impression beacon are recorded when the container opens, not when
        // render is called.
        container.setOnOpenListener(new Container.OnOpenListener() {
            @Override
            public void onOpen() {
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
        // Back navigation, disabled further down, is turned back on only once the container allows
        // closing.
        container.setOnCloseEnabledListener(new Container.OnCloseEnabledListener() {
            @Override
            public void onCloseEnabled() {
                if (activity != null) {
                    activity.setBackEnabled(true);
                }
            }
        });

        // fillViewWithData may finish the activity; the isFinishing check stops the rest of the
        // setup from running on a closing screen.
        initAdComponents();
        if (activity.isFinishing()) { // in case the ad was not able to initialize
            return;
        }

        // Must run after initAdComponents, because the video player comes from interactiveView.
        if (hasVideo) {
            setupVideoFeatures();
        }

        container.setView(interactiveView.getView());
        container.getLayout().setBackgroundColor(interactiveView.getBackgroundColor());
        container.render();

        activity.setBackEnabled(false);
        activity.setOnOrientationChangeListener(interactiveView);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        activity.setContentView(container.getLayout());

        // Runs whether or not there is a video; without one, videoDuration is 0.
        interactiveView.startVideo(videoDuration);
    }

    protected void initAdComponents() {
        // The template picks the view class, and the suffix picks the layout direction:
        // "video_horizontal" gives a video view laid out "horizontal".
        switch (data.optString("template")) {
            case "video":
                interactiveView = new InteractiveViewVideo(activity, "vertical", creativesOrientation);
                break;
            case "video_horizontal":
                interactiveView = new InteractiveViewVideo(activity, "horizontal", creativesOrientation);
                break;
            case "carousel":
                interactiveView = new InteractiveViewCarousel(activity, "vertical", creativesOrientation);
                break;
            case "carousel_horizontal":
                interactiveView = new InteractiveViewCarousel(activity, "horizontal", creativesOrientation);
                break;
        }

        fillViewWithData();
        interactiveView.setOnCtaButtonClickListener(new InteractiveView.OnCtaButtonClickListener() {
            @Override
            public void onClick() {
                // The video is stopped before leaving so it doesn't keep playing behind the
                // redirect.
                if (hasVideo) {
                    interactiveView.stopVideo();
                }
                redirect();
            }
        });
    }

    /**
     * Builds local URIs for the view. Any creative with no image URI, or whose scheme contains
     * "http" (which matches both http and https, meaning the file is still remote), finishes the
     * activity and returns before anything is set on the view.
     */
    private void fillViewWithData() {
        ArrayList<Uri> creativeUris = new ArrayList<>(creatives.size());
        for (Banner creative : creatives) {
            Uri uri = creative.getImageUri();
            if (uri == null) {
                activity.finish();
                return;
            }

            String uriScheme = uri.getScheme();
            if (uriScheme != null && uriScheme.contains("http")) {
                Log.d("io.display.sdk.ads", "Interactive Ad is not yet ready in placement " + placementId);
                activity.finish();
                return;
            }

            creativeUris.add(uri);
        }
        interactiveView.setCreatives(creativeUris);

        // icon200 is chosen over icon100 when its key holds a URL.
        if (hasIconUrl("icon200")) {
            interactiveView.setAppIconUri(icon200.getImageUri());
        } else {
            interactiveView.setAppIconUri(icon100.getImageUri());
        }

        interactiveView.setAppName(data.optString("appName"));
        // optDouble returns NaN when "rating" is missing, so the view receives a NaN float.
        interactiveView.setAppRating((float)data.optDouble("rating"));
        interactiveView.setCtaButtonText(data.optString("callToAction"));

        if (hasVideo) {
            // The loader's URI is handed over rather than the remote creativeUrl.
            interactiveView.setVideoUri(videoLoader.getUri());
        }
    }

    private void setupVideoFeatures() {
        videoPlayer = interactiveView.getVideoPlayer();
        if (videoPlayer != null) {
            // Skipping is enabled only when 0 < skippableIn < videoDuration. With duration 30,
            // skippableIn 5 is skippable after 5, while skippableIn 30 or 0 leaves the video
            // unskippable.
            int skipIn = data.optInt("skippableIn", 0);
            if (skipIn > 0 && skipIn < videoDuration) {
                videoPlayer.setFeature("skippable", true);
                videoPlayer.setOption("skipAfter", skipIn);
            }

            videoPlayer.setFeature("showTimer", true);
            videoPlayer.setFeature("soundControl", true);
            videoPlayer.setFeature("continuous", true);
            // Playback starts muted; soundControl lets the user turn sound on.
            videoPlayer.setSound(false);

            videoPlayer.addOnErrorListener(new VideoPlayer.OnErrorListener() {
                @Override
                public void onError(int errorCode, int errorDetail, String url) {
                    // The video stops before the report is sent, so a failing stream isn't retried
                    // by the view.
                    interactiveView.stopVideo();
                    sendErrorReport(errorCode, errorDetail, url);
                }
            });

            videoPlayer.addOnSkipListener(new VideoPlayer.OnSkipListener() {
                @Override
                public void onSkip() {
                    callSkipBeacon();
                }
            });
        }
    }

    /**
     * File details are added only when the URL is an absolute path, i.e. a file on the device. A
     * JSONException leaves errData partly filled, and the report is still sent.
     */
    private void sendErrorReport(int errorCode, int errorDetail, String url) {
        JSONObject errData = new JSONObject();
        try {
            errData.put("placement", placementId);
            errData.put("demand", "house");
            errData.put("interstitial", true);
            if (url.startsWith("/")) {
                File file = new File(url);
                errData.put("readable", file.canRead());
                errData.put("size", file.length());
                errData.put("ctime", file.lastModified());
            }
        } catch (JSONException ignored) {}

        // For example, errorCode 1 and errorDetail 5 produce "video error no.1-5 when loading url
        // " followed by the URL.
        Controller.getInstance().logError("video error no."
                + Integer.toString(errorCode) + "-"
                + Integer.toString(errorDetail) + " when loading url "
                + url, "", errData);
    }

    private void callSkipBeacon() {
        Log.d("io.display.sdk.ads", "Calling skip beacon for ad in placement " + placementId);
        String skipUrl = data.optString("skipBeacon");
        // An empty or missing skipBeacon sends nothing.
        if (!skipUrl.isEmpty()) {
            callBeacon(skipUrl);
        }
    }

    @Override
    protected void callImpBeacon() {
        Log.d("io.display.sdk.ads", "Calling impression beacon for ad in placement " + placementId);
        String impUrl = data.optString("impressionBeacon");
        if (!impUrl.isEmpty()) {
            callBeacon(impUrl);
        }

        // The extra beacon is sent independently of the main one, and onAdShown is triggered even
        // when both are empty.
        String extraImpBeacon = data.optString("extraImpBeacon");
        if (!extraImpBeacon.isEmpty()) {
            callBeacon(extraImpBeacon);
        }

        Controller.getInstance().triggerPlacementAction("onAdShown", getPlacementId());
    }

    @Override
    protected void redirect() {
        try {
            // getString throws when clickUrl is missing; the catch below swallows it, so no
            // redirect happens.
            String url = data.getString("clickUrl");

            super.redirect(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void detachActivityRefs() {
        // The view's video is stopped and its references dropped before the player's video view
        // and the container go, and then the base class runs. Each field is nulled so a second
        // call does nothing here.
        if (interactiveView != null) {
            interactiveView.stopVideo();
            interactiveView.removeReferences();
        }

        if (videoPlayer != null) {
            videoPlayer.removeVideoView();
        }
        videoPlayer = null;
        interactiveView = null;

        if (container != null) {
            container.removeReferences();
        }
        container = null;

        super.detachActivityRefs();
    }
}
