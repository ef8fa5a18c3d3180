package io.display.sdk.ads.supers;

/**
 * Marks an ad that is shown in the library's activity, as InterstitialAd does for the classic ads.
 */
public interface InterstitialAdInterface {
}
