// Stand-in for the obfuscated JSON object: Android's org.json.JSONObject under the letter names the code calls.
package org.a;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class c extends JSONObject {
    public c() {
    }

    public c(String json) throws b {
        try {
            copy(new JSONObject(json), this);
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    /** Turns parsed org.json values into c / a_2, so that casts and writes into children work. */
    static Object adopt(Object v) {
        try {
            if (v instanceof JSONObject && !(v instanceof c)) return copy((JSONObject) v, new c());
            if (v instanceof JSONArray && !(v instanceof a_2)) return a_2.copy((JSONArray) v, new a_2());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    private static c copy(JSONObject from, c to) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            to.put(k, adopt(from.get(k)));
        }
        return to;
    }

    public String g(String key) throws b {
        try {
            return getString(key);
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    public boolean h(String key) {
        return has(key);
    }

    public c a(String key, Object value) throws b {
        try {
            put(key, value);
            return this;
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    public c a(String key, boolean value) throws b {
        return a(key, (Object) value);
    }

    public c a(String key, int value) throws b {
        return a(key, (Object) value);
    }

    public a_2 d(String key) throws b {
        Object v = a(key);
        if (v instanceof a_2) return (a_2) v;
        throw new b("JSONObject[" + key + "] is not a JSONArray");
    }

    public boolean b(String key) throws b {
        try {
            return getBoolean(key);
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    /** get(key); a plain org.json child is replaced in place by its c / a_2 copy. */
    public Object a(String key) throws b {
        try {
            Object v = get(key);
            Object w = adopt(v);
            if (w != v) put(key, w);
            return w;
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    public int c(String key) throws b {
        try {
            return getInt(key);
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    public boolean i(String key) {
        return isNull(key);
    }

    public c e(String key) throws b {
        Object v = a(key);
        if (v instanceof c) return (c) v;
        throw new b("JSONObject[" + key + "] is not a JSONObject");
    }

    public int b() {
        return length();
    }

    public long f(String key) throws b {
        try {
            return getLong(key);
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    public Iterator<String> a() {
        return keys();
    }

    public Object m(String key) {
        return remove(key);
    }
}
