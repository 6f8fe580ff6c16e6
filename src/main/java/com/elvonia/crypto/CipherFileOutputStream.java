/*
 * Writes plaintext to a file, encrypting it through a CipherOutputStream built from the factory's
 * default encrypt cipher, and counts plaintext bytes as they pass. On close it stores that count
 * as decimal text in a sibling path plus ".len" file, the file
 * CipherFileInputStream.readStoredLength parses, then closes the cipher stream, which writes the
 * final block, and the file.
 */
package com.elvonia.crypto;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.CipherOutputStream;

public class CipherFileOutputStream extends OutputStream
{
    private CipherOutputStream cipherStream;
    private String path;
    /**
     * Counts plaintext bytes handed in, not the ciphertext bytes that land in the file.
     */
    private int bytesWritten = 0;
    FileOutputStream fos;

    public CipherFileOutputStream(String path) throws FileNotFoundException
    {
        this.path = path;

        this.fos = new FileOutputStream(path);
        // When no key is set the factory returns null and getCipher throws NullPointerException
        // here.
        this.cipherStream = new CipherOutputStream(this.fos, CryptoFactory.createDefaultEncryptCipher(true).getCipher());
    }

    // Writes the plaintext length to a ".len" file beside the encrypted file
    @Override
    public void close() throws IOException
    {
        String lenPath = this.path + ".len";
        FileOutputStream lenStream = new FileOutputStream(lenPath);
        // The count is written as plain digits with no line break, so 5000 bytes gives the text
        // "5000".
        lenStream.write(new Long(this.bytesWritten).toString().getBytes());
        lenStream.close();
        // Closing the cipher stream finishes the cipher and writes the last padded block to the
        // file.
        this.cipherStream.close();
        this.fos.close();
    }

    @Override
    public void flush() throws IOException
    {
        this.cipherStream.flush();
    }

    @Override
    public void write(int b) throws IOException
    {
        this.cipherStream.write(b);
        this.bytesWritten++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        this.cipherStream.write(b, off, len);
        this.bytesWritten += len;
    }
}
