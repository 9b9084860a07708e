/*
 * Base for the per-app test classes: holds the app's package, launches AppActivity through Host
 * and reaches the app's classes only by reflection. call() resolves a class under pkg and invokes
 * a static method by name and argument count, the way the game's scripts reach Java. Scripts the
 * app sends accumulate in the bridge's static list. Each test starts with it empty, and
 * assertScripts compares and then empties it, so every check sees only what happened since the
 * last one. Each launched activity is tracked so the @After can tear it down even when a test
 * fails midway.
 */
package com.evvelio.testing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.android.controller.ActivityController;

/**
 * Tests of one app, through its own classes. The game's scripts reach them through the engine's
 * bridge by class and method name, and so does call() here.
 */
public abstract class GameTest {

    protected final String pkg;
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    /**
     * Every controller launch() made, so activities replaced in controller by a later launch still
     * get closed.
     */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    protected GameTest(String pkg) {
        this.pkg = pkg;
    }

    @Before
    public void clearScripts() {
        scripts().clear();
    }

    /** The user leaves: each activity the test launched is destroyed. */
    @After
    public void closeActivities() {
        for (ActivityController<? extends Activity> launchedController : launched) {
            // Skips activities the test already destroyed itself.
            if (!launchedController.get().isDestroyed()) {
                launchedController.pause().stop().destroy();
            }
        }
    }

    protected Class<?> type(String name) {
        try {
            return Class.forName(pkg + "." + name);
        } catch (ClassNotFoundException e) {
            // Wrapped in AssertionError so a missing class fails the test with no checked
            // exception at each call site.
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the app's class, as the bridge does. */
    protected Object call(String className, String method, Object... args) {
        return invoke(type(className), null, method, args);
    }

    /** Calls a method of the object, whatever its access. */
    protected static Object invoke(Class<?> type, Object target, String name, Object... args) {
        // Walks up superclasses and takes the first method with that name and argument count;
        // argument types are not checked, so among overloads of equal arity the winner is
        // whichever getDeclaredMethods lists first.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        // Reports the app's own exception rather than the reflective wrapper
                        // around it.
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Only fields declared on type itself are found, not inherited ones; target is null for a
     * static field.
     */
    protected static Object field(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity() {
        return (Class<? extends Activity>) type("AppActivity");
    }

    /** The intent the launcher starts the app with. */
    protected Intent launcherIntent() {
        return Host.launcherIntent(appActivity());
    }

    protected void launch(Intent intent) {
        // A null intent means the launcher intent.
        controller = Host.launch(appActivity(), intent == null ? launcherIntent() : intent);
        activity = controller.get();
        launched.add(controller);
    }

    protected void launch() {
        launch(null);
    }

    protected static List<String> scripts() {
        return Cocos2dxJavascriptJavaBridge.scripts;
    }

    /** Runs a Native.callback script in JavaScript and gives what its JSON argument parses to there. */
    protected static Object parsedArgument(String script) {
        Context js = Context.enter();
        try {
            // Level -1 runs Rhino in interpreted mode, so scripts run without generating classes.
            js.setOptimizationLevel(-1);
            Scriptable scope = js.initStandardObjects();
            // Defines a Native.callback that keeps its parsed second argument, so running the
            // app's script yields what the game would receive.
            js.evaluateString(scope, "var parsed, Native = {callback: function (id, json) { parsed = JSON.parse(json); }};",
                    "game", 1, null);
            js.evaluateString(scope, script, "script", 1, null);
            Object parsed = scope.get("parsed", scope);
            // JavaScript strings may come back as a CharSequence other than String, so they are
            // converted to compare equal with Java strings.
            return parsed instanceof CharSequence ? parsed.toString() : parsed;
        } finally {
            Context.exit();
        }
    }

    protected static void assertScripts(String... expected) {
        // The list is compared in the order the scripts were sent.
        assertEquals(java.util.Arrays.asList(expected), scripts());
        scripts().clear();
    }
}
