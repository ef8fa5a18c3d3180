package io.display.sdk;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;

/**
 * The device's display, read each time so that a rotation is seen.
 */
public class DeviceDescriptor {
    private final Context context;

    public DeviceDescriptor(Context context) {
        this.context = context;
    }

    private DisplayMetrics getMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public int getPxWidth() {
        return getMetrics().widthPixels;
    }

    public int getPxHeight() {
        return getMetrics().heightPixels;
    }

    /**
     * "w" and "h" in pixels, "inch" the screen's diagonal.
     */
    public HashMap<String, String> getProps() {
        DisplayMetrics metrics = getMetrics();
        double inch = Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
        HashMap<String, String> props = new HashMap<>();
        props.put("w", Integer.toString(metrics.widthPixels));
        props.put("h", Integer.toString(metrics.heightPixels));
        props.put("inch", Double.toString(inch));
        return props;
    }
}
