package com.ralsavan.sdk;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Activity that hosts the cached Ralsavan engine; it ends the manager's session when it stops,
 * and destroys the engine, which the session's end took out of the cache, when it is destroyed.
 */
public class RalsavanActivity extends FlutterActivity {
    @Override
    protected void onStop() {
        RalsavanManager.closeRalsavan(false);
        // Closing first clears the session so a later start can launch again.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        FlutterEngine flutterEngine = getFlutterEngine();
        super.onDestroy();
        flutterEngine.destroy();
    }
}
