// Stand-in for the obfuscated publisher side of the components event bus.
package com.google.firebase.b;

public interface d {
    void a(a_2<?> event);
}
