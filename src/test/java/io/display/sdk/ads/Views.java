package io.display.sdk.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds the views of a shown ad, as a user sees them. */
final class Views {
    /** The first view of the type under root whose text (for a TextView) starts with prefix. */
    static <T extends View> T find(View root, Class<T> type, String prefix) {
        if (type.isInstance(root) && (prefix == null || ((TextView) root).getText().toString().startsWith(prefix))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
