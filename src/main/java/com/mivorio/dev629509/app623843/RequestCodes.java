package com.mivorio.dev629509.app623843;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in the process, so no two PendingIntents made with them
 * replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
