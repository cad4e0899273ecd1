/*
 * Compares two values with equals, treating two nulls as equal and one null as unequal.
 */
package com.valleno.ftr;

/**
 * Null-safe comparison, used where fields that may be null are compared value by value.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return (a == null ? b == null : a.equals(b));
    }
}
