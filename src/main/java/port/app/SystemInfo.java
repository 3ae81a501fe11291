/*
 * The lines of the system-info panel shown under the FPS readout.
 */
package port.app;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

public final class SystemInfo {
    /** The engine's GPU identity strings; set by the game once the engine is loaded. */
    public static Supplier<String> gpuStrings;

    private final List<String> lines = new ArrayList<>();

    public SystemInfo(Context context, String renderer, int width, int height, int fpsCap,
            float refreshRate) {
        lines.add("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
        lines.add("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        lines.add("Renderer: " + renderer);
        lines.add("Surface: " + width + "x" + height + ", "
                + context.getResources().getDisplayMetrics().densityDpi + " dpi");
        lines.add(String.format(Locale.ROOT, "FPS cap: %d, display: %.1f Hz", fpsCap, refreshRate));
        if (gpuStrings != null) {
            lines.add("GPU: " + gpuStrings.get());
        }
    }

    List<String> lines() {
        return lines;
    }
}
