/*
 * The first test fills in the launcher form and presses Play, then checks the intent it started,
 * the saved choices and the game that runs from them. The launcher is opened with a distribution
 * extra, and the renderer and FPS counter fields are read for their defaults before they are
 * changed. The second test calls Launch.attach on a bare Activity and reads back the PORT_OPTION_
 * environment variables it leaves.
 */
package com.alralia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.system.Os;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alralia.port.launcher.Launch;
import com.alralia.port.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import port.app.FpsOverlay;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void playSavesTheChoicesAndTheGameFollowsThem() throws Exception {
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("launcher.distribution", "gog");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        // Label and field for each choice, then Play.
        ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        // Labels and fields alternate in the form, so index 1 is the first field (renderer) and
        // index 9 is the fifth (FPS counter).
        EditText renderer = (EditText) form.getChildAt(1);
        EditText fpsCounter = (EditText) form.getChildAt(9);
        assertEquals("gles", renderer.getText().toString());
        assertEquals("0", fpsCounter.getText().toString());
        // With the renderer field empty, the started intent carries no renderer extra, yet the
        // game log below still reports gles.
        renderer.setText("");
        fpsCounter.setText("1");
        form.getChildAt(form.getChildCount() - 1).performClick();

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNull(started.getStringExtra("renderer"));
        assertEquals("gog", started.getStringExtra("launcher.distribution"));
        assertEquals("1", GameWatchActivity.choices(context).getProperty("option.fps_counter"));
        GameActivity game = Host.game(started).get();
        // The log line is written off the main thread, so the main looper is idled for up to 2000
        // ms until the line appears.
        assertTrue(Host.until(() -> Host.log(game).contains("start renderer=gles"), 2000));
        // With the FPS counter set to 1, an FpsOverlay sits between the surface at index 0 and the
        // status label, which comes last.
        assertTrue(Host.root(game).getChildAt(1) instanceof FpsOverlay);
    }

    @Test
    public void theBridgeSetsOptionsAndClearsEmptyOnes() throws Exception {
        // Presetting 15 shows that an empty choice unsets the variable rather than leaving the old
        // value in place.
        Os.setenv("PORT_OPTION_FPS_LIMIT", "15", true);
        Host.choose(context, "option.fps_limit", "", "option.touch_controls_alpha", "80", "language", "de");
        // The activity is built but never created; Launch.attach only needs the context for the
        // choices and the intent for the renderer extra.
        Activity game = Robolectric.buildActivity(Activity.class, new Intent().putExtra("renderer", "vulkan")).get();
        Launch launch = Launch.attach(game);
        assertEquals("80", Os.getenv("PORT_OPTION_TOUCH_CONTROLS_ALPHA"));
        assertNull(Os.getenv("PORT_OPTION_FPS_LIMIT"));
        assertNull(Os.getenv("PORT_OPTION_LANGUAGE"));
        assertEquals("vulkan", launch.renderer());
    }
}
