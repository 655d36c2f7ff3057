package cloud.torviria.younessouilas;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids, unique within the process, for PendingIntent request codes and
 * notifications. Safe to call from any thread.
 */
public final class UniqueIds {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    private UniqueIds() {
    }

    /**
     * Returns 1 on the first call, then 2, 3, ...
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
