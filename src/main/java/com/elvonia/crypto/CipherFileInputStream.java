/*
 * Reads an encrypted file back as plaintext by placing a CipherInputStream, built from the
 * factory's default decrypt cipher, over a file or a caller's stream. The plaintext length comes
 * from outside, either a separate length file or a caller value, and is kept in remaining, which
 * reads and skips lower so available() reports what is left. close shuts the cipher stream first
 * and the source after it.
 */
package com.elvonia.crypto;

import com.elvonia.app.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

public class CipherFileInputStream extends InputStream
{
    private InputStream source;
    private CipherInputStream cipherStream;
    private int remaining = 0;

    public CipherFileInputStream(File path, File lengthPath)
            throws FileNotFoundException
    {
        this.source = new FileInputStream(path);
        this.remaining = readStoredLength(lengthPath);
        // When no key has been set the factory returns null, and getCipher then throws
        // NullPointerException here.
        this.cipherStream = new CipherInputStream(this.source, CryptoFactory.createDefaultDecryptCipher(true).getCipher());
    }

    public CipherFileInputStream(InputStream stream, int len) {
        this.source = stream;
        this.remaining = len;
        this.cipherStream = new CipherInputStream(this.source, CryptoFactory.createDefaultDecryptCipher(true).getCipher());
    }

    /**
     * The length file holds decimal text; line breaks are stripped before parsing, so "2048\n"
     * gives 2048, and any other non-numeric content makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int readStoredLength(File lenFile)
    {
        String fileContents = FileUtils.readFile(lenFile.getAbsolutePath()).replace("\n", "").replace("\r", "");
        return Integer.valueOf(fileContents).intValue();
    }

    // Reports the plaintext bytes still left to read
    @Override
    public int available()
    {
        return this.remaining;
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            // Errors while closing the cipher stream are printed and do not stop the source from
            // being closed; both fields are nulled so a second close does nothing.
            if (this.cipherStream != null)
            {
                this.cipherStream.close();
                this.cipherStream = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (this.source != null) {
            this.source.close();
            this.source = null;
        }
    }

    @Override
    public boolean markSupported() {
        return this.cipherStream.markSupported();
    }

    @Override
    public int read()
    {
        return 0;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int amount = this.cipherStream.read(b);

        // The count drops only while it is positive; a read larger than what is left takes it
        // below zero, after which it stays there.
        if ((amount > 0) && (this.remaining > 0)) {
            this.remaining -= amount;
        }

        return amount;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int amount = this.cipherStream.read(b, off, len);

        if ((amount > 0) && (this.remaining > 0)) {
            this.remaining -= amount;
        }

        return amount;
    }

    @Override
    public long skip(long n) throws IOException
    {
        byte[] tmpBuffer = new byte[1024];
        int ret = 0;

        int read = 0;
        // Reads and discards up to 1024 bytes per pass until n bytes are consumed or the stream
        // ends; for n = 3000 the passes are 1024, 1024 and 952.
        while ((read != -1) && (n > 0L)) {
            read = this.cipherStream.read(tmpBuffer, 0, (int) Math.min(n, tmpBuffer.length));
            if (read > 0) {
                ret += read;
            }
            n -= read;
        }

        // remaining is lowered once by the total actually skipped, under the same positive-only
        // rule as the reads.
        if ((ret > 0) && (this.remaining > 0)) {
            this.remaining -= ret;
        }

        return ret;
    }
}
