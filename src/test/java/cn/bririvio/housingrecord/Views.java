package cn.bririvio.housingrecord;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a view the way a person sees it: by its type and its text or description. */
final class Views {
    static <T extends View> T find(View view, Class<T> type, String label) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (type.isInstance(view) && (label == null || label.contentEquals(String.valueOf(text))
                || label.contentEquals(String.valueOf(view.getContentDescription())))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
