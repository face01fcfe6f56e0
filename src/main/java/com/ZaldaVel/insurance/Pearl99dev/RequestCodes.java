package com.ZaldaVel.insurance.Pearl99dev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so no two pending intents share one.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
