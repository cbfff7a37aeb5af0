// Stand-in for Flutter's ActivityPluginBinding (Flutter's Android embedding): hands the engine's Activity to plug-ins.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
