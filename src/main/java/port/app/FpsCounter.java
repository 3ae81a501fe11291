/*
 * Turns successive reads of the engine's frame clock into frames per second and frame time.
 */
package port.app;

public final class FpsCounter {
    private long lastFrames;
    private float fps;
    private float frameMs;

    /** The readout's scale: the screen density, kept between 1 and 4. */
    public static float hudScale(float density) {
        return Math.max(1f, Math.min(4f, density));
    }

    /**
     * Takes one clock read: the frames shown so far and the latest frame times in microseconds,
     * newest first. The frames new since the last read are averaged; none new gives 0 FPS.
     */
    void update(long frames, int[] times) {
        int fresh = (int) Math.min(Math.min(frames - lastFrames, frames), times.length);
        lastFrames = frames;
        if (fresh <= 0) {
            fps = 0f;
            return;
        }
        long total = 0;
        for (int i = 0; i < fresh; i++) {
            total += times[i];
        }
        frameMs = total / 1000f / fresh;
        fps = frameMs > 0f ? 1000f / frameMs : 0f;
    }

    float fps() {
        return fps;
    }

    float frameMs() {
        return frameMs;
    }
}
