package io.display.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * The activity that interstitials render into.
 */
public class DioGenericActivity extends Activity {

    /**
     * Set before an orientation request that the ad renders after in a new activity: the next
     * configuration change recreates the activity, and the recreation does not count as the ad
     * closing.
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
     * Requests "landscape" or "portrait"; the turn reaches the orientation change listener.
     */
    public void ensureOrientation(String orientation) {
        boolean landscape = "landscape".equals(orientation);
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
        if (suppressShutdownHandling) {
            recreate();
        } else if (onOrientationChangeListener != null) {
            onOrientationChangeListener.onOrientationChange(newConfig.orientation);
        }
    }
}
