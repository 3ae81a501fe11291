/*
 * These tests check the on-screen pad on a 640x360 dp screen. Each test starts the game with
 * option.touch_controls set to a mode, then takes the TouchPad at root child 1. Touches and keys
 * are sent through the activity, and what reached the engine is read back from the game log's
 * "gamepad seen=1 ..." and "pointer ..." lines. The Choreographer is paused with a 16 ms delay, so
 * frames arrive only while Host.until advances the main looper.
 */
package com.alralia.port;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The on-screen pad on a 640x360 screen: one layout unit is 0.9 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class TouchPadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by start; one test calls start twice, and the second call replaces the first game.
     */
    private GameActivity game;

    private TouchPad start(String mode) throws Exception {
        // Frames at 60 Hz, as a display's vsync gives them.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Host.choose(context, "option.touch_controls", mode);
        game = Host.game(new Intent(context, GameActivity.class)).get();
        assertTrue(Host.until(() -> Host.log(game).contains("start renderer"), 2000));
        return (TouchPad) Host.root(game).getChildAt(1);
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event goes through the activity so
        // it reaches the view tree as a real touch would.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The trailing newline means state must end its log line, but any earlier line in the log can
     * satisfy the check.
     */
    private boolean sent(String state) {
        return Host.log(game).contains("gamepad seen=1 " + state + "\n");
    }

    @Test
    public void buttonsStickAndPillDriveThePad() throws Exception {
        TouchPad pad = start("visible");
        assertTrue(pad.isShown());
        // A sits at (550, 307.8).
        touch(MotionEvent.ACTION_DOWN, 550, 308);
        assertTrue(sent("buttons=0x1000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0"));
        touch(MotionEvent.ACTION_UP, 550, 308);
        // endsWith checks only the latest line, which must be the release with all buttons and
        // axes at zero.
        assertTrue(Host.log(game).endsWith("gamepad seen=1 buttons=0x0 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0\n"));

        // The floating stick saturates once the finger goes past its radius.
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        // The finger moves 100 right and 50 down from the touch-down point; sqrt(29308² + 14654²)
        // ≈ 32767, which is full deflection along that 2:1 direction.
        touch(MotionEvent.ACTION_MOVE, 260, 150);
        assertTrue(sent("buttons=0x0 lt=0 rt=0 lx=29308 ly=14654 rx=0 ry=0"));
        touch(MotionEvent.ACTION_UP, 260, 150);
        assertTrue(Host.log(game).endsWith("lx=0 ly=0 rx=0 ry=0\n"));

        // The pill at (320, 348) hides the pad's controls, and a second tap brings them back.
        tap(320, 348);
        // The log length is taken first so that only lines written after this point are checked
        // for A.
        int before = Host.log(game).length();
        tap(550, 308);
        assertFalse(Host.log(game).substring(before).contains("buttons=0x1000"));
        tap(320, 348);
        // After the second pill tap the controls are back, and (597, 261) sends 0x2000.
        tap(597, 261);
        assertTrue(sent("buttons=0x2000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0"));
    }

    @Test
    public void lookDragIsSmoothedAndAQuickTapClicks() throws Exception {
        start("visible");
        touch(MotionEvent.ACTION_DOWN, 400, 150);
        touch(MotionEvent.ACTION_MOVE, 430, 150);
        // Idling 100 ms lets Choreographer frames deliver the smoothed look value.
        Host.until(() -> false, 100);
        // The first frame gives 0.7 of full right deflection.
        assertTrue(sent("buttons=0x0 lt=0 rt=0 lx=0 ly=0 rx=22937 ry=0"));
        touch(MotionEvent.ACTION_UP, 430, 150);
        // After the release, 300 ms of frames let the smoothed value fall to zero.
        Host.until(() -> false, 300);
        assertTrue(Host.log(game).endsWith("rx=0 ry=0\n"));

        tap(160, 200);
        // 160 / 640 = 0.250 and 200 / 360 ≈ 0.556; the quick tap gives a move, a press (last field
        // 1) and a release (last field 0).
        assertTrue(Host.log(game).contains("pointer 0.250 0.556 0\npointer 0.250 0.556 1\npointer 0.250 0.556 0\n"));
    }

    @Test
    public void autoModeHidesForARealPadAndWakesOnTouch() throws Exception {
        TouchPad pad = start("auto");
        assertTrue(pad.isShown());
        // The key comes from device 5 with a gamepad source. In auto mode this hides the pad, and
        // the key still reaches the engine as 0x2000.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 5, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        assertFalse(pad.isShown());
        assertTrue(Host.log(game).contains("buttons=0x2000"));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(pad.isShown());
        // The touch that wakes the pad is not sent to the engine as a pointer.
        assertFalse(Host.log(game).contains("pointer"));

        TouchPad hidden = start("hidden");
        assertFalse(hidden.isShown());
    }
}
