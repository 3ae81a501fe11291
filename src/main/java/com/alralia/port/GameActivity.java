/*
 * Hosts a native game engine on Android and relays the Surface, input and lifecycle to it.
 * onCreate stacks a SurfaceView, an optional splash, the touch pad and a status label in one
 * FrameLayout, loads the native library and prepares storage. The surface callbacks pass the
 * Surface down and call startIfReady, which configures and starts the game thread once a surface
 * exists and a size has been reported. After that, the progress runnable polls nativeStatus to
 * drop the splash or show the exit code. Touches become a normalized pointer, keys become Windows
 * virtual-key codes, and controller events are merged into pad fields that sendPad forwards unless
 * the touch pad is active.
 */
package com.alralia.port;

import android.app.Activity;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alralia.port.launcher.Launch;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import port.app.CrashReport;
import port.app.FpsCounter;
import port.app.FpsOverlay;
import port.app.SystemInfo;

// Thin shim: the engine runs in native code.  This class forwards the Surface
// and input to it, polls the game thread's status, and reports the outcome
// back to the launcher.
public final class GameActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; it carries
     * both the progress poll and the input-device listener callbacks.
     */
    private final Handler handler = new Handler();
    private TextView status;
    private FrameLayout root;
    private TouchPad touchPad;
    private FpsOverlay fpsOverlay;
    private Launch launch;
    private ImageView splash;
    /**
     * startIfReady needs surfaceReady true and a nonzero displayWidth; started then stays true so
     * later surface callbacks never start the game thread a second time.
     */
    private boolean surfaceReady;
    private boolean started;
    /**
     * Zero until the first surfaceChanged, which holds back the start even after surfaceCreated
     * has set surfaceReady.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Static so it outlives a recreated activity in the same process; otherwise each onCreate
     * would wrap the previous wrapper again.
     */
    private static boolean crashHandlerInstalled;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        fadeIn(this);

        // An intent carrying crash.watched=true skips this redirect; the progress runnable checks
        // the same extra to hand a nonzero exit code back as the activity result.
        if (!getIntent().getBooleanExtra(GameWatchActivity.EXTRA_WATCHED, false)
                && GameWatchActivity.wanted(this)) {
            // Diagnostics on: run the game under the crash watcher instead.
            Intent watch = new Intent(this, GameWatchActivity.class);
            if (getIntent().getExtras() != null) {
                watch.putExtras(getIntent().getExtras());
            }
            startActivity(watch);
            finish();
            return;
        }

        // OK by default; the only other result set here is RESULT_FIRST_USER, for a nonzero exit
        // under the watcher.
        setResult(Activity.RESULT_OK);

        if (!crashHandlerInstalled) {
            // The earlier handler is kept and called after the journal is written, so the usual
            // uncaught-exception handling still happens.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            File journal = new File(getExternalFilesDir(null), "userdata/" + PortConfig.CRASH_FILE);
            Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
                try {
                    StringWriter trace = new StringWriter();
                    failure.printStackTrace(new PrintWriter(trace));
                    CrashReport.write(journal, "Java crash on " + thread.getName() + ":\n" + trace);
                } catch (Throwable journalError) {
                    Log.e(PortConfig.LOG_TAG, "Java crash journal", journalError);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, failure);
                }
            });
            crashHandlerInstalled = true;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Optional splash art, shown until the game's first frame.
        int art = getResources().getIdentifier("game_splash", "drawable",
                getPackageName());
        if (art != 0) {
            splash = new ImageView(this);
            splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
            splash.setImageResource(art);
            splash.setBackgroundColor(0xff000000);
            root.addView(splash, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        status = new TextView(this);
        status.setTextColor(0xffffffff);
        status.setGravity(android.view.Gravity.CENTER);
        status.setText("Loading…");
        // With a splash present the label starts hidden; it is shown again only when the game
        // reports an exit code.
        if (splash != null) {
            status.setVisibility(View.GONE);
        }
        root.addView(status, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The native engine and its JNI entry points.
        System.loadLibrary(PortConfig.LIBRARY);

        // Launcher bridge; optional.
        try {
            // On failure launch stays null, and every later use checks for null first.
            launch = Launch.attach(this);
        } catch (RuntimeException error) {
            Log.w(PortConfig.LOG_TAG, "launcher: " + error);
        }

        // Software touch controls.  Mode and alpha come from the PORT_OPTION_*
        // environment; absent => the default "auto"/60.
        String touchMode = Os.getenv("PORT_OPTION_TOUCH_CONTROLS");
        String touchAlphaVal = Os.getenv("PORT_OPTION_TOUCH_CONTROLS_ALPHA");
        int touchAlpha = 60;
        // A value that does not parse as an integer leaves the alpha at 60.
        if (touchAlphaVal != null) {
            try { touchAlpha = Integer.parseInt(touchAlphaVal); } catch (NumberFormatException ignored) {}
        }
        // sendPad is the callback given to the pad; when the pad is active, sendPad reads the
        // pad's own state instead of the physical controller fields.
        touchPad = new TouchPad(this,
                touchMode != null ? touchMode : "auto", touchAlpha, this::sendPad);
        // Index 1 puts the touch pad right above the surface (index 0) and below the splash and
        // status label, so the splash covers it until the first frame.
        root.addView(touchPad, 1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        try {
            // If storage setup throws, onCreate returns here, so the GPU-string hook below is not
            // installed.
            PortCrypto.init(getExternalFilesDir(null));
        } catch (IOException error) {
            refuse("Game storage: " + error.getMessage());
            return;
        }

        // Supplies the GPU identity strings to the system-info panel.
        SystemInfo.gpuStrings = GameActivity::nativeGpuStrings;
    }

    /**
     * Called from both surface callbacks; whichever call arrives last with a surface and a nonzero
     * size does the start, and all calls after that return at once.
     */
    private void startIfReady() {
        if (started || !surfaceReady || displayWidth == 0) {
            return;
        }
        File saves = new File(getExternalFilesDir(null), "userdata");
        // mkdirs is tried only when the directory is missing; if it cannot be created the game is
        // not started.
        if (!saves.isDirectory() && !saves.mkdirs()) {
            refuse("Cannot create " + saves);
            return;
        }
        // Falls back to "gles" when there is no launcher or it names no renderer.
        String renderer = launch != null && launch.renderer() != null
                ? launch.renderer() : "gles";
        boolean capture = false;

        // PORT_OPTION_FPS_LIMIT: a frame-rate cap in Hz ("60") or "display" for
        // the panel's own refresh rate; absent or unparsable => 60.
        String fpsLimit = Os.getenv("PORT_OPTION_FPS_LIMIT");
        int fpsHz = 60;
        // With "display" the refresh rate is rounded, e.g. 59.94 becomes 60 and 90.0 stays 90; if
        // getDisplay returns null the 60 default is kept.
        if ("display".equals(fpsLimit)) {
            Display display = getDisplay();
            fpsHz = display != null ? Math.round(display.getRefreshRate()) : fpsHz;
        } else if (fpsLimit != null) {
            try { fpsHz = Integer.parseInt(fpsLimit); } catch (NumberFormatException ignored) {}
        }
        // Settings must be applied before the thread starts: queryWaitUs defaults to 0,
        // precacheWaitUs to 50, and widescreen is passed as false. A nonzero result skips
        // nativeStart and is reported like a start error.
        int configError = nativeConfigure(fpsHz,
                getIntent().getIntExtra("queryWaitUs", 0),
                getIntent().getIntExtra("precacheWaitUs", 50), false);
        int error = configError != 0 ? configError
                : nativeStart(saves.getAbsolutePath(), renderer, capture,
                        displayWidth, displayHeight, 0);
        if (error != 0) {
            refuse("Could not start the game thread: " + error);
            return;
        }
        // Set before padConnectedChanged because sendPad returns early until started; this lets a
        // controller already connected at launch reach the engine.
        started = true;
        padConnectedChanged();
        if (touchPad != null) {
            touchPad.start();
        }
        if (launch != null) {
            launch.starting();
        }
        // PORT_OPTION_FPS_COUNTER: 1 = an fps readout, 2 = with the
        // system-info panel, else none.  Reads the engine's frame clock, so
        // created only once the game thread is up.
        String counter = Os.getenv("PORT_OPTION_FPS_COUNTER");
        if ("1".equals(counter) || "2".equals(counter)) {
            // System info only at level 2.
            SystemInfo sysinfo = "2".equals(counter)
                    ? new SystemInfo(this, renderer, displayWidth, displayHeight, fpsHz,
                            getDisplay() != null ? getDisplay().getRefreshRate() : 0)
                    : null;
            // hudScale derives the readout size from the screen density; nativeFrameTimes is the
            // clock the overlay polls.
            fpsOverlay = new FpsOverlay(this, FpsCounter.hudScale(
                            getResources().getDisplayMetrics().density),
                    GameActivity::nativeFrameTimes, sysinfo);
            // Index 1 again, so the overlay sits above the surface but under the touch pad, which
            // moved up to index 2.
            root.addView(fpsOverlay, 1, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            fpsOverlay.start();
        }
        // Polling begins only after a successful start; the runnable posts itself again every 500
        // ms.
        handler.post(progress);
    }

    /**
     * Shows why the game can't run and keeps it from starting: the message replaces the splash on
     * the status label, and the surface callbacks that would start the game are dropped.
     */
    private void refuse(String message) {
        Log.e(PortConfig.LOG_TAG, message);
        ((SurfaceView) root.getChildAt(0)).getHolder().removeCallback(this);
        removeSplash();
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    // Fade transition when the activity comes up.
    static void fadeIn(Activity activity) {
        // API 34 added overrideActivityTransition; older releases use overridePendingTransition
        // with the same fade animations.
        if (Build.VERSION.SDK_INT >= 34) {
            activity.overrideActivityTransition(
                    Activity.OVERRIDE_TRANSITION_OPEN,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Removes the splash at once, with no fade; used on the exit path so the status message is not
     * hidden behind the art.
     */
    private void removeSplash() {
        if (splash == null) {
            return;
        }
        root.removeView(splash);
        splash = null;
    }

    // Polls the native status every 500 ms: Integer.MAX_VALUE fades out the
    // splash; any other value except Integer.MIN_VALUE is the game's exit code.
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // Integer.MIN_VALUE means nothing to report yet, so control falls through to the 500
            // ms re-post.
            int code = nativeStatus();
            if (code == Integer.MAX_VALUE) {
                status.setVisibility(View.GONE);
                if (splash != null) {
                    ImageView old = splash;
                    // The field is cleared before the animation starts, so later polls that also
                    // return MAX_VALUE do not start a second fade.
                    splash = null;
                    // 250 ms fade to transparent, then the view is taken out of the layout.
                    old.animate().alpha(0f).setDuration(250).withEndAction(
                            () -> root.removeView(old)).start();
                }
                if (launch != null) {
                    launch.firstFrame(root);
                }
            } else if (code != Integer.MIN_VALUE) {
                // A zero exit code, or one outside the watcher, takes the normal path below and
                // leaves the message on screen.
                if (code != 0 && getIntent().getBooleanExtra(GameWatchActivity.EXTRA_WATCHED, false)) {
                    // Under the crash watcher: hand the exit code back in the
                    // result and end the process.
                    setResult(RESULT_FIRST_USER,
                            new Intent().putExtra(GameWatchActivity.EXTRA_EXIT_CODE, code));
                    finish();
                    // The process is ended right after finish, so no further polls or cleanup run
                    // in it.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
                if (launch != null) {
                    launch.exited(code);
                }
                removeSplash();
                status.setText("The game stopped: code " + code
                        + ". Log: userdata/" + PortConfig.LOG_FILE);
                status.setVisibility(View.VISIBLE);
                // No re-post here, so polling stops for good after an exit code.
                return; // stay open so the message (and the log) can be read
            }
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface goes to the engine at once, but the start usually waits for surfaceChanged,
        // because displayWidth is still 0.
        nativeSurface(holder.getSurface());
        surfaceReady = true;
        startIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size is stored for startIfReady; once the game has started, the new size is not
        // passed on again by this class.
        displayWidth = width;
        displayHeight = height;
        nativeSurface(holder.getSurface());
        startIfReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // started stays true, so when a new surface is created it is only handed over and the game
        // thread is not restarted.
        surfaceReady = false;
        nativeSurface(null);
    }

    /**
     * Registered in onResume and removed in onPause; additions and removals update the touch pad
     * and then re-check the connection state, while device changes are ignored.
     */
    private final InputManager.InputDeviceListener gamepads = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            if (touchPad != null) {
                touchPad.deviceAdded(deviceId);
            }
            padConnectedChanged();
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            if (touchPad != null) {
                touchPad.deviceRemoved(deviceId);
            }
            padConnectedChanged();
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
        }
    };

    // Scans the current devices for a physical (non-virtual) gamepad or joystick.
    private static boolean gamepadConnected() {
        // Virtual devices are skipped, so only a physical controller counts as connected.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual() && isGamepad(device.getSources())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Becomes true when a physical pad is found or any pad key or motion is handled; sendPad
     * passes it to the engine as the seen flag.
     */
    private boolean padSeen;

    // Reports a controller connect/disconnect to the engine.  On disconnect the
    // stale pad state is cleared so no input stays latched.
    private void padConnectedChanged() {
        boolean connected = gamepadConnected();
        // Acts only on a change, so repeated device events with the same result send nothing.
        if (connected == padSeen) {
            return;
        }
        padSeen = connected;
        if (!connected) {
            // E.g. a stick held at 32767 when the pad is unplugged would otherwise keep steering
            // the game.
            padLx = padLy = padRx = padRy = 0;
            padLeftTrigger = padRightTrigger = 0;
            padButtons = 0;
        }
        sendPad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((InputManager) getSystemService(INPUT_SERVICE)).registerInputDeviceListener(gamepads, handler);
        nativePause(false);
        if (started) {
            // Device changes during the pause were not heard, so the connection state is checked
            // again, but only after the game has started.
            padConnectedChanged();
        }
        if (fpsOverlay != null) {
            fpsOverlay.start();
        }
        // The touch pad's first start happens in startIfReady; a resume before that must not start
        // it early.
        if (touchPad != null && started) {
            touchPad.start();
        }
    }

    @Override
    protected void onPause() {
        ((InputManager) getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(gamepads);
        if (touchPad != null) {
            touchPad.stop();
        }
        if (fpsOverlay != null) {
            fpsOverlay.stop();
        }
        // The engine is paused after the listener, touch pad and overlay stop, and before
        // super.onPause.
        nativePause(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the poll so it does not keep running against this destroyed activity's views.
        handler.removeCallbacks(progress);
        super.onDestroy();
    }

    // The engine takes one normalized pointer: forward it with a held flag,
    // 1 while pressed or dragging and 0 on release.  Other actions (extra
    // fingers) are swallowed.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the touch pad is shown, touches go to it instead of the game.
        if (touchPad != null && touchPad.isShown()) {
            // Normal dispatch hands the event to the visible touch pad.
            return super.dispatchTouchEvent(event);
        }
        int width = root.getWidth();
        int height = root.getHeight();
        // Before start, or before layout gives a nonzero size, nothing is forwarded; this also
        // avoids dividing by zero below.
        if (!started || width <= 0 || height <= 0) {
            return super.dispatchTouchEvent(event);
        }
        int action = event.getActionMasked();
        // A DOWN that wakes the touch pad must not also become a game click.
        if (action == MotionEvent.ACTION_DOWN && touchPad != null && touchPad.wake()) {
            return true;
        }
        // Multi-touch actions such as a second finger's down fall to the last branch and are
        // consumed without effect; getX and getY read the first pointer.
        int kind;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            kind = 1;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            kind = 0;
        } else {
            return true;
        }
        // Coordinates are fractions of the root view, e.g. x=540 in a 1080-pixel-wide root gives
        // 0.5.
        float x = event.getX() / width;
        float y = event.getY() / height;
        if (action == MotionEvent.ACTION_DOWN) {
            // On DOWN, a move with kind 0 comes before the press, so the engine sees the new
            // position before the button goes down.
            nativePointer(x, y, 0); // snap the pointer here before pressing
        }
        nativePointer(x, y, kind);
        return true;
    }

    // Keyboard: a physical controller arrives here as D-pad / BUTTON_* keys.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys from a gamepad source update the pad state; keys padButton rejects fall through to
        // the keyboard mapping below.
        if (started && isGamepad(event.getSource())) {
            if (touchPad != null) {
                touchPad.padUsed(event.getDeviceId());
            }
            if (padButton(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN)) {
                sendPad();
                return true;
            }
        }
        int code = virtualKey(event.getKeyCode());
        // Before the game starts, even mapped keys go to the default handling, so Back behaves as
        // usual.
        if (code != 0 && started) {
            nativeKey(code, event.getAction() == KeyEvent.ACTION_DOWN);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean isGamepad(int source) {
        // Matching the whole constant requires every bit it holds, not merely a shared
        // source-class bit.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    // Physical pad state (buttons, triggers, both sticks), merged from key and
    // motion events.
    private int padButtons;
    /**
     * Trigger values range 0..255, stick values -32767..32767.
     */
    private int padLeftTrigger;
    private int padRightTrigger;
    private int padLx;
    private int padLy;
    private int padRx;
    private int padRy;

    // Applies a gamepad key to the pad state; false if it is not a gamepad key.
    private boolean padButton(int keyCode, boolean down) {
        // Bits 0-3 are the D-pad, 4-7 start, select and stick clicks, 8-9 shoulders, 12-15 A, B,
        // X, Y; bits 10 and 11 are not used. E.g. A down on an empty mask gives 0x1000, and A up
        // clears it.
        int bit;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: bit = 1 << 12; break;
            case KeyEvent.KEYCODE_BUTTON_B: bit = 1 << 13; break;
            case KeyEvent.KEYCODE_BUTTON_X: bit = 1 << 14; break;
            case KeyEvent.KEYCODE_BUTTON_Y: bit = 1 << 15; break;
            case KeyEvent.KEYCODE_BUTTON_L1: bit = 1 << 8; break;
            case KeyEvent.KEYCODE_BUTTON_R1: bit = 1 << 9; break;
            // Digital L2 and R2 keys drive the analog trigger value, fully pressed (255) or
            // released (0).
            case KeyEvent.KEYCODE_BUTTON_L2:
                padLeftTrigger = down ? 255 : 0;
                padSeen = true;
                return true;
            case KeyEvent.KEYCODE_BUTTON_R2:
                padRightTrigger = down ? 255 : 0;
                padSeen = true;
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT: bit = 1 << 5; break;
            case KeyEvent.KEYCODE_BUTTON_START: bit = 1 << 4; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: bit = 1 << 6; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: bit = 1 << 7; break;
            case KeyEvent.KEYCODE_DPAD_UP: bit = 1 << 0; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: bit = 1 << 1; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: bit = 1 << 2; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: bit = 1 << 3; break;
            default: return false;
        }
        padButtons = down ? (padButtons | bit) : (padButtons & ~bit);
        padSeen = true;
        return true;
    }

    // Stick axis (-1..1) -> signed 16-bit range.  Android Y is +down, so it is
    // flipped when asked.
    private static int axis(MotionEvent event, int axis, boolean invertY) {
        float v = event.getAxisValue(axis);
        if (invertY) {
            v = -v;
        }
        // E.g. 0.5 becomes 16384, since 16383.5 rounds up; full deflection gives ±32767 and never
        // -32768.
        return Math.round(v * 32767f);
    }

    // Trigger in AXIS_LT/RT or AXIS_BRAKE/GAS (0..1) -> 0..255.
    private static int trigger(MotionEvent event, int axis) {
        // Clamped to 0..1 first, then scaled; e.g. 0.5 gives 128.
        float v = Math.max(0f, Math.min(1f, event.getAxisValue(axis)));
        return Math.round(v * 255f);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only MOVE events from gamepad sources are taken; other motion, such as a mouse, goes to
        // normal dispatch.
        if (started && event.getAction() == MotionEvent.ACTION_MOVE && isGamepad(event.getSource())) {
            if (touchPad != null) {
                touchPad.padUsed(event.getDeviceId());
            }
            // All four stick values are replaced on every event, so a centred stick reports 0
            // again.
            padLx = axis(event, MotionEvent.AXIS_X, false);
            padLy = axis(event, MotionEvent.AXIS_Y, true);
            padRx = axis(event, MotionEvent.AXIS_Z, false);
            padRy = axis(event, MotionEvent.AXIS_RZ, true);
            // A controller may report its triggers on either axis pair, so the larger reading of
            // the two is used.
            padLeftTrigger = Math.max(trigger(event, MotionEvent.AXIS_LTRIGGER),
                    trigger(event, MotionEvent.AXIS_BRAKE));
            padRightTrigger = Math.max(trigger(event, MotionEvent.AXIS_RTRIGGER),
                    trigger(event, MotionEvent.AXIS_GAS));
            // A digital D-pad may arrive as the hat axes instead of dpad key
            // events; map it onto the DPAD_* bits.
            float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // The low four bits are rebuilt on every motion event, so a hat at rest clears D-pad
            // bits set earlier by DPAD key events; e.g. hy=-1 sets only bit 0.
            padButtons = (padButtons & ~0xF)
                    | (hy < -0.5f ? (1 << 0) : 0)   // DPAD_UP
                    | (hy > 0.5f ? (1 << 1) : 0)    // DPAD_DOWN
                    | (hx < -0.5f ? (1 << 2) : 0)   // DPAD_LEFT
                    | (hx > 0.5f ? (1 << 3) : 0);   // DPAD_RIGHT
            padSeen = true;
            sendPad();
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    // While the touch overlay is active it owns the emulated pad entirely;
    // otherwise report the physical controller state.
    private void sendPad() {
        // Nothing reaches the engine before the game thread exists; controller state gathered
        // earlier is sent by padConnectedChanged right after the start.
        if (!started) {
            return;
        }
        if (touchPad != null && touchPad.isActive()) {
            // When the overlay is active it reports seen=true, so the engine gets a connected pad
            // even with no physical controller.
            nativeGamepad(true, touchPad.buttons(), touchPad.leftTrigger(),
                    touchPad.rightTrigger(), touchPad.leftX(), touchPad.leftY(),
                    touchPad.rightX(), touchPad.rightY());
        } else {
            nativeGamepad(padSeen, padButtons, padLeftTrigger, padRightTrigger,
                    padLx, padLy, padRx, padRy);
        }
    }

    // Android key code -> Windows virtual-key code; 0 if not forwarded.
    private static int virtualKey(int keyCode) {
        // Gamepad D-pad keys never get here, since padButton takes them; only D-pad keys from
        // other sources map to the arrow codes 37-40.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:     return 13;
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:      return 27;
            case KeyEvent.KEYCODE_SPACE:     return 32;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 37;
            case KeyEvent.KEYCODE_DPAD_UP:   return 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT:return 39;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 40;
            default:
                if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
                    // Letters map to uppercase ASCII, e.g. KEYCODE_C gives 'A'+2 = 67; digits give
                    // 48..57 the same way.
                    return 'A' + keyCode - KeyEvent.KEYCODE_A;
                }
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    return '0' + keyCode - KeyEvent.KEYCODE_0;
                }
                return 0;
        }
    }

    /**
     * A nonzero result is an error code, reported by startIfReady; characterIndex is passed as 0.
     */
    static native int nativeStart(String savePath, String renderer, boolean capture,
                                  int displayWidth, int displayHeight, int characterIndex);

    // Frame-clock read polled by the FPS overlay.
    static native long nativeFrameTimes(int[] out);

    // Engine settings applied before the game thread starts.
    static native int nativeConfigure(int targetFps, int queryWaitUs,
                                      int precacheWaitUs, boolean widescreen);
    static native String nativeGpuStrings();
    /**
     * Polled every 500 ms: MIN_VALUE means nothing new, MAX_VALUE means the first frame is shown,
     * and any other value is the exit code.
     */
    static native int nativeStatus();
    /**
     * Called with null when the surface is destroyed.
     */
    static native void nativeSurface(Surface surface);
    /**
     * kind is 1 while pressed or dragging and 0 on release or when the pointer only moves.
     */
    static native void nativePointer(float x, float y, int kind);
    /**
     * Takes the Windows virtual-key codes from virtualKey, with down false on key release.
     */
    static native void nativeKey(int keyCode, boolean down);
    /**
     * Buttons use padButton's bit layout; triggers are 0..255 and sticks -32767..32767, with Y
     * positive upward.
     */
    static native boolean nativeGamepad(boolean seen, int buttons,
                                        int leftTrigger, int rightTrigger,
                                        int lx, int ly, int rx, int ry);

    /**
     * true from onPause, false from onResume, including the first resume before the game has
     * started.
     */
    static native void nativePause(boolean paused);
}
