/*
 * Drives GameActivity through Robolectric and reads back the engine's text log to check what
 * reached it: the start and configure values, normalized touch pointers, key codes, gamepad state,
 * pause and surface changes, and the status messages for refused starts. Each test first saves its
 * launcher choices with Host.choose, so the game starts from those values.
 */
package com.alralia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import port.app.CrashReport;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves the given choices, starts the game and waits up to 2 s for the engine to log its
     * start; it is used where a test needs the game running first.
     */
    private GameActivity started(String... choices) throws Exception {
        Host.choose(context, choices);
        GameActivity game = Host.game(new Intent(context, GameActivity.class)).get();
        assertTrue(Host.until(() -> Host.log(game).contains("start renderer"), 2000));
        return game;
    }

    /**
     * Sends a press and a release with repeat 0, device id 1 and the given source, as one key
     * stroke.
     */
    private static void key(GameActivity game, int source, int code) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            game.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, source));
        }
    }

    @Test
    public void firstFrameDropsSplashAndEscapeEndsTheGame() throws Exception {
        // No pairs given, so every choice takes its default from LauncherActivity.CHOICES.
        Host.choose(context);
        GameActivity game = Host.game(new Intent(context, GameActivity.class)).get();
        // Until the first frame, child 2 of the root is the splash image; the wait below passes
        // once it has been replaced or removed.
        assertTrue(Host.root(game).getChildAt(2) instanceof ImageView);
        assertTrue(Host.until(() -> !(Host.root(game).getChildAt(2) instanceof ImageView), 3000));
        assertEquals(View.GONE, Host.status(game).getVisibility());
        String log = Host.log(game);
        // fps=60 matches the default of option.fps_limit.
        assertTrue(log, log.contains("configure fps=60 queryWaitUs=0 precacheWaitUs=50 widescreen=0"));
        assertTrue(log, log.contains("start renderer=gles capture=0 size=1920x1080"));

        key(game, InputDevice.SOURCE_KEYBOARD, KeyEvent.KEYCODE_ESCAPE);
        assertTrue(Host.until(() -> Host.status(game).isShown(), 3000));
        // Escape ends the game with code 0, and the status line points to the log under userdata.
        assertEquals("The game stopped: code 0. Log: userdata/risen.log", Host.status(game).getText().toString());
        File crash = new File(game.getExternalFilesDir(null), "userdata/" + PortConfig.CRASH_FILE);
        // After Escape the crash file holds the clean-exit marker, so the watcher won't report
        // this run.
        assertTrue(CrashReport.clean(CrashReport.tail(crash, 100)));
    }

    @Test
    public void refusedStartsShowTheirMessageAndStartNothing() throws Exception {
        // A limit of 0 makes the game refuse to start its thread and show the numeric code; the
        // log then has no start line.
        Host.choose(context, "option.fps_limit", "0");
        GameActivity game = Host.game(new Intent(context, GameActivity.class)).get();
        assertEquals("Could not start the game thread: 22", Host.status(game).getText().toString());
        assertTrue(Host.status(game).isShown());
        assertFalse(Host.log(game).contains("start renderer"));

        Host.choose(context);
        File external = context.getExternalFilesDir(null);
        // Paths sorted in reverse put each child before its folder, so every folder is already
        // empty when delete() reaches it.
        Files.walk(external.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
        // A plain file now stands where the external files folder should be, so the game's storage
        // can be neither found nor created.
        assertTrue(external.createNewFile());
        ActivityController<GameActivity> refused = Host.game(new Intent(context, GameActivity.class));
        // The condition is never true and the result is ignored, so this call only gives the
        // refused start time to show its message.
        Host.until(() -> false, 500);
        assertTrue(Host.status(refused.get()).getText().toString().startsWith("Game storage: "));
        assertTrue(Host.status(refused.get()).isShown());
    }

    @Test
    public void touchOnTheGameBecomesANormalizedPointer() throws Exception {
        GameActivity game = started("option.touch_controls", "hidden");
        int width = Host.root(game).getWidth();
        int height = Host.root(game).getHeight();
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width / 2f, height / 4f, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width / 4f, height / 2f, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width / 4f, height / 2f, 0));
        // Coordinates are divided by the root's size: x = width / 2 gives 0.500 and y = height / 4
        // gives 0.250. The down is logged twice at its position, first with 0 and then with 1, and
        // the up sends 0 at the last position.
        assertTrue(Host.log(game).contains("pointer 0.500 0.250 0\npointer 0.500 0.250 1\n"
                + "pointer 0.250 0.500 1\npointer 0.250 0.500 0\n"));
    }

    @Test
    public void keysArriveAsVirtualKeyCodes() throws Exception {
        GameActivity game = started();
        // Seven keys are pressed against six expected codes; the count of 12 key lines below (6
        // keys times down and up) means that exactly one of them sends nothing at all.
        int[] keys = {KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_F1,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BACK};
        for (int code : keys) {
            key(game, InputDevice.SOURCE_KEYBOARD, code);
        }
        String log = Host.log(game);
        // The codes are checked only for presence, so this loop doesn't pin which Android key
        // produces which code.
        for (int virtual : new int[] {67, 55, 13, 37, 40, 27}) {
            assertTrue(log, log.contains("key " + virtual + " down\nkey " + virtual + " up\n"));
        }
        // No key may reach the engine as code 0.
        assertFalse(log, log.contains("key 0 "));
        assertEquals(12, log.split("\nkey ").length - 1);
    }

    @Test
    public void gamepadStateReachesTheEngineAndADisconnectClearsIt() throws Exception {
        Host.choose(context, "option.touch_controls", "hidden");
        ActivityController<GameActivity> controller = Host.game(new Intent(context, GameActivity.class));
        GameActivity game = controller.get();
        Host.until(() -> Host.log(game).contains("start renderer"), 2000);
        int pad = InputDevice.SOURCE_GAMEPAD;
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0, pad));
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2, 0, 0, 1, 0, 0, pad));
        // With A and L2 held, the log shows buttons 0x1000 and a full left trigger of 255.
        assertTrue(Host.log(game).contains("gamepad seen=1 buttons=0x1000 lt=255 rt=0 lx=0 ly=0 rx=0 ry=0\n"));

        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_Y, -1f);
        coords.setAxisValue(MotionEvent.AXIS_RZ, 0.25f);
        coords.setAxisValue(MotionEvent.AXIS_GAS, 1f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        game.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties,
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        // The motion event rewrites the axes: X 0.5 gives lx 16384, Y -1 gives ly 32767, RZ 0.25
        // gives ry -8192, and GAS 1 gives rt 255. lt falls back to 0, and the hat's X adds 0x8 to
        // the buttons.
        assertTrue(Host.log(game).contains("gamepad seen=1 buttons=0x1008 lt=0 rt=255 lx=16384 ly=32767 rx=0 ry=-8192\n"));

        // No pad is attached: after a pause the check finds it gone and drops the latched state.
        controller.pause().resume();
        // The cleared state must be the last line logged, after the resume.
        assertTrue(Host.log(game).endsWith("gamepad seen=0 buttons=0x0 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0\n"));
    }

    @Test
    public void pauseAndSurfaceLossReachTheEngineWithoutASecondStart() throws Exception {
        Host.choose(context);
        ActivityController<GameActivity> controller = Host.game(new Intent(context, GameActivity.class));
        GameActivity game = controller.get();
        Host.until(() -> Host.log(game).contains("start renderer"), 2000);
        controller.pause();
        Host.surface(game, false);
        Host.surface(game, true);
        controller.resume();
        String log = Host.log(game);
        // Pausing, losing the surface, getting it back and resuming reach the engine in this
        // order, and "surface set" appears twice before "pause 0".
        assertTrue(log, log.contains("pause 1\nsurface null\nsurface set\nsurface set\npause 0\n"));
        // A split count of 2 means that "start renderer" appears exactly once, so the resume
        // didn't start the engine a second time.
        assertEquals(2, log.split("start renderer").length);
    }
}
