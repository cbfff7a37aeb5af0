package com.ralsavan.sdk;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Activity that hosts the cached Ralsavan engine; it ends the manager's session when it stops.
 */
public class RalsavanActivity extends FlutterActivity {
    @Override
    protected void onStop() {
        RalsavanManager.closeRalsavan(false);
        // Closing first clears the session so a later start can launch again.
        super.onStop();
    }
}
