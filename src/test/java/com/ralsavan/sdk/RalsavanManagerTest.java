/*
 * Drives the static RalsavanManager as a host app would and plays Dart on the "com.ralsavan/sdk"
 * channel of the engine cached under "ralsavan". Starting parses a JSON config, sends it to Dart
 * as setParams and launches RalsavanActivity on that engine. Dart's
 * "RalsavanStatusCallback.<name>" calls run the host's callbacks, and onClose ends the session.
 * The session and cached engine are static, so each test ends by closing the session and removing
 * the engine. Otherwise the next test's start would find one still open.
 */
package com.ralsavan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * RalsavanManager as a host app calls it, with the test acting as Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class RalsavanManagerTest {
    private static final String CHANNEL = "com.ralsavan/sdk";
    /**
     * Listed in the order of startRalsavan's callback parameters. record(i) logs the name at index
     * i, so a test can tell which callback ran by the name that Dart sends.
     */
    private static final String[] CALLBACKS = {
            "documentSendStart", "documentSendSuccess", "documentSendError", "campaignTermsAccepted",
            "campaignParticipationSuccess", "wizardStart", "wizardSuccess", "wizardError",
            "documentListOpened", "luckynumberListOpened", "benefitListOpened"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> ran = new ArrayList<>();
    private final List<MethodCall> toDart = new ArrayList<>();

    @After
    public void endSession() {
        // Ends any session a test left open, so the next start is not ignored as a repeat.
        RalsavanManager.closeRalsavan(false);
        FlutterEngineCache.getInstance().remove("ralsavan");
    }

    private Runnable record(int index) {
        return () -> ran.add(CALLBACKS[index]);
    }

    /**
     * Starts with JSON, whose overload hands the parsed map on to the map overload.
     */
    private void start(String json) {
        RalsavanManager.startRalsavan(app, json, record(0), record(1), record(2), record(3), record(4),
                record(5), record(6), record(7), record(8), record(9), record(10));
    }

    private FlutterEngine engine() {
        return FlutterEngineCache.getInstance().get("ralsavan");
    }

    /**
     * Dart starts listening on the channel and gets what was sent to it.
     */
    private void listenAsDart() {
        // Tests call this after start, yet setParams is still the first call recorded. Messages
        // sent before a Dart handler exists are therefore kept for it.
        engine().getDartExecutor().setDartHandler(CHANNEL, (call, result) -> toDart.add(call));
    }

    private String sendAsDart(String method) {
        StringBuilder answer = new StringBuilder();
        engine().getDartExecutor().sendFromDart(CHANNEL, new MethodCall(method, null), new MethodChannel.Result() {
            @Override public void success(Object result) { answer.append("success ").append(result); }
            @Override public void error(String code, String message, Object details) { answer.append("error"); }
            @Override public void notImplemented() { answer.append("notImplemented"); }
        });
        return answer.toString();
    }

    private Intent startedActivity() {
        // Each call takes the next launch intent off Robolectric's queue, so a second call gives
        // null unless another activity was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startRalsavanRunsACachedEngineSendsTheConfigAndOpensTheActivity() {
        start("{\"token\":\"abc\"}");
        listenAsDart();

        assertTrue(engine().getDartExecutor().isExecutingDart());
        assertEquals("setParams", toDart.get(0).method);
        assertEquals("abc", ((Map<?, ?>) toDart.get(0).arguments).get("token"));
        Intent intent = startedActivity();
        assertEquals(RalsavanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ralsavan", intent.getStringExtra("cached_engine_id"));
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A second start while a session is open sends no new config and opens no activity.
        start("{\"token\":\"other\"}");
        assertEquals(1, toDart.size());
        assertNull(startedActivity());
    }

    @Test
    public void startIrisMarksTheConfigAndRunsNoCallback() {
        RalsavanManager.startIris(app, "{\"token\":\"xyz\"}");
        listenAsDart();

        Map<?, ?> params = (Map<?, ?>) toDart.get(0).arguments;
        // startIris adds isIrisSDK as the string "true" to the parsed config.
        assertEquals("true", params.get("isIrisSDK"));
        assertEquals("xyz", params.get("token"));
        assertNotNull(startedActivity());
        // Status calls are still answered with success, but startIris registered no callbacks, so
        // nothing runs.
        assertEquals("success null", sendAsDart("RalsavanStatusCallback.wizardStart"));
        assertTrue(ran.isEmpty());
    }

    @Test
    public void eachStatusCallFromDartRunsItsOwnCallbackAndOnCloseEndsTheSession() {
        start("{}");

        // Each name in turn must run its own callback and leave it as the latest entry in ran.
        for (String name : CALLBACKS) {
            assertEquals("success null", sendAsDart("RalsavanStatusCallback." + name));
            assertEquals(name, ran.get(ran.size() - 1));
        }
        // An unknown status name is answered with success and runs no callback, so the count stays
        // at one per name.
        assertEquals("success null", sendAsDart("RalsavanStatusCallback.unknown"));
        assertEquals(CALLBACKS.length, ran.size());

        // onClose ends the session and takes the engine out of the cache.
        assertEquals("success null", sendAsDart("onClose"));
        assertNull(engine());
    }

    @Test
    public void closingOrStoppingTheActivityEndsTheSessionAndAWarmedEngineIsReused() {
        start("{}");
        RalsavanManager.closeRalsavan(false);
        assertNull(engine());

        start("{}");
        FlutterEngine ended = engine();
        // Stopping the activity ends the session and uncaches the engine. Its Dart only stops
        // executing once the activity is destroyed.
        ActivityController<RalsavanActivity> screen = Robolectric.buildActivity(RalsavanActivity.class, startedActivity()).setup().stop();
        assertNull(engine());
        screen.destroy();
        assertFalse(ended.getDartExecutor().isExecutingDart());

        // A warmed engine is cached and already running Dart before any start. The next start
        // reuses that same engine and still opens the activity.
        RalsavanManager.initializeRalsavanEngine(app);
        FlutterEngine warmed = engine();
        assertTrue(warmed.getDartExecutor().isExecutingDart());
        start("{}");
        assertSame(warmed, engine());
        assertNotNull(startedActivity());
    }
}
