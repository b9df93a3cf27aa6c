/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.subscribers;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Hands the library's events to their subscribers, on the main thread. */
public final class PublisherManager {
    private final List<Object> mSubscribers = new CopyOnWriteArrayList<>();

    /** Subscribes to the events of every subscriber interface the object implements. */
    public void subscribe(Object subscriber) {
        mSubscribers.add(subscriber);
    }

    public void unsubscribe(Object subscriber) {
        mSubscribers.remove(subscriber);
    }

    public <T> void publish(Class<T> type, Consumer<T> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Object subscriber : mSubscribers) {
                if (type.isInstance(subscriber)) {
                    event.accept(type.cast(subscriber));
                }
            }
        });
    }
}
