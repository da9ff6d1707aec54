package com.obdania.fontaine.utils;

import com.obdania.fontaine.constant.SystemConstant;
import com.obdania.fontaine.exceptions.RetryFailedRuntimeException;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls an action again when it fails, waiting between the attempts from the minimum interval,
 * doubled on each retry, up to the maximum interval.
 *
 * @param <T> result type
 */
public final class Retry<T> {
    /**
     * Warns once per retry, after the wait and just before the next attempt.
     */
    private static final Logger log = LoggerFactory.getLogger(Retry.class);

    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }

    private final Callable<T> callable;
    private final int maxRetries;
    private final long minInterval;
    private final long maxInterval;
    private final BooleanSupplier breakCondition;
    private final T breakValue;
    private final Runnable finallyAction;
    private final Function<? super Exception, ? extends T> eachFailHandler;
    private final Function<? super Exception, ? extends T> failHandler;

    private Retry(Builder<T> builder) {
        this.callable = builder.callable;
        this.maxRetries = builder.maxRetries;
        this.minInterval = builder.minInterval.toMillis();
        this.maxInterval = builder.maxInterval.toMillis();
        this.breakCondition = builder.breakCondition;
        this.breakValue = builder.breakValue;
        this.finallyAction = builder.finallyAction;
        this.eachFailHandler = builder.eachFailHandler;
        this.failHandler = builder.failHandler;
    }

    public static <T> Builder<T> of(Callable<T> callable) {
        return new Builder<>(callable);
    }

    /**
     * Adapts a void action to a Callable that returns null, so call() yields null on success.
     */
    public static Builder<Void> of(CheckedRunnable runnable) {
        return new Builder<>(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * @return the action's result; the break value when the break condition holds before a retry;
     * a non-null value of the each-fail handler; or the fail handler's value once the retries are exhausted
     * @throws RetryFailedRuntimeException with the last error when the retries are exhausted and no fail handler is set
     */
    public T call() {
        // Always assigned before the break below, since the loop only breaks after a caught
        // failure.
        Exception last;
        int retries = 0;
        try {
            while (true) {
                try {
                    return callable.call();
                } catch (Exception e) {
                    last = e;
                }
                if (eachFailHandler != null) {
                    // Runs before the break condition and also after the final failure, so a
                    // non-null value here overrides both the break value and the fail handler.
                    T value = eachFailHandler.apply(last);
                    if (value != null) {
                        return value;
                    }
                }
                // Checked before waiting so a condition already true does not cost a sleep.
                if (breakCondition != null && breakCondition.getAsBoolean()) {
                    return breakValue;
                }
                // With maxRetries 3 the action runs at most 4 times; 0 or a negative value allows
                // one attempt only. An interrupted wait also stops retrying and goes on to the
                // fail handler.
                if (++retries > maxRetries || !await(retries)) {
                    break;
                }
                // Checked again after the wait, since the condition may have become true while
                // sleeping.
                if (breakCondition != null && breakCondition.getAsBoolean()) {
                    return breakValue;
                }
                log.warn("Retry {}/{} after error: {}", retries, maxRetries, last.toString());
            }
            if (failHandler != null) {
                return failHandler.apply(last);
            }
            throw new RetryFailedRuntimeException(last);
        } finally {
            if (finallyAction != null) {
                finallyAction.run();
            }
        }
    }

    /**
     * Wait is minInterval * 2^(retries - 1), capped at maxInterval. With 500 ms and 4000 ms: 500,
     * 1000, 2000, 4000, then 4000 again.
     */
    private boolean await(int retries) {
        long wait = minInterval;
        // Doubling stops once the cap is reached, so a high retry count cannot overflow the wait.
        for (int i = 1; i < retries && wait < maxInterval; i++) {
            wait *= 2;
        }
        try {
            // Thread.sleep rejects a negative value, hence the floor at 0.
            Thread.sleep(Math.max(0, Math.min(wait, maxInterval)));
            return true;
        } catch (InterruptedException e) {
            // Restores the flag cleared by the catch so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static final class Builder<T> {
        private final Callable<T> callable;
        /**
         * Defaults apply unless the matching setter is called.
         */
        private int maxRetries = SystemConstant.MAX_RETRY;
        private Duration minInterval = SystemConstant.RETRY_MIN_INTERVAL;
        private Duration maxInterval = SystemConstant.RETRY_MAX_INTERVAL;
        private BooleanSupplier breakCondition;
        private T breakValue;
        private Runnable finallyAction;
        private Function<? super Exception, ? extends T> eachFailHandler;
        private Function<? super Exception, ? extends T> failHandler;

        private Builder(Callable<T> callable) {
            this.callable = callable;
        }

        /**
         * Stops retrying and returns the value when the condition holds after a failure.
         */
        public Builder<T> breakIf(BooleanSupplier condition, T value) {
            this.breakCondition = condition;
            this.breakValue = value;
            return this;
        }

        /**
         * Runs once when the call completes, whatever the result.
         */
        public Builder<T> withFinally(Runnable action) {
            this.finallyAction = action;
            return this;
        }

        /**
         * Called after each failed attempt; a non-null value ends the call with that value.
         */
        public Builder<T> withEachFailHandler(Function<? super Exception, ? extends T> handler) {
            this.eachFailHandler = handler;
            return this;
        }

        /**
         * Called with the last error when the retries are exhausted; its value is the result.
         */
        public Builder<T> withFailHandler(Function<? super Exception, ? extends T> handler) {
            this.failHandler = handler;
            return this;
        }

        /**
         * @param maxRetries number of attempts after the first one
         */
        public Builder<T> withMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * @param maxInterval the longest wait between two attempts
         */
        public Builder<T> withMaxRetryDuration(Duration maxInterval) {
            // Caps each single wait, not the total time spent retrying.
            this.maxInterval = maxInterval;
            return this;
        }

        public Retry<T> build() {
            return new Retry<>(this);
        }
    }
}
