package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.b.a_2;
import com.google.firebase.b.b;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {

    private final List<String> log = new ArrayList<>();

    private Executor executor(String name) {
        return r -> { log.add(name); r.run(); };
    }

    private <T> b<T> handler(String name) {
        return e -> log.add(name + ":" + e.a().getSimpleName());
    }

    @Test
    public void eventsWaitUntilStartedThenGoToTheirTypesHandlersOnEachHandlersExecutor() {
        o bus = new o(executor("default"));
        bus.a(String.class, handler("s"));
        bus.a(Integer.class, executor("ints"), handler("i"));

        bus.a(new a_2<>(String.class));
        bus.a(new a_2<>(Integer.class));
        assertTrue(log.isEmpty());

        bus.a();
        assertEquals(List.of("default", "s:String", "ints", "i:Integer"), log);

        log.clear();
        bus.a(new a_2<>(Long.class));
        bus.a(new a_2<>(Integer.class));
        assertEquals(List.of("ints", "i:Integer"), log);
    }

    @Test
    public void handlerRegisteredAgainRunsOnceOnItsNewExecutor() {
        o bus = new o(executor("default"));
        b<String> h = handler("h");
        bus.a(String.class, executor("first"), h);
        bus.a(String.class, executor("second"), h);
        bus.a();

        bus.a(new a_2<>(String.class));
        assertEquals(List.of("second", "h:String"), log);
    }
}
