package com.britero.HolaComoEstas;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no other pending intent of the process uses.
 */
final class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    private UniqueIds() {
    }

    static int next() {
        // Atomic, so concurrent callers never share a value; the first is 1.
        return last.incrementAndGet();
    }
}
