/*
 * Holds a logger and a master key, both fetched once when the class is first loaded, and offers a
 * static availability check plus a string transform that logs any exception and returns an empty
 * string instead of throwing.
 */
package com.elvonia.core.keystore;

import android.content.Context;

import com.elvonia.app.LogHolder;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.Logger;

public class LocalKeyStore {

    private static Logger logger;
    private static String ENCRYPTION_KEY;

    static {
        logger = LogHolder.getLogger().getLogger();
        ENCRYPTION_KEY = CryptoUtils.getMasterKey();
    }


    public static boolean isAvailable(Context context) {
        return false;
    }

    public static String decrypt(String value) {
        try {
            return CryptoUtils.encryptString(ENCRYPTION_KEY, 256, value);
        } catch (Exception exception) {
            logger.error("Exception thrown LocalKeyStore" + exception.getMessage());
            return "";
        }
    }
}
