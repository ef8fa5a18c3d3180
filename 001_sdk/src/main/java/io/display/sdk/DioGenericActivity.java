package io.display.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * The activity that interstitials render into.
 */
public class DioGenericActivity extends Activity {

    /**
     * Set before an orientation request recreates the activity, so that the recreation does not
     * count as the ad closing.
     */
    public boolean suppressShutdownHandling;
    private boolean backEnabled = true;
    private OnOrientationChangeListener onOrientationChangeListener;

    public interface OnOrientationChangeListener {
        void onOrientationChange(int orientation);
    }

    public void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
    }

    @Override
    public void onBackPressed() {
        if (backEnabled) {
            super.onBackPressed();
        }
    }

    /**
     * Requests "landscape" or "portrait"; a request that changes the orientation recreates the
     * activity.
     */
    public void ensureOrientation(String orientation) {
        boolean landscape = "landscape".equals(orientation);
        if (getOrientation() != (landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT)) {
            suppressShutdownHandling = true;
        }
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public void setOnOrientationChangeListener(OnOrientationChangeListener listener) {
        this.onOrientationChangeListener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (onOrientationChangeListener != null) {
            onOrientationChangeListener.onOrientationChange(newConfig.orientation);
        }
    }
}
