package cn.bririvio.housingrecord;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started in Robolectric, with its bridge and WebView, as the page would use them. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final Object bridge;

    App() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = Views.find(activity.getWindow().getDecorView(), WebView.class, null);
        bridge = shadowOf(web).getJavascriptInterface("HousingAndroid");
    }

    /** Calls a bridge method by name, as JavaScript would. */
    Object call(String name, Object... args) {
        try {
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    Object result = method.invoke(bridge, args);
                    idle();
                    return result;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no bridge method " + name);
    }

    String js() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Answers the page's last evaluateJavascript call with a value. */
    void answer(String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
