/*
 * Keeps the light/dark appearance choice in private preferences and maps it to dialog themes,
 * canvas and surface colors, and system-bar styling that callers apply to each activity.
 */
package cn.bririvio.housingrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

final class AppAppearance {
    static boolean dark(Context context) {
        // Any value other than the exact string "dark" reads as light, and so does an unset key.
        return "dark".equals(context.getSharedPreferences("app-appearance", Context.MODE_PRIVATE).getString("mode", "light"));
    }

    static void save(Context context, String mode) {
        context.getSharedPreferences("app-appearance", Context.MODE_PRIVATE).edit().putString("mode", mode).apply();
    }

    static int dialogTheme(Context context) {
        return dark(context) ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }

    static void apply(Activity activity, View root, boolean dark) {
        int color = canvas(dark);
        root.setBackgroundColor(color);
        activity.getWindow().setStatusBarColor(color);
        activity.getWindow().setNavigationBarColor(color);
        // In light mode the light-bar flags make the system icons dark against the pale canvas; in
        // dark mode, clearing all flags keeps them light.
        int flags = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    static int canvas(boolean dark) {
        return dark ? 0xFF141414 : 0xFFF4F4F2;
    }

    static int surface(boolean dark) {
        return dark ? 0xFF1E1E1D : 0xFFFFFFFF;
    }
}
