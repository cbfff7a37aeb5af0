/*
 * Opens a Flutter screen from native Android code and relays its status events back to the caller,
 * with at most one session running at a time. Each start overload first turns the JSON string form
 * into a map with Gson, if needed. It then creates the static instance, and `start` gets or
 * creates the engine cached under one key. Next it sends the config over a method channel,
 * installs a handler that maps Dart method names onto the stored Runnables, and launches
 * `RalsavanActivity`. `closeRalsavan`, reached from Dart's `onClose` or from the activity's
 * `onStop`, takes the engine out of the cache and clears the instance so a later start can run.
 * `initializeRalsavanEngine` can warm the engine beforehand, and `start` then reuses it.
 */
package com.ralsavan.sdk;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one Flutter-based session at a time. It starts a cached engine in RalsavanActivity and relays
 * status calls from Dart to the caller's Runnables.
 */
public final class RalsavanManager {
    public enum Environment {
        PRODUCTION,
        MASTER,
        STAGE,
        DEVELOPMENT
    }
    /**
     * Method names are matched exactly against what Dart sends. The switch in `statusCallback` has
     * no default, so a name that differs on either side makes its callback silently do nothing.
     */
    private static class Constants {
        static final String CHANNEL_NAME = "com.ralsavan/sdk";
        static final String CHANNEL_METHOD_SET_PARAMS = "setParams";
        static final String CHANNEL_METHOD_WIZARD_START = "RalsavanStatusCallback.wizardStart";
        static final String CHANNEL_METHOD_WIZARD_SUCCESS = "RalsavanStatusCallback.wizardSuccess";
        static final String CHANNEL_METHOD_WIZARD_ERROR = "RalsavanStatusCallback.wizardError";
        static final String CHANNEL_METHOD_DOCUMENT_LIST_OPENED = "RalsavanStatusCallback.documentListOpened";
        static final String CHANNEL_METHOD_DOCUMENT_SEND_ERROR = "RalsavanStatusCallback.documentSendError";
        static final String CHANNEL_METHOD_DOCUMENT_SEND_START = "RalsavanStatusCallback.documentSendStart";
        static final String CHANNEL_METHOD_DOCUMENT_SEND_SUCCESS = "RalsavanStatusCallback.documentSendSuccess";
        static final String CHANNEL_METHOD_LUCKYNUMBER_LIST_OPENED = "RalsavanStatusCallback.luckynumberListOpened";
        static final String CHANNEL_METHOD_BENEFIT_LIST_OPENED = "RalsavanStatusCallback.benefitListOpened";
        static final String CHANNEL_METHOD_CAMPAIGN_PARTICIPATION_SUCCESS = "RalsavanStatusCallback.campaignParticipationSuccess";
        static final String CHANNEL_METHOD_CAMPAIGN_TERMS_ACCEPTED = "RalsavanStatusCallback.campaignTermsAccepted";
        static final String CHANNEL_METHOD_ON_CLOSE = "onClose";
        /**
         * The one key used for cache get, put and remove and for the cached-engine intent. All of
         * these must agree, or the activity would not find the engine that received `setParams`.
         */
        static final String ENGINE_ID = "ralsavan";
    }
    /**
     * Non-null while a session runs. Every start call returns early while it is set, and only
     * closeRalsavan clears it.
     */
    private static RalsavanManager instance;
    private RalsavanManager() {}
    public static void startRalsavan(Context context,
                                   String sdkConfigJSON,
                                   Runnable onDocumentSendStartFunction,
                                   Runnable onDocumentSendSuccessFunction,
                                   Runnable onDocumentSendErrorFunction,
                                   Runnable onCampaignTermsAcceptedFunction,
                                   Runnable onCampaignParticipationSuccessFunction,
                                   Runnable onWizardStartFunction,
                                   Runnable onWizardSuccessFunction,
                                   Runnable onWizardErrorFunction,
                                   Runnable onDocumentListOpenedFunction,
                                   Runnable onLuckynumberListOpenedFunction,
                                   Runnable onBenefitListOpenedFunction
    ) {
        Gson gson = new Gson();
        // Gson fills a new `HashMap`, with JSON numbers read as `Double` under an `Object` value
        // type. The map is mutable, which the Iris path relies on when it adds its flag.
        Map<String,Object> sdkConfig = gson.fromJson(sdkConfigJSON, new TypeToken<HashMap<String, Object>>() {}.getType());
        RalsavanManager.startRalsavan(
                context,
                sdkConfig,
                onDocumentSendStartFunction,
                onDocumentSendSuccessFunction,
                onDocumentSendErrorFunction,
                onCampaignTermsAcceptedFunction,
                onCampaignParticipationSuccessFunction,
                onWizardStartFunction,
                onWizardSuccessFunction,
                onWizardErrorFunction,
                onDocumentListOpenedFunction,
                onLuckynumberListOpenedFunction,
                onBenefitListOpenedFunction
        );
    }
    /**
     * Returns silently when a session already exists, so the Runnables passed in are dropped, not
     * queued for later. Passes `false` for the Iris flag.
     */
    public static void startRalsavan(Context context,
                                   Map<String,Object> sdkConfig,
                                   Runnable onDocumentSendStartFunction,
                                   Runnable onDocumentSendSuccessFunction,
                                   Runnable onDocumentSendErrorFunction,
                                   Runnable onCampaignTermsAcceptedFunction,
                                   Runnable onCampaignParticipationSuccessFunction,
                                   Runnable onWizardStartFunction,
                                   Runnable onWizardSuccessFunction,
                                   Runnable onWizardErrorFunction,
                                   Runnable onDocumentListOpenedFunction,
                                   Runnable onLuckynumberListOpenedFunction,
                                   Runnable onBenefitListOpenedFunction
    ) {
        if (RalsavanManager.instance != null) {
            return;
        }
        RalsavanManager.instance = new RalsavanManager();
        RalsavanManager.instance.start(
                context,
                sdkConfig,
                false,
                onDocumentSendStartFunction,
                onDocumentSendSuccessFunction,
                onDocumentSendErrorFunction,
                onCampaignTermsAcceptedFunction,
                onCampaignParticipationSuccessFunction,
                onWizardStartFunction,
                onWizardSuccessFunction,
                onWizardErrorFunction,
                onDocumentListOpenedFunction,
                onLuckynumberListOpenedFunction,
                onBenefitListOpenedFunction
        );
    }

    public static void startIris(Context context,
                                 String sdkConfigJSON
    ) {
        Gson gson = new Gson();
        // Parsed the same way as the Ralsavan JSON overload, then handed to the map overload.
        Map<String,Object> sdkConfig = gson.fromJson(sdkConfigJSON, new TypeToken<HashMap<String, Object>>() {}.getType());

        RalsavanManager.startIris(
                context,
                sdkConfig
        );
    }
    public static void startIris(Context context,
                                 Map<String,Object> sdkConfig
    ) {
        // This is the same guard as startRalsavan, so an Iris session and a Ralsavan session can't run
        // together.
        if (RalsavanManager.instance != null) {
            return;
        }
        RalsavanManager.instance = new RalsavanManager();
        // All eleven callbacks are null, so in an Iris session only `onClose` has an effect in
        // `statusCallback`. The `true` flag makes `start` add `isIrisSDK` to the config.
        RalsavanManager.instance.start(
                context,
                sdkConfig,
                true,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Both Dart's `onClose` and `RalsavanActivity.onStop` call this. On the first call it removes
     * the engine and clears the instance, so the second call returns at the first check.
     * `isCallback` is not read in the body.
     */
    public static void closeRalsavan(boolean isCallback) {
        if (RalsavanManager.instance == null) {
            return;
        }
        FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get(Constants.ENGINE_ID);
        // When no engine is cached under the key, the method returns here, before the instance is
        // cleared.
        if (flutterEngine == null) {
            return;
        }
        // The engine is only removed from the cache here; RalsavanActivity destroys it when the
        // activity is destroyed. The next start or warm-up therefore creates and caches a new one.
        FlutterEngineCache.getInstance().remove(Constants.ENGINE_ID);
        // Clearing the instance is what lets the next start call pass its guard.
        RalsavanManager.instance = null;
    }

    /**
     * The Runnables for the current session. Any of them may be null, and each instance holds its
     * own set.
     */
    private Runnable onWizardStartFunction;
    private Runnable onWizardSuccessFunction;
    private Runnable onWizardErrorFunction;
    private Runnable onDocumentListOpenedFunction;
    private Runnable onDocumentSendStartFunction;
    private Runnable onDocumentSendSuccessFunction;
    private Runnable onDocumentSendErrorFunction;
    private Runnable onLuckynumberListOpenedFunction;
    private Runnable onBenefitListOpenedFunction;
    private Runnable onCampaignParticipationSuccessFunction;
    private Runnable onCampaignTermsAcceptedFunction;
    /**
     * Steps run in a fixed order: get the engine, send the config, install the handler, build the
     * intent, store the callbacks, and start the activity. `isIrisSDK` is a `Boolean` that is
     * unboxed at the `if`, and both callers pass a literal.
     */
    private void start(
            Context context,
            Map<String,Object> sdkConfig,
            Boolean isIrisSDK,
            Runnable onDocumentSendStartFunction,
            Runnable onDocumentSendSuccessFunction,
            Runnable onDocumentSendErrorFunction,
            Runnable onCampaignTermsAcceptedFunction,
            Runnable onCampaignParticipationSuccessFunction,
            Runnable onWizardStartFunction,
            Runnable onWizardSuccessFunction,
            Runnable onWizardErrorFunction,
            Runnable onDocumentListOpenedFunction,
            Runnable onLuckynumberListOpenedFunction,
            Runnable onBenefitListOpenedFunction
    ) {
        FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get(Constants.ENGINE_ID);
        if (flutterEngine == null) {
            // An engine already warmed by initializeRalsavanEngine is reused; otherwise one is
            // created here.
            flutterEngine = initializeFlutterEngine(context);
        }
        if (isIrisSDK) {
            // This writes into the caller's map, since it is the same object, and stores the
            // string `"true"`, not a boolean. It must happen before `setParams` so that Dart
            // receives the flag.
            sdkConfig.put("isIrisSDK", "true");
        }
        final MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), Constants.CHANNEL_NAME);
        // Sent without a result callback, so any reply or error from Dart is not seen here. The
        // config goes out before the activity is started.
        channel.invokeMethod(Constants.CHANNEL_METHOD_SET_PARAMS, sdkConfig);
        // Each call is acknowledged with `success(null)` before it is dispatched, so Dart's call
        // completes whatever the callback does. Flutter delivers these calls on the platform
        // thread. The lambda calls `statusCallback` on this instance, which reads the fields when
        // each call arrives.
        channel.setMethodCallHandler((call, result) -> {
            result.success(null);
            statusCallback(call.method);
        });

        // This uses the same cache key as initializeFlutterEngine, so RalsavanActivity attaches to
        // that engine.
        final FlutterActivity.CachedEngineIntentBuilder  intentBuilder =
                new FlutterActivity.CachedEngineIntentBuilder(RalsavanActivity.class, Constants.ENGINE_ID);
        Intent intent = intentBuilder.build(context);
        // `FLAG_ACTIVITY_NEW_TASK` lets `startActivity` work from a non-Activity context such as
        // an application context. `EXCLUDE_FROM_RECENTS` keeps the screen out of the recent-apps
        // list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // The callbacks are stored after the handler is set. This works because the handler looks
        // up these fields at call time instead of capturing them.
        this.onWizardStartFunction = onWizardStartFunction;
        this.onWizardSuccessFunction = onWizardSuccessFunction;
        this.onWizardErrorFunction = onWizardErrorFunction;
        this.onDocumentListOpenedFunction = onDocumentListOpenedFunction;
        this.onDocumentSendStartFunction = onDocumentSendStartFunction;
        this.onDocumentSendSuccessFunction = onDocumentSendSuccessFunction;
        this.onDocumentSendErrorFunction = onDocumentSendErrorFunction;
        this.onLuckynumberListOpenedFunction = onLuckynumberListOpenedFunction;
        this.onCampaignParticipationSuccessFunction = onCampaignParticipationSuccessFunction;
        this.onCampaignTermsAcceptedFunction = onCampaignTermsAcceptedFunction;
        this.onBenefitListOpenedFunction = onBenefitListOpenedFunction;

        context.startActivity(intent);
    }
    /**
     * Maps a Dart method name to a callback and runs it only if it is non-null. For example,
     * `RalsavanStatusCallback.wizardStart` runs `onWizardStartFunction`. `onClose` instead ends
     * the session, and unknown names are ignored.
     */
    private void statusCallback(String method) {
        switch (method) {
            case Constants.CHANNEL_METHOD_ON_CLOSE:
                // `true` marks a close that came from Dart, unlike the activity's `onStop`, which
                // passes `false`.
                closeRalsavan(true);
                break;
            case Constants.CHANNEL_METHOD_WIZARD_START:
                if (onWizardStartFunction != null) {
                    onWizardStartFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_WIZARD_SUCCESS:
                if (onWizardSuccessFunction != null) {
                    onWizardSuccessFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_WIZARD_ERROR:
                if (onWizardErrorFunction != null) {
                    onWizardErrorFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_DOCUMENT_LIST_OPENED:
                if (onDocumentListOpenedFunction != null) {
                    onDocumentListOpenedFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_DOCUMENT_SEND_START:
                if (onDocumentSendStartFunction != null) {
                    onDocumentSendStartFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_DOCUMENT_SEND_SUCCESS:
                if (onDocumentSendSuccessFunction != null) {
                    onDocumentSendSuccessFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_DOCUMENT_SEND_ERROR:
                if (onDocumentSendErrorFunction != null) {
                    onDocumentSendErrorFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_LUCKYNUMBER_LIST_OPENED:
                if (onLuckynumberListOpenedFunction != null) {
                    onLuckynumberListOpenedFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_CAMPAIGN_PARTICIPATION_SUCCESS:
                if (onCampaignParticipationSuccessFunction != null) {
                    onCampaignParticipationSuccessFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_CAMPAIGN_TERMS_ACCEPTED:
                if (onCampaignTermsAcceptedFunction != null) {
                    onCampaignTermsAcceptedFunction.run();
                }
                break;
            case Constants.CHANNEL_METHOD_BENEFIT_LIST_OPENED:
                if (onBenefitListOpenedFunction != null) {
                    onBenefitListOpenedFunction.run();
                }
                break;
        }
    }

    /**
     * Warms the engine ahead of a start without setting the instance, so it never blocks
     * `startRalsavan` or `startIris`. Calling it again while an engine is cached does nothing new.
     */
    public static void initializeRalsavanEngine(
            Context context
    ) {
        initializeFlutterEngine(context);
    }

    /**
     * Get-or-create: it returns the cached engine or builds one and caches it. A new engine runs
     * the default Dart entrypoint before it is put in the cache, so later lookups find a running
     * engine. The same engine is returned until `closeRalsavan` removes it from the cache.
     */
    private static FlutterEngine initializeFlutterEngine(
            Context context
    ) {
        FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get(Constants.ENGINE_ID);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(context);
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
            FlutterEngineCache.getInstance().put(Constants.ENGINE_ID, flutterEngine);
        }

        return flutterEngine;
    }
}
