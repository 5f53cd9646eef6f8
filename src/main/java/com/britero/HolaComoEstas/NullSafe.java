package com.britero.HolaComoEstas;

final class NullSafe {
    private NullSafe() {
    }

    /**
     * True when both are null or equal.
     */
    static boolean areEqual(Object a, Object b) {
        // equals is called only when a is non-null.
        return a == null ? b == null : a.equals(b);
    }
}
