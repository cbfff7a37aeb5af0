package com.ixvalio.flutter.camera_scanner;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class CameraScannerPlatformViewFactory extends PlatformViewFactory {
    Activity activity;
    private final MethodChannel channel;

    public CameraScannerPlatformViewFactory(MethodChannel channel) {
        super(StandardMessageCodec.INSTANCE);
        this.channel = channel;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        try {
            // activity is whatever the plugin last assigned and is null before
            // onAttachedToActivity and after the activity detaches. In that case the view's own
            // setup fails, and the view reports onError and holds no fragment.
            return new CameraScannerPlatformView(context, channel, activity, id);
        }
        catch(Exception ex) {
            // Errors are reported to Dart before rethrowing, so the failure shows on both sides.
            channel.invokeMethod("onError", ex.getMessage());
            throw ex;
        }
    }
}
