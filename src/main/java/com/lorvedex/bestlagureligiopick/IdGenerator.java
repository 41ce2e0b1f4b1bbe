package com.lorvedex.bestlagureligiopick;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that are unique within the process. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
