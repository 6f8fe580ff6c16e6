/*
 * Checks the encrypting and decrypting streams of CryptoFactory and the file, path and key helpers
 * of CryptoUtils, all inside a temporary folder. Before each test, setUp resets AppConfig with a
 * media regex, a document root and SD root under the folder, and path encoding off, then installs
 * a fresh random content key. The tests expect media names to be stored with 16 extra bytes and to
 * support skip and appending. Other types are expected to be encrypted whole, with the plaintext
 * length kept in a .len file beside them.
 */
package com.elvonia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvonia.app.FileUtils;
import com.elvonia.app.LogHolder;
import com.elvonia.core.keystore.LocalKeyStore;
import com.elvonia.core.worker.BackgroundWorker;
import com.elvonia.download2.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String root;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot().getAbsolutePath();
        AppConfig config = AppConfig.getInstance();
        // Loading "{}" first empties the singleton config, so no keys set by an earlier test
        // remain.
        config.load(new ByteArrayInputStream("{}".getBytes()));
        // Names matching this regex count as media: .png and .mp4 match, .json does not, which
        // decides the format each test expects.
        config.set("medialist", "(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4|\\.png|\\.jpeg|\\.jpg)");
        config.set("documentroot", root);
        config.set("sdcarddocumentroot", root + "/sd");
        config.set("PATH_ENCODE", "false");
        // Keys from earlier tests are cleared before a new random content key is set, and loadKeys
        // then makes that key the one CryptoUtils uses.
        CryptoFactory.clearKeys();
        CryptoFactory.setKeyWithAlgorithm(CryptoUtils.generateRandomKeyHex(), "algo", "content");
        CryptoUtils.loadKeys("content");
    }

    /**
     * Seeding Random with the size makes the bytes depend only on the size, so a failing case
     * repeats exactly.
     */
    private static byte[] data(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    // Reads in chunks of 1000 and stops at -1, or once more came out than the file can hold.
    private static byte[] readAll(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        // Because the size check comes before each read, a stream that never returns -1 ends with
        // surplus bytes and fails the array compare rather than hanging.
        for (int n; out.size() <= limit && (n = in.read(buf, 0, buf.length)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private File writeEncrypted(String name, byte[] plain) throws Exception {
        File f = new File(root, name);
        OutputStream out = CryptoFactory.createEncryptingStream(f.getAbsolutePath());
        // Writing in pieces of 700 puts block edges inside a write. For example, 2048 bytes go out
        // as 700, 700 and 648.
        for (int off = 0; off < plain.length; off += 700) out.write(plain, off, Math.min(700, plain.length - off));
        out.close();
        return f;
    }

    @Test
    public void mediaOfOneAndOfSeveralBlocksComeBackAsWritten() throws Exception {
        // Each pair gives a name and a plaintext size, picked per the test's name to fill one
        // block or span several for .png and .mp4.
        String[][] cases = {{"one.png", "2048"}, {"several.png", "5000"}, {"one.mp4", "65536"}, {"several.mp4", "70000"}};
        for (String[] c : cases) {
            byte[] plain = data(Integer.parseInt(c[1]));
            File f = writeEncrypted(c[0], plain);
            byte[] stored = Files.readAllBytes(f.toPath());
            // The stored file is the plaintext plus 16 bytes, and its first 2048 bytes differ from
            // the plaintext, so the content is not stored plain.
            assertEquals(c[0], plain.length + 16, stored.length);
            assertFalse(c[0], Arrays.equals(Arrays.copyOf(stored, 2048), Arrays.copyOf(plain, 2048)));

            InputStream in = CryptoFactory.createDecryptingStream(f.getAbsolutePath(), f.getAbsolutePath());
            // available() reports the plaintext length, not the stored length.
            assertEquals(c[0], plain.length, in.available());
            assertArrayEquals(c[0], plain, readAll(in, plain.length));
        }
    }

    @Test
    public void skipInsideTheFirstBlockLandsWhereAsked() throws Exception {
        byte[] plain = data(5000);
        File f = writeEncrypted("skip.png", plain);
        InputStream in = CryptoFactory.createDecryptingStream(f.getAbsolutePath(), f.getAbsolutePath());
        byte[] head = new byte[100];
        // After 100 bytes are read and 2000 skipped, the stream sits at plaintext offset 2100, so
        // the remaining 2900 bytes must follow.
        assertEquals(100, in.read(head, 0, 100));
        assertEquals(2000, in.skip(2000));
        assertArrayEquals(Arrays.copyOfRange(plain, 2100, 5000), readAll(in, 5000));
    }

    @Test
    public void mediaAppendedAfterAShortCloseAndPast2GbComesBackWhole() throws Exception {
        byte[] plain = data(5000);
        // The file is closed after 1000 bytes, and a new encrypting stream on the same path
        // appends the other 4000; decryption must give all 5000 in order.
        File f = writeEncrypted("resumed.png", Arrays.copyOf(plain, 1000));
        OutputStream out = CryptoFactory.createEncryptingStream(f.getAbsolutePath());
        out.write(plain, 1000, 4000);
        out.close();
        assertArrayEquals(plain, readAll(CryptoFactory.createDecryptingStream(f.getAbsolutePath(), f.getAbsolutePath()), 5000));

        // A 3 GB video (sparse past its first 70000 bytes) gains 100 bytes at its end.
        File big = writeEncrypted("big.mp4", data(70000));
        // 3L << 30 is 3221225472, past Integer.MAX_VALUE, so offsets must be long. setLength
        // extends the file without writing the new bytes.
        long length = 3L << 30;
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(length);
        }
        out = CryptoFactory.createEncryptingStream(big.getAbsolutePath());
        out.write(plain, 0, 100);
        out.close();
        // The append grows the file by exactly 100 bytes. Since stored length is plaintext plus
        // 16, the plaintext before the append was length - 16, and skipping that lands on the 100
        // appended bytes.
        assertEquals(length + 100, big.length());
        InputStream in = CryptoFactory.createDecryptingStream(big.getAbsolutePath(), big.getAbsolutePath());
        assertEquals(length - 16, in.skip(length - 16));
        assertArrayEquals(Arrays.copyOf(plain, 100), readAll(in, 100));
    }

    @Test
    public void otherTypesAreEncryptedWholeWithTheirLengthBeside() throws Exception {
        byte[] plain = data(3333);
        File src = tmp.newFile("plain.json");
        Files.write(src.toPath(), plain);
        File dst = new File(root, "lesson.json");
        // encryptFile writes the encrypted copy plus a .len file holding the plaintext length as
        // text, "3333" here, and available() reports that length.
        assertTrue(CryptoUtils.encryptFile(src.getAbsolutePath(), dst.getAbsolutePath()));
        assertEquals("3333", FileUtils.readFile(dst.getAbsolutePath() + ".len"));
        assertFalse(Arrays.equals(plain, Arrays.copyOf(Files.readAllBytes(dst.toPath()), plain.length)));

        InputStream in = CryptoFactory.createDecryptingStream(dst.getAbsolutePath(), dst.getAbsolutePath());
        assertEquals(3333, in.available());
        assertArrayEquals(plain, readAll(in, plain.length));

        // Single-byte writes count towards the length too.
        File bytes = new File(root, "bytes.json");
        OutputStream out = CryptoFactory.createEncryptingStream(bytes.getAbsolutePath());
        // The single-byte write path has to count toward the .len value too, giving 300.
        for (byte b : Arrays.copyOf(plain, 300)) out.write(b);
        out.close();
        assertEquals("300", FileUtils.readFile(bytes.getAbsolutePath() + ".len"));
    }

    @Test
    public void encodedPathsNameEachSegmentInBase64AndDecodeBack() {
        // With PATH_ENCODE on, each segment after the root is encoded separately and the root
        // stays as is. decodePath reverses this, and the test pins the exact encoded form of
        // "video".
        AppConfig.getInstance().set("PATH_ENCODE", "true");
        String path = root + "/video/lesson 1.toc";
        String encoded = FileUtils.encodePath(path);
        assertEquals(root + "/" + CryptoStrings.encode("video") + "/" + CryptoStrings.encode("lesson 1.toc"), encoded);
        assertEquals("dmlkZW8=", CryptoStrings.encode("video"));
        assertEquals(path, FileUtils.decodePath(encoded));
        // A name that is not an encoded segment comes back unchanged from decode.
        assertEquals("notes.txt", CryptoStrings.decode("notes.txt"));
    }

    @Test
    public void contentKeyStoredAtBootstrapIsReadBackWithTheMasterKey() {
        // A logger is set before the key helpers run. The test expects that decrypting
        // LocalKeyStore.decrypt(key) with the master key, size 256, gives back the original key.
        LogHolder.setLogger(new BackgroundWorker(RuntimeEnvironment.getApplication()));
        String key = CryptoUtils.generateRandomKeyHex();
        assertEquals(key, CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256, LocalKeyStore.decrypt(key)));
    }
}
