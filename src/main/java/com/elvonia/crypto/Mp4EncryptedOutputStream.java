package com.elvonia.crypto;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import com.elvonia.app.LogHolder;

/**
 * Writes the first blockSize bytes as one encrypted block and everything after them as plain
 * bytes. This is the layout Mp4EncryptedInputStream reads.
 */
public class Mp4EncryptedOutputStream extends OutputStream {
    final private AesCipher cipher;
    final private int blockSize;
    private byte[] buffer;
    private long bytesWritten = 0;
    private FileOutputStream fileStream;
    private static String TAG = "Mp4EncryptedOutputStream";

    public Mp4EncryptedOutputStream(String filePath) throws IOException {
        File tempFile = new File(filePath);
        // When appending, the existing length counts as bytes already written. A file already at
        // least one block long only receives plain bytes.
        if(tempFile.exists() && tempFile.length() > 0) {
            this.bytesWritten = tempFile.length();
        }
        fileStream = new FileOutputStream(filePath, true);
        // The .ts, .mp3, .mp4 and .emp4 extensions, in any case, select the large cipher. find()
        // matches anywhere in the path, so "a.mp4.part" also matches.
        Pattern p = Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(filePath);
        if (m.find()) {
            cipher = CryptoFactory.createLargeEncryptCipher();
        } else {
            cipher = CryptoFactory.createDefaultEncryptCipher(false);
        }
        blockSize = cipher.getSize();
        // One block plus 16 extra bytes.
        buffer = new byte[blockSize + 16];
        // A file shorter than one block holds its bytes plain (see close): they go back into the
        // buffer and the file is emptied, so the block is encrypted whole once it is full.
        if (bytesWritten > 0 && bytesWritten < blockSize) {
            try (FileInputStream in = new FileInputStream(tempFile)) {
                new DataInputStream(in).readFully(buffer, 0, (int) bytesWritten);
            }
            fileStream.getChannel().truncate(0);
        }
    }

    @Override
    public void close() throws IOException {
        // Fewer than blockSize bytes were never encrypted, so they are written plain. The reader
        // then treats the short file as unencrypted.
        if (bytesWritten < blockSize) {
            byte[] data = Arrays.copyOfRange(buffer, 0, (int) bytesWritten);
            fileStream.write(data);
        }

        fileStream.close();
        bytesWritten = 0;
    }

    @Override
    public void flush() throws IOException {
        fileStream.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Only array writes are supported.
        throw new IOException();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        try {
            long startPosition = bytesWritten;
            long endPosition = startPosition + count;
            if (startPosition < blockSize && endPosition <= blockSize) {
                // Didn't get enough to encrypt a block yet.
                System.arraycopy(buffer, offset, this.buffer, (int) startPosition, count);
                bytesWritten += count;
                if (bytesWritten == blockSize) {
                    // Got enough to encrypt a block.
                    byte[] encrBlock = cipher.encrypt(this.buffer);
                    fileStream.write(encrBlock);
                }

            } else if (startPosition < blockSize && endPosition > blockSize) {
                // This write will bridge an encrypted block boundary and a new
                // unencrypted block.
                System.arraycopy(buffer, offset, this.buffer, (int) startPosition, blockSize - (int) bytesWritten);

                // Write the now-complete block.
                bytesWritten = blockSize;
                byte[] encrBlock = cipher.encrypt(this.buffer);
                fileStream.write(encrBlock);
                if (endPosition > blockSize) {
                    // Write data that went past the boundary and into the next
                    // block.
                    byte[] data = Arrays.copyOfRange(buffer, offset + (int) (bytesWritten - startPosition), offset + count);
                    fileStream.write(data);
                    // bytesWritten counts plain bytes, not the 16 extra bytes the encrypted block
                    // adds to the file.
                    bytesWritten += data.length;
                }
            } else {
                // Past the first block; the data is written as it is.
                fileStream.write(buffer, offset, count);
                bytesWritten += count;
            }
        } catch (IllegalBlockSizeException e) {
            LogHolder.getLogger().getLogger().error(TAG + " write failed " + e.getMessage());
            throw new IOException();
        } catch (BadPaddingException e) {
            LogHolder.getLogger().getLogger().error(TAG + " write failed " + e.getMessage());
            throw new IOException();
        }
    }
}
