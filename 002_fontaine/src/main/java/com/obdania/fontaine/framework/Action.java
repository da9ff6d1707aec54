/*
 * A no-argument, no-result callback; andThen rejects a null follower at once and runs it only
 * after this action returns normally.
 */
package com.obdania.fontaine.framework;

import java.util.Objects;

@FunctionalInterface
public interface Action {

    void act();

    default Action andThen(Action after) {
        Objects.requireNonNull(after);
        return () -> {
            act();
            after.act();
        };
    }
}
