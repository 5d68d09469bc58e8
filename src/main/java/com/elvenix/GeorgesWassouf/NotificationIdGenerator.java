/*
 * Counts up atomically from 1, so callers on any thread get different ids; the counter starts
 * again with each process.
 */
package com.elvenix.GeorgesWassouf;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within the process, for notifications and the request codes of
 * PendingIntents, so that two of them are never merged into one.
 */
public final class NotificationIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
