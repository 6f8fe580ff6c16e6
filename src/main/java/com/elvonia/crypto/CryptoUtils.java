/*
 * Static helpers around AesCipher and CryptoFactory: random hex strings, hex encoding, string and
 * byte encryption with a password-derived key, encrypting a whole file through the factory's
 * stream choice, and switching the factory's current key between a stored content key and the
 * master key. encryptBytes, decryptBytes and encryptFile turn failures into a log entry with null,
 * or into false, rather than throwing.
 */
package com.elvonia.crypto;

import com.elvonia.app.LogHolder;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

public class CryptoUtils
{

    private static String masterKey = "MASTER_KEY_PLACEHOLDER";
    private static String masterIv = "MASTER_IV_PLACEHOLDER";

    private static String logTag = "CryptoUtils";

    /**
     * 32 random bytes become 64 hex characters.
     */
    public static String generateRandomKey() {

        Random r = new SecureRandom();
        byte[] buf = new byte[32];
        r.nextBytes(buf);

        return toHex(buf);
    }

    /**
     * size random bytes become 2 × size hex characters, so size 16 gives 32.
     */
    public static String generateRandomBytesHex( int size )
    {
        Random r = new SecureRandom();
        byte[] buf = new byte[size];
        r.nextBytes(buf);

        return toHex(buf);
    }

    /**
     * Text bytes use the platform default charset, and the ciphertext is returned as Base64 so it
     * fits in a String.
     */
    public static String encryptString( String key, int size, String plainText )
    {
        // Encrypt the plaintext with the key
        byte[] r = encryptBytes( key, size, plainText.getBytes() );
        return new String(Base64.encodeBase64(r));
    }

    public static String toHex(byte[] buf) {
        StringBuilder sb = new StringBuilder();

        int length = buf.length;
        for (int n = 0; n < length; n++)
        {
            // Masking with 0xFF keeps negative bytes at two digits, so -1 becomes "ff", not a
            // sign-extended value.
            String byteString = String.format("%02x", 0xFF & buf[n]);
            sb.append(byteString);
        }

        return sb.toString();
    }

    /**
     * "content" reinstalls the stored content key and algorithm as current; if none was stored,
     * the current key becomes null. Any other type installs the master key under the name "app".
     */
    public static void loadKeys(String type)
    {
        if (type.equals("content")) {
            CryptoFactory.setKeyWithAlgorithm(CryptoFactory.keyStore.get("content"), CryptoFactory.keyStore.get("algo"), "content");
        } else {
            CryptoFactory.setKey(CryptoUtils.getMasterKey(), "app");
        }
    }

    public static boolean encryptFile(String source, String dest) {
        FileInputStream in = null;
        OutputStream out = null;

        try
        {
            // The destination's extension picks the stream type; an unsupported extension returns
            // false before the source is opened.
            out = CryptoFactory.createEncryptingStream(dest);
            if(out == null)	return false;
            in = new FileInputStream(source);

            byte[] fileBytes = new byte[1024];
            int bytesRead = -1;
            while ((bytesRead = in.read(fileBytes, 0, fileBytes.length)) > 0)
            {
                out.write(fileBytes, 0, bytesRead);
                out.flush();
            }

            if (out != null) {
                // For a CipherFileOutputStream this close also writes the ".len" file that readers
                // need.
                out.close();
            }

            in.close();
            return true;
        } catch (Exception e) {
            // Any exception during reading or writing is reported only as false.
            return false; }
    }

    public static byte[] encryptBytes(String key, int size, byte[] data)
    {
        byte[] r = null;

        try
        {
            // Padding is always on here, so data of any length can be encrypted.
            AesCipher c = new AesCipher( key, true, size, true );
            r = c.encrypt(data);
        } catch (Exception e) {
            LogHolder.getInstance().getLogger().error(logTag + " Encrypt bytes failed " + e.getMessage());
        }
        return r;
    }

    /**
     * 64 random bytes become 128 hex characters.
     */
    public static String generateRandomKeyHex() {

        Random r = new SecureRandom();
        byte[] buf = new byte[64];
        r.nextBytes(buf);

        return toHex(buf);
    }

    public static String decryptString(String key, int size, String encryptedText)
    {
        byte[] r = decryptBytes(key, size, Base64.decodeBase64(encryptedText.getBytes()));
        return new String(r);
    }

    public static byte[] decryptBytes(String key, int size, byte[] data)
    {
        byte[] r = null;

        try
        {
            // decrypt logs failures during reading itself, so part of the plaintext can come back
            // without an exception.
            AesCipher c = new AesCipher( key, false, size, true );
            r = c.decrypt( data );
        } catch (Exception e) {
            LogHolder.getInstance().getLogger().error( logTag + " Decrypt byte failed " + e.getMessage());
        }
        return r;
    }

    public static String getMasterKey() {
        return masterKey;
    }

    public static String getMasterIv() {
        return masterIv;
    }
}
