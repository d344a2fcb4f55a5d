/*
 * Counts up from 1 with an AtomicInteger, so callers on any thread get distinct ids until the int
 * wraps past Integer.MAX_VALUE.
 */
package com.evdenix.mamamooallsong;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique while the process lives, e.g. PendingIntent request codes. */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
