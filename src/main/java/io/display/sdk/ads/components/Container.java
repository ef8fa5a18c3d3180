package io.display.sdk.ads.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Frame around an interstitial's view: centers the view in a full-screen layout and puts a close
 * button in the top right corner, shown after the "closeButtonDelay" option (ms).
 */
public class Container {

    private static final int CLOSE_BUTTON_SIZE = 20;

    private Context context;
    private View containedView;
    private RelativeLayout layout;
    private FrameLayout closeButtonContainedView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable showCloseButtonRunnable;
    private final HashMap<String, Boolean> features = new HashMap<>();
    private final HashMap<String, Integer> options = new HashMap<>();
    private OnOpenListener onOpenListener;
    private final View.OnAttachStateChangeListener openWatcher = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            v.removeOnAttachStateChangeListener(this);
            if (onOpenListener != null) {
                onOpenListener.onOpen();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    };
    private OnCloseListener onCloseListener;
    private OnCloseEnabledListener onCloseEnabledListener;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnCloseEnabledListener {
        void onCloseEnabled();
    }

    public Container(Context context) {
        this.context = context;
        layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setView(View view) {
        this.containedView = view;
    }

    public View getContainedView() {
        return containedView;
    }

    /**
     * The full-screen layout that render() fills.
     */
    public RelativeLayout getLayout() {
        return layout;
    }

    /**
     * "closeButton": add a close button; "rotate": turn a fixed-size view that is wider than high on
     * a portrait screen (or the other way round) by 90 degrees.
     */
    public void setFeature(String name, boolean enabled) {
        features.put(name, enabled);
    }

    /**
     * "closeButtonDelay": ms until the close button shows; "margins": dp around the view.
     */
    public void setOption(String name, int value) {
        options.put(name, value);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        this.onOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.onCloseListener = listener;
    }

    public void setOnCloseEnabledListener(OnCloseEnabledListener listener) {
        this.onCloseEnabledListener = listener;
    }

    private boolean isFeatureSet(String name) {
        return features.containsKey(name) && features.get(name);
    }

    private int getOption(String name) {
        return options.containsKey(name) ? options.get(name) : 0;
    }

    /**
     * Puts the contained view and the close button into the layout, anew on each call. The open
     * listener is told once the layout is attached to a window, that is when the ad is on screen.
     */
    public void render() {
        removeDelayedCallbacks();
        layout.removeAllViews();
        closeButtonContainedView = null;
        layout.removeOnAttachStateChangeListener(openWatcher);
        layout.addOnAttachStateChangeListener(openWatcher);

        if (containedView != null) {
            // a view taken over from an earlier container leaves its old parent first
            if (containedView.getParent() instanceof ViewGroup) {
                ((ViewGroup) containedView.getParent()).removeView(containedView);
            }
            ViewGroup.LayoutParams viewParams = containedView.getLayoutParams();
            int width = viewParams != null ? viewParams.width : ViewGroup.LayoutParams.MATCH_PARENT;
            int height = viewParams != null ? viewParams.height : ViewGroup.LayoutParams.MATCH_PARENT;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            int margin = getPxFromDp(getOption("margins"));
            params.setMargins(margin, margin, margin, margin);
            layout.addView(containedView, params);

            if (isFeatureSet("rotate") && width > 0 && height > 0) {
                boolean portraitScreen = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                if (portraitScreen == (width > height)) {
                    containedView.setRotation(90);
                }
            }
        }

        if (isFeatureSet("closeButton")) {
            addCloseButton();
        }
    }

    private void addCloseButton() {
        int size = getPxFromDp(CLOSE_BUTTON_SIZE);
        int padding = getPxFromDp(CLOSE_BUTTON_SIZE / 2);

        TextView closeButton = new TextView(context);
        closeButton.setText("\u2715");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTypeface(Typeface.DEFAULT_BOLD);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.6f);
        closeButton.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.argb(160, 0, 0, 0));
        circle.setStroke(Math.max(1, size / 12), Color.WHITE);
        closeButton.setBackground(circle);

        closeButtonContainedView = new FrameLayout(context);
        closeButtonContainedView.setPadding(padding, padding, padding, padding);
        closeButtonContainedView.addView(closeButton, new FrameLayout.LayoutParams(size, size));
        closeButtonContainedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCloseListener != null) {
                    onCloseListener.onClose();
                }
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(closeButtonContainedView, params);

        // Without a delay the button shows at once, so a caller may hide it right after render().
        int delay = getOption("closeButtonDelay");
        if (delay > 0) {
            closeButtonContainedView.setVisibility(View.GONE);
            showCloseButtonRunnable = new Runnable() {
                @Override
                public void run() {
                    showCloseButtonRunnable = null;
                    if (closeButtonContainedView != null) {
                        closeButtonContainedView.setVisibility(View.VISIBLE);
                    }
                    if (onCloseEnabledListener != null) {
                        onCloseEnabledListener.onCloseEnabled();
                    }
                }
            };
            handler.postDelayed(showCloseButtonRunnable, delay);
        } else if (onCloseEnabledListener != null) {
            onCloseEnabledListener.onCloseEnabled();
        }
    }

    /**
     * The view holding the close button; null without a close button.
     */
    public View getCloseButtonContainedView() {
        return closeButtonContainedView;
    }

    /**
     * The close button's side in dp.
     */
    public int getCloseButtonSize() {
        return CLOSE_BUTTON_SIZE;
    }

    public int getDpFromPx(int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    private int getPxFromDp(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Cancels the pending display of the close button.
     */
    public void removeDelayedCallbacks() {
        if (showCloseButtonRunnable != null) {
            handler.removeCallbacks(showCloseButtonRunnable);
            showCloseButtonRunnable = null;
        }
    }

    /**
     * Drops the views and listeners; the contained view leaves the layout, so that a new container
     * can take it.
     */
    public void removeReferences() {
        removeDelayedCallbacks();
        if (containedView != null && containedView.getParent() instanceof ViewGroup) {
            ((ViewGroup) containedView.getParent()).removeView(containedView);
        }
        containedView = null;
        closeButtonContainedView = null;
        layout = null;
        onOpenListener = null;
        onCloseListener = null;
        onCloseEnabledListener = null;
    }
}
