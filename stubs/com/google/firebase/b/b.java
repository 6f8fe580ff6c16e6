// Stand-in for the obfuscated event handler of the components event bus.
package com.google.firebase.b;

public interface b<T> {
    void a(a_2<T> event);
}
