// Stand-in for Firebase's event handler of the components event bus.
package com.google.firebase.events;


public interface EventHandler<T> {
    void handle(Event<T> event);
}
