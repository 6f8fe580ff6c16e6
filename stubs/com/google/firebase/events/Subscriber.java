// Stand-in for Firebase's subscriber side of the components event bus.
package com.google.firebase.events;


public interface Subscriber {
    <T> void subscribe(Class<T> type, EventHandler<? super T> handler);
}
