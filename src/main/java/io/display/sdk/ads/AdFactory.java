/*
 * Maps the "type" string of an ad's JSON to the ad class for it, passing the placement id and the
 * whole JSON; any other type, a missing one included, ends in a DioSdkException that
 * Controller.loadAd passes on to its caller.
 */
package io.display.sdk.ads;

import io.display.sdk.DioSdkException;
import io.display.sdk.ads.supers.HtmlInterstitialAd;
import io.display.sdk.ads.supers.InteractiveAd;
import io.display.sdk.ads.supers.NativeAd;
import io.display.sdk.ads.supers.RewardedVideoAd;

import org.json.JSONObject;

/**
 * Builds the Ad class that an ad's JSON names under "type"; the JSON itself is the ad's data.
 */
public class AdFactory {

    public static Ad create(String placementId, JSONObject adJson) throws DioSdkException {
        // optString yields a string even for a missing key, so the switch never gets null.
        String type = adJson.optString("type");
        switch (type) {
            case "interstitialBanner":
                return new InterstitialBanner(placementId, adJson);
            case "interstitialHtml":
                return new InterstitialHtml(placementId, adJson);
            case "interstitialVastVideo":
                return new InterstitialVastVideo(placementId, adJson);
            case "infeedBanner":
                return new InfeedBanner(placementId, adJson);
            case "infeedHtml":
                return new InfeedHtml(placementId, adJson);
            case "infeedVideo":
                return new InfeedVideo(placementId, adJson);
            case "infeedVastVideo":
                return new InfeedVastVideo(placementId, adJson);
            case "native":
                // These four types also get the "offering" object, which is null when the JSON
                // lacks it, as optJSONObject returns null then.
                return new NativeAd(placementId, adJson, adJson.optJSONObject("offering"));
            case "html":
                return new HtmlInterstitialAd(placementId, adJson, adJson.optJSONObject("offering"));
            case "interactive":
                return new InteractiveAd(placementId, adJson, adJson.optJSONObject("offering"));
            case "rewardedVideo":
                return new RewardedVideoAd(placementId, adJson, adJson.optJSONObject("offering"));
            default:
                // The message quotes the type so a log shows which value failed.
                throw new DioSdkException("unknown ad type \"" + type + "\"");
        }
    }
}
