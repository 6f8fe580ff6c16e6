// Stand-in for Firebase's publisher side of the components event bus.
package com.google.firebase.events;


public interface Publisher {
    void publish(Event<?> event);
}
