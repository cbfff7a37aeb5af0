/*
 * Sets up a "camera_scanner" method channel and a "CameraScannerView" platform view factory,
 * either from the plugin embedding's onAttachedToEngine or from the old registrar's registerWith.
 * The activity lifecycle callbacks then keep the factory's activity field current. Each view reads
 * that field once, when the factory creates it. The factory must therefore exist before any
 * activity callback arrives, which both registration paths ensure by calling register first.
 */
package com.ixvalio.flutter.camera_scanner;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class CameraScannerPlugin implements FlutterPlugin, ActivityAware {
    /**
     * One channel serves every view the factory creates; the views, not the plugin, set its call
     * handler.
     */
    private MethodChannel channel;
    private CameraScannerPlatformViewFactory factory;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        register(binding.getApplicationContext(), binding.getBinaryMessenger(), binding.getPlatformViewRegistry());
    }

    /**
     * The old embedding's registrar hands over the activity together with the registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        CameraScannerPlugin plugin = new CameraScannerPlugin();
        plugin.register(registrar.activeContext(), registrar.messenger(), registrar.platformViewRegistry());
        // Assigned after register because register is what creates the factory.
        plugin.factory.activity = registrar.activity();
    }

    private void register(Context context, BinaryMessenger messenger, PlatformViewRegistry registry){
        channel = new MethodChannel(messenger, "camera_scanner");
        factory = new CameraScannerPlatformViewFactory(channel);
        registry.registerViewFactory("CameraScannerView", factory);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clears whatever handler the last view set; the factory reference is dropped, so activity
        // callbacks after this would find no factory.
        channel.setMethodCallHandler(null);
        factory.activity = null;
        factory = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        // Only views created after this call receive the activity. Existing views keep the
        // reference they were built with. The detach callbacks clear this field and reattaching
        // sets the new activity.
        factory.activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared during configuration changes, so a view created in between gets no activity and
        // shows the placeholder; reattaching restores the field.
        factory.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        factory.activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        factory.activity = null;
    }
}
