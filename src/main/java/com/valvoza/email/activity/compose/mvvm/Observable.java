package com.valvoza.email.activity.compose.mvvm;

/**
 * Base interface, that exposes events to be observable
 * 
 * 
 */
public interface Observable<T extends Event> extends Iterable<T> {
    /**
     * The events registered here are what iterating this Observable yields.
     */
    void registerEvent(T event);

    void unregisterEvent(T event);

    int getEventCount();

    void clearEvents();
}
