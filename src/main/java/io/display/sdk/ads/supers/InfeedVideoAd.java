/*
 * Adds playback control to InfeedAd, leaving play, pause, the completion handler and getVideoAdUrl
 * from VideoAdInterface to concrete subclasses.
 */
package io.display.sdk.ads.supers;

import io.display.sdk.DioSdkException;

import org.json.JSONObject;

public abstract class InfeedVideoAd extends InfeedAd implements VideoAdInterface {
    public InfeedVideoAd(String id, String accountId) {
        super(id, accountId);

    }

    public InfeedVideoAd(String id, JSONObject adData) {
        super(id, adData);
    }

    public abstract void play();
    public abstract void pause();

    public abstract void onVideoCompleted() throws DioSdkException;
}
