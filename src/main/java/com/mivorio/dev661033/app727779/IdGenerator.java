/*
 * Returns 1, 2, 3 and so on from one atomic counter, so concurrent callers never get the same
 * value before it wraps past Integer.MAX_VALUE.
 */
package com.mivorio.dev661033.app727779;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on each call, so PendingIntents made one after another stay apart.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }

    public static int next() {
        // Gives the same result as nextId.
        return nextId();
    }
}
