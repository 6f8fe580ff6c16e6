/*
 * Wraps one AES/CBC javax.crypto Cipher whose key comes from the password through PBKDF2 with
 * HMAC-SHA1, and uses it to turn whole byte arrays into ciphertext or plaintext through cipher
 * streams. The constructor stores the password, uses its bytes as the salt, records the size and
 * padding choice, then calls initCipher once in encrypt or decrypt mode. encrypt and decrypt both
 * reuse that single Cipher, so an instance only works in the direction it was built for.
 */
package com.elvonia.crypto;

import com.elvonia.app.LogHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{

    /**
     * Returns the size given to the constructor; nothing in this class reads it.
     */
    public int getSize()
    {
        return size;
    }

    /**
     * The salt is the password's default-charset bytes, so the same password always derives the
     * same key. Errors inside initCipher are logged, not thrown, so construction succeeds even
     * when the cipher could not be set up.
     */
    public AesCipher(String pass, boolean encrypt, int size1, boolean usepadding)
    {
        salt = null;
        cipher = null;
        usePadding = false;
        password = pass;
        salt = password.getBytes();
        size = size1;
        usePadding = usepadding;
        if(encrypt)
            initCipher(true);
        else
            initCipher(false);
    }

    public void initCipher(boolean encrypt)
    {
        try
        {
            // Once a cipher exists, later calls return at once, so the direction chosen first
            // cannot be switched; this check sits outside the lock.
            if(cipher != null)
                return;
            synchronized(this){
                // The flag only chooses padding, and the mode is CBC either way; without padding
                // every input length must be a multiple of the 16-byte AES block.
                cipher = usePadding ? Cipher.getInstance("AES/CBC/PKCS5Padding") : Cipher.getInstance("AES/CBC/NoPadding");
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                // Derives keyBits (128) bits with iterations (512) rounds; the raw derived bytes
                // are then rewrapped as an AES key so Cipher.init accepts them.
                KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyBits);
                SecretKey tmp = factory.generateSecret(spec);
                SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
                // Both modes take their IV from the fixed iv field, so an encrypt instance and a
                // decrypt instance built from the same password match each other.
                if(encrypt)
                    cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
                else
                    cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
            }
        }
        catch(InvalidAlgorithmParameterException e)
        {
            LogHolder.getInstance().getLogger().error(logTag + " setEncrypt failed " + e.getMessage());
        }
        catch(Exception e)
        {
            LogHolder.getInstance().getLogger().error(logTag + " setEncypt failed " + e.getMessage());
        }
    }

    public byte[] encrypt(byte toencrypt[])
        throws IOException, IllegalBlockSizeException, BadPaddingException
    {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        // Closing the CipherOutputStream runs the final cipher step that writes the last block, so
        // the buffer is read only after close; with padding, 20 input bytes give 32 output bytes.
        CipherOutputStream encrypter = new CipherOutputStream(outputstream, cipher);
        encrypter.write(toencrypt);
        encrypter.flush();
        encrypter.close();
        byte output[] = outputstream.toByteArray();
        outputstream.close();
        return output;
    }

    public Cipher getCipher()
    {
        return cipher;
    }

    public byte[] decrypt(byte todecrypt[])
        throws IOException, IllegalBlockSizeException, BadPaddingException
    {
        // Reads at most bufferSize (1024) plaintext bytes per pass and copies just the filled part
        // of each chunk before writing it.
        byte copybuffer[] = new byte[bufferSize];
        ByteArrayInputStream byteinputstream = new ByteArrayInputStream(todecrypt);
        CipherInputStream decrypter = new CipherInputStream(byteinputstream, cipher);
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        try{
            int j;
            // The loop ends on -1 at end of stream, and also on a zero-length read.
            while((j = decrypter.read(copybuffer)) > 0)
            {
                byte bout[] = new byte[j];
                for(int i = 0; i < j; i++)
                    bout[i] = copybuffer[i];

                outputstream.write(bout);
            }
        }catch (Exception ex){
            LogHolder.getInstance().getLogger().error( logTag + " deEncypt failed " + ex.getMessage());
        }
        decrypter.close();
        outputstream.flush();
        byte output[] = outputstream.toByteArray();
        outputstream.close();
        return output;
    }

    String password;
    byte salt[];
    Cipher cipher;
    boolean usePadding;
    private final int keyBits = 128;
    private final int iterations = 512;
    private final int bufferSize = 1024;
    /**
     * Sixteen bytes, one AES block, which CBC requires as its IV length.
     */
    byte iv[] = {1, 5, 18, 35, 68, (byte)37, (byte)86, (byte)55, (byte)40, (byte)25, (byte)26, (byte)43, (byte)44, (byte)45, (byte)46, (byte)47 };
    private final int size;
    private static String logTag = "Crypto";
}
