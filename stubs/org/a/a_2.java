// Stand-in for the obfuscated JSON array: Android's org.json.JSONArray under the letter names the code calls.
package org.a;

import org.json.JSONArray;
import org.json.JSONException;

public class a_2 extends JSONArray {
    public a_2() {
    }

    public a_2(String json) throws b {
        try {
            copy(new JSONArray(json), this);
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    static a_2 copy(JSONArray from, a_2 to) throws JSONException {
        for (int i = 0; i < from.length(); i++) to.put(c.adopt(from.get(i)));
        return to;
    }

    public int a() {
        return length();
    }

    /** get(index); a plain org.json child is replaced in place by its c / a_2 copy. */
    public Object a(int index) throws b {
        try {
            Object v = get(index);
            Object w = c.adopt(v);
            if (w != v) put(index, w);
            return w;
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    public c c(int index) throws b {
        Object v = a(index);
        if (v instanceof c) return (c) v;
        throw new b("JSONArray[" + index + "] is not a JSONObject");
    }

    public String d(int index) throws b {
        try {
            return getString(index);
        } catch (JSONException e) {
            throw b.of(e);
        }
    }

    public void a(Object value) {
        put(value);
    }

    public boolean e(int index) {
        return isNull(index);
    }

    public a_2 b(int index) throws b {
        Object v = a(index);
        if (v instanceof a_2) return (a_2) v;
        throw new b("JSONArray[" + index + "] is not a JSONArray");
    }

    public Object g(int index) {
        return remove(index);
    }
}
