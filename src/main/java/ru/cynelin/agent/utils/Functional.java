/*
 * Static helper that hands a value to a consumer only when it is non-null.
 */
package ru.cynelin.agent.utils;

import java.util.function.Consumer;

public final class Functional {

    private Functional() {
    }

    public static <T> void notNullConsumer(Consumer<T> consumer, T entity) {
        if (entity != null) {
            consumer.accept(entity);
        }
    }

}
