/*
 * Keeps the active key in static state and builds AesCipher instances and encrypting or decrypting
 * file streams from it. setKey and setKeyWithAlgorithm set the current key and also file it in
 * keyStore under a name, while clearKeys wipes everything, so a key must be set before any cipher
 * or stream is created. Streams are chosen by file extension: media types go to the Mp4Encrypted
 * streams, document types to the CipherFile streams with their .len length file, and anything else
 * gets null.
 */
package com.elvonia.crypto;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.download2.AppConfig;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CryptoFactory {
  /**
   * Shared by all callers; the create methods read it and lock on the class while building
   * ciphers.
   */
  static String key;
  static String algorithm;
  /**
   * Besides named keys, setKeyWithAlgorithm also stores the algorithm here under the entry "algo".
   */
  public static HashMap<String, String> keyStore = new HashMap();

  private static String logTag = "CryptoFactory";

  /**
   * Returns null for a null or empty key, or when construction throws; cbc is passed on as the
   * padding flag, since every AesCipher uses CBC.
   */
  public static AesCipher createEncryptCipher(int size, boolean cbc) {
    if ((key == null) || (key.length() <= 0))
    {
      return null;
    }

    synchronized(CryptoFactory.class) {
      try {
        return new AesCipher(key , true, size, cbc);
      } catch (Exception e) {
        LogHolder.getInstance().getLogger().error(logTag + " getEncryptCrypto failed " + e.getMessage());
      }

      return null;
    }
  }

  public static AesCipher createDefaultDecryptCipher(boolean cbc)
  {
    return createDecryptCipher(2048, cbc);
  }

  public static OutputStream createEncryptingStream(String path)
  {
    try
    {
      // find() matches anywhere in the path because of the leading (.*), so "clip.mp4.part"
      // matches through "clip.mp4".
      Pattern mediaPattern = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4|\\.png|\\.jpeg|\\.jpg)", Pattern.CASE_INSENSITIVE);
      Matcher mediaMatcher = mediaPattern.matcher(path);
      if (mediaMatcher.find()) {
        return new Mp4EncryptedOutputStream(path);
      }

      // Document extensions written with CipherFileOutputStream; unlike the decrypting list this
      // one has no .zip.
      Pattern documentPattern = Pattern.compile("(.*)(\\.m3u8|\\.quiz|\\.pdf|\\.toc|\\.txt|\\.page|\\.json|\\.css|\\.html|\\.js|\\.cid)", Pattern.CASE_INSENSITIVE);
      Matcher documentMatcher = documentPattern.matcher(path);
      if (documentMatcher.find())
      {
        return new CipherFileOutputStream(path);
      }

      return null;
    }
    catch (Exception ex) {
      LogHolder.getInstance().getLogger().error(logTag + " getDecryptCrypted InputStream " + ex.getMessage());
    }return null;
  }

  public static void setKey(String k, String name)
  {
    key = k;
    keyStore.put(name, k);
  }

  public static void setKeyWithAlgorithm(String k, String alg, String name) {
    key = k;
    algorithm = alg;
    keyStore.put(name, k);
    keyStore.put("algo", alg);
  }

  public static boolean hasKey() {
    // Only null counts as no key here, while createEncryptCipher also rejects an empty key.
    return key != null;
  }

  public static AesCipher createLargeDecryptCipher()
  {
    // Uses size 65536 and no padding, so input must be a whole number of 16-byte blocks.
    return createDecryptCipher(65536, false);
  }

  public static AesCipher createDecryptCipher(int size, boolean cbc) {
    // Only null is rejected here, so an empty key still reaches AesCipher.
    if (key == null) {
      return null;
    }

    synchronized(CryptoFactory.class) {
      try {
        return new AesCipher(key, false, size, cbc);
      } catch (Exception e) {
        LogHolder.getInstance().getLogger().error(logTag +" getDecryptCrypto failed " + e.getMessage());
      }

      return null;
    }
  }

  public static AesCipher createDefaultEncryptCipher(boolean cbc)
  {
    return createEncryptCipher(2048, cbc);
  }

  public static InputStream createDecryptingStream(String url, String realpath) {
    try
    {
      // The media list comes from the "medialist" config entry; within it, audio and video
      // extensions open Mp4EncryptedInputStream with true and other media with false.
      Pattern mediaPattern = Pattern.compile(AppConfig.getInstance().get("medialist"), Pattern.CASE_INSENSITIVE);
      Matcher mediaMatcher = mediaPattern.matcher(url);
      if (mediaMatcher.find()) {
        Pattern audioVideoPattern = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE);
        Matcher audioVideoMatcher = audioVideoPattern.matcher(url);
        if (audioVideoMatcher.find()) {
          return new Mp4EncryptedInputStream(new File(realpath), true);
        }
        return new Mp4EncryptedInputStream(new File(realpath), false);
      }

      Pattern documentPattern = Pattern.compile("(.*)(\\.m3u8|\\.quiz|\\.pdf|\\.toc|\\.txt|\\.page|\\.json|\\.css|\\.html|\\.js|\\.cid|\\.zip)", Pattern.CASE_INSENSITIVE);
      Matcher documentMatcher = documentPattern.matcher(url);
      if (documentMatcher.find())
      {
        File lengthF = null;
        String newUrl =  url;
        String lengthFile = "";

        // The plaintext length is kept in a ".len" file beside the encrypted file
        if (Boolean.parseBoolean(AppConfig.getInstance().get("PATH_ENCODE"))) {
          // A URL containing "sdcardmaker" takes the length file from the real path, and any other
          // takes it from the URL; in this branch the name is then encoded before it is resolved.
          if (url.contains("sdcardmaker"))
            newUrl = realpath + ".len";
          else
            newUrl = newUrl + ".len";
          lengthFile = FileUtils.encodePath(newUrl);
          lengthF = FileUtils.resolveDocumentFile(lengthFile);
          // An existing resolved file replaces the name with its absolute path; otherwise the
          // unresolved name is passed on as it is.
          if (lengthF.exists()) {
            lengthFile = lengthF.getAbsolutePath();
          }
        }
        else
        {
          if (url.contains("sdcardmaker"))
            lengthFile = realpath + ".len";
          else
            lengthFile = new File(url).getAbsolutePath() + ".len";
          lengthF = FileUtils.resolveDocumentFile(lengthFile);
          if (lengthF.exists()) {
            lengthFile = lengthF.getAbsolutePath();
          }
        }

        // URLs matching neither list fall through to the final null, as do any exceptions.
        return new CipherFileInputStream(new File(realpath), new File(lengthFile)); }
    } catch (Exception ex) {
      LogHolder.getInstance().getLogger().error(logTag + " getEncrypted Inputstream failed " + ex.getMessage());
    }return null;
  }

  public static AesCipher createLargeEncryptCipher()
  {
    return createEncryptCipher(65536, false);
  }

  /**
   * Clears the current key, the algorithm and every stored name, so create methods return null
   * until a key is set again.
   */
  public static void clearKeys() {
    key = null;
    algorithm = null;
    keyStore.clear();
  }
}
