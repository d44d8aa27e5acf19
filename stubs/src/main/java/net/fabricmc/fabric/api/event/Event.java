// Stand-in for Fabric API: an event's listeners, called in order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    /** Fires the event: {@code call} is applied to each listener. */
    public void fire(Consumer<T> call) { listeners.forEach(call); }
}
