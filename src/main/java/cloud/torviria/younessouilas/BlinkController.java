package cloud.torviria.younessouilas;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread while started, e.g. to blink a label.
 */
public class BlinkController {
    static final long INTERVAL_MILLIS = 500L;

    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                // running is read again: the tick may have stopped the controller.
                if (running) {
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick comes 500 ms from now. Starting a started controller does nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /**
     * No tick runs after this until the next start.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }

    public boolean isRunning() {
        return running;
    }
}
