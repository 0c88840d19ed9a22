/*
 * Process-wide counter that gives each caller a distinct int. The AtomicInteger starts at 0 and
 * incrementAndGet is atomic, so no lock is needed.
 */
package com.dorvavia.Disco.Radio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that every PendingIntent the app creates has its own.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * A new id on every call (1, 2, 3 ...), safe from any thread.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
