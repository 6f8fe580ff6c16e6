// Stand-in for the obfuscated precondition helper: a(x) is checkNotNull.
package com.google.android.gms.common.internal;

public final class r {
    public static <T> T a(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }
}
