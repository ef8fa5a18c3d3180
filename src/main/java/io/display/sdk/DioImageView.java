/*
 * Reports, after each layout that changes its bounds or drawable, the size its drawable takes when
 * scaled evenly to fit the view, plus both axis ratios, to one listener.
 */
package io.display.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView that tells, once laid out, the size its drawable is drawn at when fitted inside it,
 * and the horizontal and vertical scale ratios.
 */
public class DioImageView extends ImageView {

    private OnMeasureDoneListener onMeasureDoneListener;
    private Drawable measuredDrawable;

    public interface OnMeasureDoneListener {
        void onMeasureDone(int width, int height, float horRatio, float verRatio);
    }

    public DioImageView(Context context) {
        super(context);
    }

    public void setOnMeasureDoneListener(OnMeasureDoneListener listener) {
        this.onMeasureDoneListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable drawable = getDrawable();
        // Nothing is reported without a listener or without a drawable of positive intrinsic size,
        // which also keeps the divisions below off zero; an unchanged layout with the drawable
        // already reported is skipped.
        if (onMeasureDoneListener == null || drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0 || (!changed && drawable == measuredDrawable)) {
            return;
        }
        measuredDrawable = drawable;
        float horRatio = (float) (right - left) / drawable.getIntrinsicWidth();
        float verRatio = (float) (bottom - top) / drawable.getIntrinsicHeight();
        // The smaller ratio fits both sides: a 300x200 view with a 100x100 drawable gives ratios 3
        // and 2, so 200x200 is reported.
        float ratio = Math.min(horRatio, verRatio);
        onMeasureDoneListener.onMeasureDone(Math.round(drawable.getIntrinsicWidth() * ratio),
                Math.round(drawable.getIntrinsicHeight() * ratio), horRatio, verRatio);
    }
}
