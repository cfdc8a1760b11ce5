/*
 * Keeps the registered GSAuthEventListener instances and passes each one, in registration order,
 * to the consumer given to fire. The copy-on-write list lets listeners be added or removed while
 * an event is being delivered.
 */
package com.garnotia.minecraft.auth.common.shared.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class GSAuthEventManager {
    private final List<GSAuthEventListener> eventListeners = new CopyOnWriteArrayList<>();


    public void addListener(final GSAuthEventListener listener) {
        this.eventListeners.add(listener);
    }

    public void removeListener(final GSAuthEventListener listener) {
        this.eventListeners.remove(listener);
    }

    public void fire(final Consumer<GSAuthEventListener> consumer) {
        // If a listener throws, the listeners after it do not receive the event.
        this.eventListeners.forEach(consumer);
    }

}
