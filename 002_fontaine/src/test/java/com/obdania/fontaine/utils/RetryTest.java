package com.obdania.fontaine.utils;

import com.obdania.fontaine.exceptions.RetryFailedRuntimeException;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RetryTest {

    private final AtomicInteger calls = new AtomicInteger();

    private final Callable<String> failing = () -> {
        if (calls.incrementAndGet() > 0) {
            throw new IOException("fail " + calls.get());
        }
        return "ok";
    };

    @Test
    void retriesThenReturnsFailHandlerValue() {
        AtomicInteger finished = new AtomicInteger();
        String r = Retry.of(failing).withMaxRetries(2).withMaxRetryDuration(Duration.ofMillis(1))
                .withFinally(finished::incrementAndGet)
                .withFailHandler(e -> "handled " + e.getMessage())
                .build().call();
        assertEquals("handled fail 3", r);
        assertEquals(3, calls.get());
        assertEquals(1, finished.get());
    }

    @Test
    void breakIfStopsRetryingWithItsValue() {
        assertEquals("stopped", Retry.of(failing).breakIf(() -> true, "stopped").build().call());
        assertEquals(1, calls.get());
    }

    @Test
    void exhaustedWithoutFailHandlerThrowsLastCause() {
        RetryFailedRuntimeException e = assertThrows(RetryFailedRuntimeException.class,
                () -> Retry.of(failing).withMaxRetries(1).withMaxRetryDuration(Duration.ofMillis(1)).build().call());
        assertEquals("fail 2", e.getCause().getMessage());
    }
}
