// Stand-in for the obfuscated event of the components event bus: a() gives the event's type.
package com.google.firebase.b;

public class a_2<T> {
    private final Class<T> type;

    public a_2(Class<T> type) {
        this.type = type;
    }

    public Class<T> a() {
        return type;
    }
}
