/*
 * Window helpers for the status bar: compat sets its background colour, and setLightStatusBar
 * chooses dark or light icons. The two calls are independent, and FilterActivity uses both.
 */
package com.example.phonecase.phonecase.filter;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarCompat {

    /**
     * Colours the status bar of the activity's window.
     */
    public static void compat(Activity activity, int color) {
        Window window = activity.getWindow();
        // Translucency is cleared and the window is told to draw the system bar backgrounds, which
        // setStatusBarColor needs before its colour shows.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Dark status bar icons when light is true, light icons otherwise.
     */
    public static void setLightStatusBar(Window window, boolean light) {
        View decor = window.getDecorView();
        // The current flags are read first, so only the light-status-bar bit changes and any other
        // visibility flags are kept.
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
