package com.prisanix.noniyaibnqaym;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call.
 */
public final class RequestCodes {

    private static final AtomicInteger LAST_CODE = new AtomicInteger();

    private RequestCodes() {
    }

    public static int nextCode() {
        return LAST_CODE.incrementAndGet();
    }
}
