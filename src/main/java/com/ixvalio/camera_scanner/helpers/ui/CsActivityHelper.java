package com.ixvalio.camera_scanner.helpers.ui;

import android.app.Activity;
import android.view.View;

public class CsActivityHelper {

    /**
     * Switches the sticky immersive mode (no status or navigation bar) on or off.
     */
    @SuppressWarnings("deprecation")
    public static void toggleImmersiveMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();

        flags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flags ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        flags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(flags);
    }
}
