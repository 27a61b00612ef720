package com.obratix.pikatansikatanlondo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique ids for notifications and PendingIntent request codes. Seeded from the clock
 * (seconds) so ids of an earlier process are not handed out again.
 */
public final class NotificationIdGenerator {

    private static final AtomicInteger lastId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private NotificationIdGenerator() {
    }

    /**
     * Returns a new id on every call; thread-safe
     *
     * @return the id
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
