/*
 * Abstract Ad subtype whose subclasses supply a FrameLayout view, its width and height, and a
 * visibility flag; both constructors just forward to Ad.
 */
package io.display.sdk.ads.supers;

import android.widget.FrameLayout;

import io.display.sdk.ads.Ad;

import org.json.JSONObject;

public abstract class InfeedAd extends Ad {

    public InfeedAd(String id, String accountId) {
        super(id, accountId);
    }

    public InfeedAd(String id, JSONObject adData) {
        super(id, adData);
    }
    /**
     * Returns a boxed Boolean, so implementations may yield null.
     */
    public abstract Boolean isVisible();
    public abstract FrameLayout getView();
    public abstract int getWidth();
    public abstract int getHeight();
}
