/*
 * Starts the game with a 30 FPS cap and the full readout, then checks the overlay's spoken text,
 * which copies its drawn lines.
 */
package com.alralia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FpsOverlayTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readoutShowsTheCappedRateAndThePanelUntilPaused() throws Exception {
        Host.choose(context, "option.fps_limit", "30", "option.fps_counter", "2");
        ActivityController<GameActivity> controller = Host.game(new Intent(context, GameActivity.class));
        // Child 1 of the game's root is the overlay in this layout.
        View overlay = Host.root(controller.get()).getChildAt(1);
        // 29 to 31 leaves room for rounding and timing jitter around the cap of 30.
        assertTrue(Host.until(() -> String.valueOf(overlay.getContentDescription()).matches("(?s)(29|30|31) FPS .*"), 3000));
        String lines = overlay.getContentDescription().toString();
        assertTrue(lines, lines.contains("\nRenderer: gles\n"));
        assertTrue(lines, lines.contains("\nSurface: 1920x1080, "));
        assertTrue(lines, lines.contains("\nFPS cap: 30, display: "));
        assertTrue(lines, lines.endsWith("\nGPU: Engine stand-in, no GPU"));

        // Paused, the engine shows no frames and the readout stops polling.
        controller.pause();
        Host.until(() -> false, 600);
        // An unchanged description after pausing shows that no poll ran after the pause.
        assertEquals(lines, overlay.getContentDescription().toString());
    }
}
