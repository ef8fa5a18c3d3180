/*
 * Single-method contract through which a video ad exposes its video URL.
 */
package io.display.sdk.ads.supers;

public interface VideoAdInterface {
    public String getVideoAdUrl();
}
