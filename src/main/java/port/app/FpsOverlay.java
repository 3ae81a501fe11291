/*
 * Draws the FPS readout over the game, and the system-info lines below it when given. It polls
 * the engine's frame clock a few times a second between start and stop.
 */
package port.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToLongFunction;

public final class FpsOverlay extends View {
    private static final long POLL_MS = 250;

    private final ToLongFunction<int[]> clock;
    private final SystemInfo info;
    private final FpsCounter counter = new FpsCounter();
    private final int[] times = new int[30];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint back = new Paint();
    private final List<String> lines = new ArrayList<>();
    private final float scale;
    private boolean polling;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            counter.update(clock.applyAsLong(times), times);
            lines.clear();
            lines.add(String.format(Locale.ROOT, "%.0f FPS  %.1f ms", counter.fps(), counter.frameMs()));
            if (info != null) {
                lines.addAll(info.lines());
            }
            // Readers of the screen get the same lines.
            setContentDescription(String.join("\n", lines));
            invalidate();
            handler.postDelayed(this, POLL_MS);
        }
    };

    /** clock fills its array with the latest frame times and returns the frames shown so far. */
    public FpsOverlay(Context context, float scale, ToLongFunction<int[]> clock, SystemInfo info) {
        super(context);
        this.scale = scale;
        this.clock = clock;
        this.info = info;
        text.setColor(0xffffffff);
        text.setTextSize(14f * scale);
        back.setColor(0x99000000);
    }

    public void start() {
        if (!polling) {
            polling = true;
            handler.post(poll);
        }
    }

    public void stop() {
        polling = false;
        handler.removeCallbacks(poll);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lines.isEmpty()) {
            return;
        }
        float pad = 4f * scale;
        float line = text.getFontSpacing();
        float width = 0f;
        for (String each : lines) {
            width = Math.max(width, text.measureText(each));
        }
        canvas.drawRect(0f, 0f, width + 2f * pad, lines.size() * line + 2f * pad, back);
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), pad, pad + (i + 1) * line - text.descent(), text);
        }
    }
}
