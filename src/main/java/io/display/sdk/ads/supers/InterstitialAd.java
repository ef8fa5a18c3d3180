/*
 * Adds no members to Ad; its two constructors forward an id with either an account id or JSON ad
 * data.
 */
package io.display.sdk.ads.supers;

import io.display.sdk.ads.Ad;

import org.json.JSONObject;

public abstract class InterstitialAd extends Ad {
    public InterstitialAd(String id, String accountId) {
        super(id, accountId);
    }

    public InterstitialAd(String id, JSONObject adData) {
        super(id, adData);
    }
}
