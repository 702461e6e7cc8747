package com.dalridex.doraemon.ringtones.offline;

/**
 * Equality where either side may be null.
 */
final class NullSafeEquals {

    private NullSafeEquals() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
