/*
 * Plays a host app that starts SDK sessions through the manager, and also plays the Dart side on
 * the SDK's channel of the cached engine. After each start, the engine is fetched from the cache
 * and a handler is installed on it. The activity the start launched is then printed, and status
 * calls are sent as Dart would send them, each of which should run one of the app's callbacks. The
 * run also checks whether the engine stays cached after the "onClose" call and after the SDK's
 * activity is stopped.
 */
package com.ixvalio.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralsavan.sdk.RalsavanActivity;
import com.ralsavan.sdk.RalsavanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Uses the Ralsavan SDK as a host app does and acts as its Dart side on "com.ralsavan/sdk",
 * printing what Dart receives and which of the app's callbacks run.
 */
@RunWith(RobolectricTestRunner.class)
public class RalsavanExample {

    /**
     * Each app callback is a Runnable that only prints its name, so the output shows which ones
     * the status calls reach.
     */
    static Runnable print(String name) {
        return () -> System.out.println("app callback " + name);
    }

    static DartExecutor dart() {
        // The engine is looked up under "ralsavan", which a start call must have cached
        // beforehand; the cache returns null for an unknown id.
        DartExecutor dart = FlutterEngineCache.getInstance().get("ralsavan").getDartExecutor();
        dart.setDartHandler("com.ralsavan/sdk", (call, result) ->
                System.out.println("Dart received " + call.method + " " + call.arguments));
        return dart;
    }

    /**
     * Sends the method with no arguments and prints only the outcome, ignoring any result value.
     */
    static void send(DartExecutor dart, String method) {
        dart.sendFromDart("com.ralsavan/sdk", new MethodCall(method, null), new MethodChannel.Result() {
            @Override public void success(Object result) { System.out.println(method + " -> success"); }
            @Override public void error(String code, String message, Object details) { System.out.println(method + " -> error " + message); }
            @Override public void notImplemented() { System.out.println(method + " -> not implemented"); }
        });
    }

    static void printStartedActivity(Application app) {
        // Takes the oldest started intent not yet read, so each call pairs with the start call
        // just before it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("started " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("-- the app starts a session");
        // The eleven callbacks go in the order the manager's parameters declare; each is named
        // after the event it is expected to report.
        RalsavanManager.startRalsavan(app, "{\"token\":\"abc123\",\"environment\":\"STAGE\"}",
                print("onDocumentSendStart"), print("onDocumentSendSuccess"), print("onDocumentSendError"),
                print("onCampaignTermsAccepted"), print("onCampaignParticipationSuccess"),
                print("onWizardStart"), print("onWizardSuccess"), print("onWizardError"),
                print("onDocumentListOpened"), print("onLuckynumberListOpened"), print("onBenefitListOpened"));
        DartExecutor dart = dart();
        printStartedActivity(app);

        System.out.println("-- Dart reports its status");
        send(dart, "RalsavanStatusCallback.wizardStart");
        send(dart, "RalsavanStatusCallback.documentSendSuccess");
        send(dart, "RalsavanStatusCallback.benefitListOpened");
        // "onClose" is sent last, so the line after it shows whether closing drops the engine from
        // the cache.
        send(dart, "onClose");
        System.out.println("engine cached after onClose: " + (FlutterEngineCache.getInstance().get("ralsavan") != null));

        System.out.println("-- the app starts an Iris session");
        RalsavanManager.startIris(app, "{\"token\":\"xyz789\"}");
        // The engine is fetched again after the second start, so the handler sits on whatever
        // engine the cache now holds.
        dart = dart();
        printStartedActivity(app);
        send(dart, "RalsavanStatusCallback.wizardStart");

        System.out.println("-- the user leaves the Ralsavan screen");
        // The extra names the same cached engine id that the start calls use.
        Intent intent = new Intent(app, RalsavanActivity.class).putExtra("cached_engine_id", "ralsavan");
        // setup() followed by stop() takes the activity to the stopped state, the point at which
        // the next line checks the cache.
        Robolectric.buildActivity(RalsavanActivity.class, intent).setup().stop();
        System.out.println("engine cached after the screen stopped: " + (FlutterEngineCache.getInstance().get("ralsavan") != null));
    }
}
