/*
 * Counts up from 1 in a shared AtomicInteger, so calls from different threads never get the same
 * code until the counter wraps past Integer.MAX_VALUE.
 */
package com.valleno.ftr;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Each call gives a new one, because PendingIntents that
 * differ only in their extras would otherwise replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
