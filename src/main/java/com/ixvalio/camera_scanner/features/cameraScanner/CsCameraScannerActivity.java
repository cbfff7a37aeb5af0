/*
 * Hosts the camera scanner fragment in a portrait, immersive activity. A caller builds the launch
 * intent with getIntent, which puts the options in the intent but keeps the listener in a static
 * field shared by every instance. When the fragment attaches, it is captured, and
 * initializeActivity hands it the listener and the options. The activity finishes as soon as it is
 * paused, and clears the static listener when destroyed.
 */
package com.ixvalio.camera_scanner.features.cameraScanner;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.ixvalio.camera_scanner.R;
import com.ixvalio.camera_scanner.helpers.ui.CsActivityHelper;
import com.ixvalio.camera_scanner.helpers.ui.CsBaseActivity;

/**
 * Activity wrapper for the default camera scanner interface.
 */
@SuppressWarnings("deprecation")
public class CsCameraScannerActivity extends CsBaseActivity {

    private static final String OPTIONS = "OPTIONS";

    /**
     * Static, so getIntent can hand the listener over without the intent; a later getIntent call
     * replaces it for any instance still running.
     */
    private static CsCameraScannerListener listener;
    private CsCameraScannerFragment fragment;

    public static Intent getIntent(Context context, CsCameraScannerListener listener, CsCameraScannerOptions options) {
        Intent intent = new Intent(context, CsCameraScannerActivity.class);

        CsCameraScannerActivity.listener = listener;
        // Read back in initializeActivity with getSerializableExtra and cast, so the options
        // travel as a Serializable.
        intent.putExtra(OPTIONS, options);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CsActivityHelper.toggleImmersiveMode(this);

        // Disable screen rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Finishing on pause means leaving the screen ends the scan instead of keeping it in the
        // back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nullify the listener to avoid leaking the Activity
        CsCameraScannerActivity.listener = null;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof CsCameraScannerFragment) {
            this.fragment = (CsCameraScannerFragment) fragment;
        }
    }

    @Override
    protected void initializeActivity(Bundle savedInstanceState) {
        if (getIntent() != null) {
            // Needs fragment to have been captured by onAttachFragment before this runs; otherwise
            // fragment is still null here.
            fragment.setup(listener, (CsCameraScannerOptions) getIntent().getSerializableExtra(OPTIONS));
        }
    }

    @Override
    protected int getActivityLayout() {
        return R.layout.cs_activity_camera_scanner;
    }
}
