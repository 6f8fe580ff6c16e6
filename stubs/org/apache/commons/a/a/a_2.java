// Stand-in for the obfuscated Base64 codec (standard alphabet): hands on to commons-codec's Base64.
package org.apache.commons.a.a;

import org.apache.commons.codec.binary.Base64;

public class a_2 {
    public static byte[] c(byte[] data) {
        return Base64.encodeBase64(data);
    }

    public static byte[] d(byte[] data) {
        return Base64.decodeBase64(data);
    }

    public static boolean a(byte[] data) {
        return Base64.isBase64(data);
    }
}
