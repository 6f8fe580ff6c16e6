// Stand-in for the obfuscated subscriber side of the components event bus.
package com.google.firebase.b;

public interface c {
    <T> void a(Class<T> type, b<? super T> handler);
}
