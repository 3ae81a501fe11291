/*
 * Draws an on-screen gamepad overlay and turns multi-touch input into a button bitmask, two
 * trigger values and two analog stick axes that other code polls through the int getters. Each
 * pointer is held in one of ten Touch slots and classed on press as a button, a floating left
 * stick (left of stickSplit) or a look drag (right side); move and up then update those slots and
 * the shared stick and look fields. Look drags accumulate pixel deltas, and a Choreographer frame
 * callback turns them into smoothed right-stick values once per frame. Visibility follows the mode
 * string and whether a physical gamepad is in use. Visibility switches, pill toggles and touch
 * updates run the onChange callback and redraw.
 */
package com.alralia.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

final class TouchPad extends View {
    /**
     * Touch kinds; kind 0 means a slot has no active role, and move uses that to ignore it.
     */
    private static final int KIND_STICK = 1;
    private static final int KIND_LOOK = 2;
    private static final int KIND_BUTTON = 3;
    /**
     * Visibility modes parsed from the constructor's mode string; AUTO shows the overlay only
     * while no physical gamepad is in use.
     */
    private static final int MODE_AUTO = 0;
    private static final int MODE_ALWAYS = 1;
    private static final int MODE_HIDDEN = 2;

    /**
     * Single-bit masks OR-ed into the button state; LT and RT sit above 0xFFFF, so buttons()
     * strips them and the trigger getters report them instead.
     */
    private static final int DPAD_UP = 1;
    private static final int DPAD_DOWN = 2;
    private static final int DPAD_LEFT = 4;
    private static final int DPAD_RIGHT = 8;
    private static final int START = 16;
    private static final int BACK = 32;
    private static final int LTHUMB = 64;
    private static final int RTHUMB = 128;
    private static final int LB = 256;
    private static final int RB = 512;
    private static final int A = 4096;
    private static final int B = 8192;
    private static final int X = 16384;
    private static final int Y = 32768;
    private static final int LT = 65536;
    private static final int RT = 131072;

    /**
     * On-screen control: mask is its bit, round picks circle or rounded rectangle for both drawing
     * and hit testing, and face selects the coloured A/B/X/Y style. x and y are the centre and w
     * and h the full size, all filled in by layout.
     */
    private static final class Button {
        final int mask;
        final String label;
        final int color;
        final boolean round;
        final boolean face;
        float x;
        float y;
        float w;
        float h;

        Button(int mask, String label, int color, boolean round, boolean face) {
            this.mask = mask;
            this.label = label;
            this.color = color;
            this.round = round;
            this.face = face;
        }

        /**
         * Adds the slop margin to the shape: round buttons use half the width as radius, others
         * use half-extents on each axis. Example: w 50 with slop 6 gives a 31 px radius circle.
         */
        boolean hit(float tx, float ty, float slop) {
            if (round) {
                float dx = tx - x;
                float dy = ty - y;
                float r = w * 0.5f + slop;
                return dx * dx + dy * dy <= r * r;
            }
            return Math.abs(tx - x) <= w * 0.5f + slop && Math.abs(ty - y) <= h * 0.5f + slop;
        }
    }

    /**
     * Per-pointer state: id -1 means the slot is free, and mask is the button bit under the
     * finger, zero for stick and look touches.
     */
    private static final class Touch {
        int id = -1;
        int kind;
        int mask;
        float x;
        float y;
        /**
         * Previous position, used only by look touches to compute per-move deltas.
         */
        float lastX;
        float lastY;
        /**
         * Press position and time for tap detection; moved is set once the finger strays more than
         * 8 dp from here.
         */
        float downX;
        float downY;
        long downTime;
        boolean moved;
    }

    private final int mode;
    private final Runnable onChange;
    /**
     * Array order only affects drawing order; positions come from layout through place, which
     * finds entries by mask.
     */
    private final Button[] buttons = {
        new Button(A, "A", 0xFF5DBB3A, true, true),
        new Button(B, "B", 0xFFE0453A, true, true),
        new Button(X, "X", 0xFF3C82E0, true, true),
        new Button(Y, "Y", 0xFFF0C030, true, true),
        new Button(LT, "LT", 0xFFE6E6E6, false, false),
        new Button(RT, "RT", 0xFFE6E6E6, false, false),
        new Button(LB, "LB", 0xFFE6E6E6, false, false),
        new Button(RB, "RB", 0xFFE6E6E6, false, false),
        new Button(DPAD_UP, "\u25B2", 0xFFE6E6E6, false, false),
        new Button(DPAD_DOWN, "\u25BC", 0xFFE6E6E6, false, false),
        new Button(DPAD_LEFT, "\u25C0", 0xFFE6E6E6, false, false),
        new Button(DPAD_RIGHT, "\u25B6", 0xFFE6E6E6, false, false),
        new Button(BACK, "BACK", 0xFFE6E6E6, false, false),
        new Button(START, "START", 0xFFE6E6E6, false, false),
        new Button(LTHUMB, "LS", 0xFFE6E6E6, true, false),
        new Button(RTHUMB, "RS", 0xFFE6E6E6, true, false)
    };
    /**
     * Fixed pool of ten pointer slots; presses beyond ten concurrent pointers are dropped by down.
     */
    private final Touch[] touches = new Touch[10];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    /**
     * Clears frameQueued before stepLook, so stepLook can queue the next frame through
     * ensureFrame.
     */
    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override public void doFrame(long time) {
            frameQueued = false;
            stepLook();
        }
    };

    private float alphaMul = 1f;
    /**
     * Device id of the tracked physical gamepad, -1 if none; padInUse drives AUTO visibility.
     */
    private int padDevice = -1;
    private boolean padInUse;
    /**
     * Pointer id holding the hide/show pill, -1 when no pointer holds it.
     */
    private int toggleId = -1;
    private boolean shown;
    /**
     * Set by the pill: the overlay stays shown, but only the pill is drawn and other touches are
     * swallowed.
     */
    private boolean userHidden;
    private boolean frameQueued;
    /**
     * Layout scale: one unit is 1/400 of the shorter view side.
     */
    private float unit;
    private float stickHomeX;
    private float stickHomeY;
    private float stickRadius;
    /**
     * X coordinate dividing stick presses on the left from look drags on the right.
     */
    private float stickSplit;
    private float toggleX;
    private float toggleY;
    private float toggleW;
    private float toggleH;
    /**
     * The floating stick: the anchor starts at the press point and is dragged along when the
     * finger goes past stickRadius.
     */
    private boolean stickHeld;
    private float stickAnchorX;
    private float stickAnchorY;
    /**
     * Stick axes in -1..1 with up positive; move sets moveX/moveY directly, and stepLook sets
     * lookX/lookY.
     */
    private float moveX;
    private float moveY;
    private float lookX;
    private float lookY;
    /**
     * Look drag pixels accumulated since the last frame.
     */
    private float lookDX;
    private float lookDY;

    TouchPad(Context context, String mode, int alphaPercent, Runnable onChange) {
        super(context);
        this.onChange = onChange;
        // Any other string, including null, selects AUTO.
        this.mode = "visible".equals(mode) ? MODE_ALWAYS : "hidden".equals(mode) ? MODE_HIDDEN : MODE_AUTO;
        for (int i = 0; i < touches.length; i++) touches[i] = new Touch();
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        setHapticFeedbackEnabled(true);
        setAlphaPercent(alphaPercent);
        // If a gamepad is already attached, AUTO mode starts hidden. The view begins GONE with
        // shown false, so nothing appears until start runs updateVisibility.
        padDevice = findGamepad();
        padInUse = padDevice >= 0;
        setVisibility(GONE);
    }

    void setAlphaPercent(int percent) {
        // Clamps to 10..100 percent, so 5 gives 0.1 and 150 gives 1.0; the overlay never goes
        // fully transparent.
        alphaMul = Math.max(10, Math.min(100, percent)) / 100f;
        invalidate();
    }

    /**
     * Returns the first attached device that passes isRealGamepad, or -1.
     */
    static int findGamepad() {
        for (int id : InputDevice.getDeviceIds()) if (isRealGamepad(InputDevice.getDevice(id))) return id;
        return -1;
    }

    /**
     * Needs a gamepad or joystick source bit and also physical A and B keys; a device with the
     * source bit but without both keys is rejected.
     */
    static boolean isRealGamepad(InputDevice device) {
        if (device == null) return false;
        int sources = device.getSources();
        boolean gamepad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean joystick = (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!gamepad && !joystick) return false;
        boolean[] keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        return keys[0] && keys[1];
    }

    void start() {
        updateVisibility();
    }

    void stop() {
        // Hiding through show also clears touches, the pill pointer and userHidden.
        show(false);
    }

    boolean isActive() {
        return shown;
    }

    /**
     * Records the device every time but re-evaluates visibility only on the first use after the
     * pad was marked idle.
     */
    void padUsed(int device) {
        padDevice = device;
        if (!padInUse) {
            padInUse = true;
            updateVisibility();
        }
    }

    /**
     * Non-gamepad devices are ignored; a newly added pad counts as in use at once.
     */
    void deviceAdded(int device) {
        if (!isRealGamepad(InputDevice.getDevice(device))) return;
        padDevice = device;
        padInUse = true;
        updateVisibility();
    }

    /**
     * Only removal of the tracked pad matters; another attached pad takes over if there is one,
     * otherwise AUTO mode shows the overlay again.
     */
    void deviceRemoved(int device) {
        if (device != padDevice) return;
        padDevice = findGamepad();
        padInUse = padDevice >= 0;
        updateVisibility();
    }

    /**
     * ORs the masks of active button touches, so two fingers on different buttons give both bits.
     */
    private int rawMask() {
        int mask = 0;
        for (Touch t : touches) {
            if (t.id >= 0 && t.kind == KIND_BUTTON) mask |= t.mask;
        }
        return mask;
    }

    /**
     * Low 16 bits only, so LT and RT never appear here.
     */
    int buttons() {
        return rawMask() & 0xFFFF;
    }

    /**
     * Triggers are digital: 255 while any finger holds them, else 0.
     */
    int leftTrigger() {
        return (rawMask() & LT) != 0 ? 255 : 0;
    }

    int rightTrigger() {
        return (rawMask() & RT) != 0 ? 255 : 0;
    }

    /**
     * Scales the -1..1 axis to -32767..32767; clamp guards values outside the range.
     */
    int leftX() {
        return Math.round(clamp(moveX) * 32767f);
    }

    int leftY() {
        return Math.round(clamp(moveY) * 32767f);
    }

    int rightX() {
        return Math.round(clamp(lookX) * 32767f);
    }

    int rightY() {
        return Math.round(clamp(lookY) * 32767f);
    }

    private void updateVisibility() {
        if (mode == MODE_ALWAYS) {
            show(true);
        } else if (mode == MODE_HIDDEN) {
            show(false);
        } else {
            show(!padInUse);
        }
    }

    private void show(boolean visible) {
        // No-op when unchanged, so onChange fires only on real transitions.
        if (shown == visible) return;
        shown = visible;
        // Hiding drops all pointers and pill state, so nothing stays pressed or user-hidden when
        // the overlay returns.
        if (!shown) {
            clearTouches();
            userHidden = false;
            toggleId = -1;
        }
        setVisibility(shown ? VISIBLE : GONE);
        if (onChange != null) onChange.run();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        layout(w, h);
    }

    private void layout(int w, int h) {
        // Example: a 2400x1080 view gives unit 2.7, stickRadius about 140, stick home at (310.5,
        // 783) and stickSplit 1008.
        unit = Math.min(w, h) / 400f;
        stickRadius = 52f * unit;
        stickHomeX = 115f * unit;
        stickHomeY = h - 110f * unit;
        stickSplit = w * 0.42f;
        float rx = w - 100f * unit;
        float cy = stickHomeY;
        float ab = 50f * unit;
        // Face buttons form a diamond one stick radius from (rx, cy), level with the stick home.
        float d = stickRadius;
        place(A, rx, cy + d, ab, ab);
        place(B, rx + d, cy, ab, ab);
        place(X, rx - d, cy, ab, ab);
        place(Y, rx, cy - d, ab, ab);
        // Trigger and bumper boxes along the top edge, mirrored left and right.
        place(LT, 60f * unit, ab, 80f * unit, 44f * unit);
        place(LB, 155f * unit, 44f * unit, 80f * unit, 32f * unit);
        place(RT, w - 60f * unit, ab, 80f * unit, 44f * unit);
        place(RB, w - 155f * unit, 44f * unit, 80f * unit, 32f * unit);
        float dx = 80f * unit;
        float dy = 165f * unit;
        float ds = 34f * unit;
        // D-pad cross centred at (80, 165) units, each arm one key size from the centre.
        place(DPAD_UP, dx, dy - ds, ds, ds);
        place(DPAD_DOWN, dx, dy + ds, ds, ds);
        place(DPAD_LEFT, dx - ds, dy, ds, ds);
        place(DPAD_RIGHT, dx + ds, dy, ds, ds);
        place(BACK, w * 0.5f - ab, 24f * unit, 70f * unit, 26f * unit);
        place(START, w * 0.5f + ab, 24f * unit, 70f * unit, 26f * unit);
        place(LTHUMB, 235f * unit, h - 40f * unit, 36f * unit, 36f * unit);
        place(RTHUMB, w - 230f * unit, h - 40f * unit, 36f * unit, 36f * unit);
        // The pill sits centred on the bottom edge.
        toggleX = w * 0.5f;
        toggleY = h - 13f * unit;
        toggleW = 40f * unit;
        toggleH = 18f * unit;
    }

    /**
     * Writes geometry into the Button whose mask matches; an unknown mask changes nothing.
     */
    private void place(int mask, float x, float y, float w, float h) {
        for (Button b : buttons) {
            if (b.mask == mask) {
                b.x = x;
                b.y = y;
                b.w = w;
                b.h = h;
                return;
            }
        }
    }

    /**
     * The pill's hit area is its box plus 8 units on each side.
     */
    private boolean toggleHit(float x, float y) {
        return Math.abs(x - toggleX) <= toggleW * 0.5f + 8f * unit
            && Math.abs(y - toggleY) <= toggleH * 0.5f + 8f * unit;
    }

    /**
     * Returns true when the event belongs to the pill and must not reach the normal handlers. A
     * press claims the pill only if no pointer holds it; releasing inside flips userHidden and
     * drops all touches, releasing outside just lets go, and a cancel drops all touches.
     */
    private boolean toggleTouch(MotionEvent e) {
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            && toggleId < 0 && toggleHit(e.getX(index), e.getY(index))) {
            toggleId = e.getPointerId(index);
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return true;
        }
        // Reached for the pill pointer's own up or cancel, or for a MOVE whose action index is
        // that pointer; a MOVE is swallowed only while it is the sole pointer, so other fingers'
        // moves still reach move.
        if (toggleId >= 0 && e.getPointerId(index) == toggleId) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                toggleId = -1;
                if (toggleHit(e.getX(index), e.getY(index))) {
                    userHidden = !userHidden;
                    clearTouches();
                    if (onChange != null) onChange.run();
                }
                return true;
            }
            // A cancel ends the whole gesture, so the other fingers' touches go too.
            if (action == MotionEvent.ACTION_CANCEL) {
                toggleId = -1;
                clearTouches();
                if (onChange != null) onChange.run();
                return true;
            }
            return action == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1;
        }
        // For other pointers' events, downs and ups pass through to the normal handlers.
        return toggleId >= 0 && action == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shown) return;
        // Overall alpha ranges from 26 to 255 and is applied to every colour through applyAlpha.
        int alpha = Math.round(alphaMul * 255f);
        drawToggle(canvas, alpha);
        // While userHidden, only the pill is drawn.
        if (userHidden) return;
        int pressed = 0;
        // Stick and look touches have mask 0, so only held buttons light up.
        for (Touch t : touches) if (t.id >= 0) pressed |= t.mask;
        // The base follows the floating anchor while held and rests at home otherwise.
        float sx = stickHeld ? stickAnchorX : stickHomeX;
        float sy = stickHeld ? stickAnchorY : stickHomeY;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(applyAlpha(stickHeld ? 0x40FFFFFF : 0x24FFFFFF, alpha));
        canvas.drawCircle(sx, sy, stickRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * unit);
        paint.setColor(applyAlpha(0x60FFFFFF, alpha));
        canvas.drawCircle(sx, sy, stickRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(applyAlpha(stickHeld ? 0xA0FFFFFF : 0x50FFFFFF, alpha));
        // Knob offset is the axis times the radius; y is subtracted because moveY is up-positive
        // while screen y grows downward.
        canvas.drawCircle(sx + moveX * stickRadius, sy - moveY * stickRadius, stickRadius * 0.45f, paint);
        for (Button b : buttons) {
            boolean hot = (b.mask & pressed) != 0;
            drawButton(canvas, b, hot, alpha);
        }
    }

    /**
     * Scales the colour's own alpha byte by alpha/255 and keeps the RGB bits. Example: 0x60 (96)
     * at alpha 128 gives 96*128/255 = 48.
     */
    private static int applyAlpha(int color, int alpha) {
        int a = color >>> 24;
        a = a * alpha / 255;
        return (color & 0x00FFFFFF) | (a << 24);
    }

    // Pill that hides or shows the overlay; its chevrons flip direction while hidden.
    private void drawToggle(Canvas canvas, int alpha) {
        boolean hot = toggleId >= 0;
        rect.set(toggleX - toggleW * 0.5f, toggleY - toggleH * 0.5f, toggleX + toggleW * 0.5f, toggleY + toggleH * 0.5f);
        float r = toggleH * 0.5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(applyAlpha(hot ? 0x90FFFFFF : 0x38000000, alpha));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * unit);
        paint.setColor(applyAlpha(0x80FFFFFF, alpha));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(applyAlpha(hot ? 0xFFFFFFFF : 0xB0FFFFFF, alpha));
        paint.setStrokeWidth(2f * unit);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float cx = 6f * unit;
        float arm = 2.5f * unit;
        float row = 4f * unit;
        // Chevrons point down while shown and up while hidden.
        float dir = userHidden ? -1f : 1f;
        for (int i = 0; i < 2; i++) {
            // The two chevrons sit half a row above and below each other, each spanning 2*arm
            // vertically.
            float apex = toggleY + dir * (arm + (i == 0 ? -row * 0.5f : row * 0.5f));
            float base = apex - dir * arm * 2f;
            path.reset();
            path.moveTo(toggleX - cx, base);
            path.lineTo(toggleX, apex);
            path.lineTo(toggleX + cx, base);
            canvas.drawPath(path, paint);
        }
        // The paint is shared, so cap and join are restored for later strokes.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
    }

    private void drawButton(Canvas canvas, Button b, boolean hot, int alpha) {
        paint.setStyle(Paint.Style.FILL);
        // Pressed face buttons fill with their own colour, other pressed buttons with translucent
        // white, idle ones with translucent black.
        paint.setColor(applyAlpha(hot ? (b.face ? (b.color & 0x00FFFFFF) | 0xC0000000 : 0x90FFFFFF) : 0x38000000, alpha));
        rect.set(b.x - b.w * 0.5f, b.y - b.h * 0.5f, b.x + b.w * 0.5f, b.y + b.h * 0.5f);
        if (b.round) {
            canvas.drawCircle(b.x, b.y, b.w * 0.5f, paint);
        } else {
            canvas.drawRoundRect(rect, 8f * unit, 8f * unit, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * unit);
        paint.setColor(applyAlpha(b.face ? (0xB0000000 | (b.color & 0x00FFFFFF)) : 0x80FFFFFF, alpha));
        if (b.round) {
            canvas.drawCircle(b.x, b.y, b.w * 0.5f, paint);
        } else {
            canvas.drawRoundRect(rect, 8f * unit, 8f * unit, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(applyAlpha(hot ? 0xFFFFFFFF : (b.face ? (0xD0000000 | (b.color & 0x00FFFFFF)) : 0xB0FFFFFF), alpha));
        // Labels longer than two characters (BACK, START) get 11 units, face letters 24, the rest
        // 15; the 0.36 offset lowers the baseline to centre the text vertically.
        float text = b.label.length() > 2 ? 11f : b.face ? 24f : 15f;
        paint.setTextSize(text * unit);
        canvas.drawText(b.label, b.x, b.y + text * unit * 0.36f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // The pill is checked first, so it still works while the overlay is user-hidden.
        if (toggleTouch(event)) {
            invalidate();
            return true;
        }
        // While hidden, all other touches are consumed and do nothing.
        if (userHidden) return true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                down(event.getPointerId(index), event.getX(index), event.getY(index), event.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE carries every pointer, so each active slot is updated.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    move(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The last finger up also clears every slot, dropping any that missed their own
                // up.
                up(event.getPointerId(index), event.getEventTime(), action == MotionEvent.ACTION_UP);
                break;
            case MotionEvent.ACTION_CANCEL:
                clearTouches();
                break;
            default:
                break;
        }
        // Notifies and redraws after every non-pill event, even one that changed nothing.
        changed();
        return true;
    }

    /**
     * Only in AUTO mode with a pad in use: marks the pad idle, shows the overlay and returns true;
     * otherwise returns false and changes nothing.
     */
    boolean wake() {
        if (mode == MODE_AUTO && padInUse) {
            padInUse = false;
            updateVisibility();
            return true;
        }
        return false;
    }

    /**
     * Reuses a slot with the same id, else takes a free one; with all ten busy the press is
     * ignored. Buttons take priority, then the stickSplit test picks stick over look.
     */
    private void down(int id, float x, float y, long time) {
        if (!shown || userHidden) return;
        Touch t = slot(id);
        if (t == null) t = freeSlot();
        if (t == null) return;
        t.id = id;
        t.x = x;
        t.lastX = x;
        t.downX = x;
        t.y = y;
        t.lastY = y;
        t.downY = y;
        t.downTime = time;
        t.moved = false;
        t.mask = 0;
        Button b = hitButton(x, y);
        if (b != null) {
            t.kind = KIND_BUTTON;
            t.mask = b.mask;
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else if (x < stickSplit) {
            t.kind = KIND_STICK;
            // The press point becomes the stick centre, so first contact reads as zero deflection.
            stickAnchorX = x;
            stickAnchorY = y;
            stickHeld = true;
            moveX = 0f;
            moveY = 0f;
        } else {
            t.kind = KIND_LOOK;
            // A new look drag discards any leftover delta; lookX/lookY keep their smoothed value.
            lookDX = 0f;
            lookDY = 0f;
        }
    }

    private void move(int id, float x, float y) {
        Touch t = slot(id);
        // Skips pointers with no slot, such as ones pressed while all slots were full.
        if (t == null || t.kind == 0) return;
        t.x = x;
        t.y = y;
        // 8 dp converted to pixels, e.g. 24 px at density 3.
        float slop = 8f * getResources().getDisplayMetrics().density;
        if (Math.abs(x - t.downX) > slop || Math.abs(y - t.downY) > slop) t.moved = true;
        if (t.kind == KIND_BUTTON) {
            Button b = hitButton(x, y);
            // Sliding a button finger onto another button switches to it; off all buttons the
            // touch presses nothing until it slides back.
            t.mask = b != null ? b.mask : 0;
        } else if (t.kind == KIND_STICK) {
            float dx = x - stickAnchorX;
            float dy = y - stickAnchorY;
            float distance = (float) Math.hypot(dx, dy);
            // Past the radius the anchor is dragged after the finger, so deflection saturates at 1
            // and reversing responds at once. Example: radius 52, anchor (0,0), finger at (104,0)
            // moves the anchor to (52,0) and gives moveX 1.
            if (distance > stickRadius && distance > 0.001f) {
                float nx = dx / distance * stickRadius;
                float ny = dy / distance * stickRadius;
                stickAnchorX += dx - nx;
                stickAnchorY += dy - ny;
                dx = x - stickAnchorX;
                dy = y - stickAnchorY;
                distance = stickRadius;
            }
            moveX = distance > 0f ? dx / stickRadius : 0f;
            // Screen y grows downward, so moveY is negated to make up positive.
            moveY = distance > 0f ? -dy / stickRadius : 0f;
        } else if (t.kind == KIND_LOOK) {
            // Deltas add up until the next frame consumes them in stepLook.
            lookDX += x - t.lastX;
            lookDY += y - t.lastY;
            t.lastX = x;
            t.lastY = y;
            ensureFrame();
        }
    }

    private void up(int id, long time, boolean all) {
        Touch t = slot(id);
        if (t == null) return;
        // Releasing the stick recentres it.
        if (t.kind == KIND_STICK) {
            moveX = 0f;
            moveY = 0f;
            stickHeld = false;
        } else if (t.kind == KIND_LOOK) {
            // Queues one more frame so the smoothed look value can decay to zero.
            ensureFrame();
        }
        // A quick tap on the stick or look area, not moved past the slop and shorter than 350 ms,
        // is forwarded as a click at the last position.
        if (t.kind != KIND_BUTTON && !t.moved && time - t.downTime < 350L) {
            click(t.x, t.y);
        }
        t.id = -1;
        t.kind = 0;
        t.mask = 0;
        if (all) clearTouches();
    }

    /**
     * Drops every pointer and zeroes the stick and the pending look delta; lookX/lookY are left
     * for stepLook to decay.
     */
    private void clearTouches() {
        for (Touch t : touches) {
            t.id = -1;
            t.kind = 0;
            t.mask = 0;
        }
        moveX = 0f;
        moveY = 0f;
        lookDX = 0f;
        lookDY = 0f;
        stickHeld = false;
    }

    private void click(float x, float y) {
        // Converts to 0..1 fractions of the view size; max(1, ...) avoids dividing by zero before
        // layout.
        float px = x / Math.max(1, getWidth());
        float py = y / Math.max(1, getHeight());
        // Three pointer calls at the same point, with the third argument going 0, 1, 0.
        GameActivity.nativePointer(px, py, 0);
        GameActivity.nativePointer(px, py, 1);
        GameActivity.nativePointer(px, py, 0);
    }

    /**
     * Slop can make neighbouring hit areas overlap, so among all hits the button with the nearest
     * centre wins; returns null if none is hit.
     */
    private Button hitButton(float x, float y) {
        float slop = 6f * unit;
        Button best = null;
        float bestD = Float.MAX_VALUE;
        for (Button b : buttons) {
            if (!b.hit(x, y, slop)) continue;
            float dx = x - b.x;
            float dy = y - b.y;
            float d = dx * dx + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }

    private Touch slot(int id) {
        for (Touch t : touches) if (t.id == id) return t;
        return null;
    }

    private Touch freeSlot() {
        for (Touch t : touches) if (t.id < 0) return t;
        return null;
    }

    /**
     * Shared notify-and-redraw used after touch events and after each look frame.
     */
    private void changed() {
        if (onChange != null) onChange.run();
        invalidate();
    }

    /**
     * At most one frame callback is pending at a time; the callback clears the flag when it runs.
     */
    private void ensureFrame() {
        if (frameQueued) return;
        frameQueued = true;
        Choreographer.getInstance().postFrameCallback(frame);
    }

    /**
     * Runs once per frame while a look touch is active or the look value is non-zero, then stops
     * queuing frames.
     */
    private void stepLook() {
        boolean looking = false;
        for (Touch t : touches) if (t.id >= 0 && t.kind == KIND_LOOK) looking = true;
        // Drag distance since the last frame becomes right-stick deflection, smoothed over frames.
        float sensitivity = 1f / (3f * unit);
        float nx = clamp(lookDX * sensitivity);
        float ny = -clamp(lookDY * sensitivity);
        lookDX = 0f;
        lookDY = 0f;
        // The new value gets weight 0.7 while dragging and 0.8 after release. Example after
        // release with lookX 1 and no drag: 0.2, 0.04, then 0.008, which snaps to 0 on the third
        // frame.
        float smooth = looking ? 0.3f : 0.2f;
        lookX = lookX * smooth + nx * (1f - smooth);
        lookY = lookY * smooth + ny * (1f - smooth);
        if (Math.abs(lookX) < 0.01f) lookX = 0f;
        if (Math.abs(lookY) < 0.01f) lookY = 0f;
        changed();
        if (looking || lookX != 0f || lookY != 0f) ensureFrame();
    }

    /**
     * Limits a value to -1..1.
     */
    private static float clamp(float v) {
        return v > 1f ? 1f : v < -1f ? -1f : v;
    }
}
