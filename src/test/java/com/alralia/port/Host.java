/*
 * Plays the host's part for the app under Robolectric: the launcher's choices file, the game's
 * lifecycle, a 1920x1080 surface, and the main looper run against the real game thread.
 */
package com.alralia.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alralia.port.launcher.LauncherActivity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import port.app.CrashReport;

final class Host {
    private Host() {}

    /** Saves launcher choices as key, value pairs through the launcher screen's save. */
    static void choose(Context context, String... pairs) throws IOException {
        Properties choices = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            choices.setProperty(pairs[i], pairs[i + 1]);
        }
        LauncherActivity.save(context, choices);
    }

    /** Creates and resumes the game, then gives it a 1920x1080 surface. */
    static ActivityController<GameActivity> game(Intent intent) {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        surface(game.get(), true);
        return game;
    }

    /** The game's FrameLayout: surface first, the status label last. */
    static ViewGroup root(Activity game) {
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    static SurfaceView surfaceView(Activity game) {
        return (SurfaceView) root(game).getChildAt(0);
    }

    /** The surface callbacks: created then changed to 1920x1080, or destroyed. */
    static void surface(GameActivity game, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(surfaceView(game)).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : fake.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            if (created) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 1, 1920, 1080);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Runs the main looper beside the real game thread until the condition holds or time is up. */
    static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The engine stand-in's game log: what reached the engine. */
    static String log(Context context) {
        try {
            return CrashReport.tail(new File(context.getExternalFilesDir(null), "userdata/" + PortConfig.LOG_FILE), 1 << 20);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** The status label: the last TextView in the game's root. */
    static TextView status(Activity game) {
        return (TextView) root(game).getChildAt(root(game).getChildCount() - 1);
    }
}
