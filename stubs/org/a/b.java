// Stand-in for the obfuscated JSON library's checked exception: Android's org.json.JSONException.
package org.a;

public class b extends org.json.JSONException {
    public b(String message) {
        super(message);
    }

    static b of(org.json.JSONException e) {
        return e instanceof b ? (b) e : new b(e.getMessage());
    }
}
