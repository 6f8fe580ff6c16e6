/*
 * Checks the delivery rules of EventBus. Events published before enablePublishingAndFlushPending
 * are held, then delivered in publish order. Each handler runs on its own executor or on the bus
 * default, and an event type without handlers reaches none. Subscribing a handler again moves it
 * to the new executor instead of adding a second delivery.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {

    private final List<String> log = new ArrayList<>();

    private Executor executor(String name) {
        // Logs its name and then runs the task at once on the calling thread, so the log order
        // follows the order of dispatch.
        return r -> { log.add(name); r.run(); };
    }

    private <T> EventHandler<T> handler(String name) {
        return e -> log.add(name + ":" + e.getType().getSimpleName());
    }

    @Test
    public void eventsWaitUntilStartedThenGoToTheirTypesHandlersOnEachHandlersExecutor() {
        EventBus bus = new EventBus(executor("default"));
        bus.subscribe(String.class, handler("s"));
        bus.subscribe(Integer.class, executor("ints"), handler("i"));

        bus.publish(new Event<>(String.class));
        bus.publish(new Event<>(Integer.class));
        assertTrue(log.isEmpty());

        bus.enablePublishingAndFlushPending();
        // The held events go out in publish order, String on the default executor because it was
        // subscribed without one.
        assertEquals(List.of("default", "s:String", "ints", "i:Integer"), log);

        log.clear();
        // Long has no handler, so only the Integer event logs anything.
        bus.publish(new Event<>(Long.class));
        bus.publish(new Event<>(Integer.class));
        assertEquals(List.of("ints", "i:Integer"), log);
    }

    @Test
    public void handlerRegisteredAgainRunsOnceOnItsNewExecutor() {
        EventBus bus = new EventBus(executor("default"));
        EventHandler<String> h = handler("h");
        bus.subscribe(String.class, executor("first"), h);
        bus.subscribe(String.class, executor("second"), h);
        bus.enablePublishingAndFlushPending();

        bus.publish(new Event<>(String.class));
        // Only the second executor runs, and the handler runs once.
        assertEquals(List.of("second", "h:String"), log);
    }
}
