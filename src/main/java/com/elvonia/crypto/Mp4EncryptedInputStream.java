package com.elvonia.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import com.elvonia.app.LogHolder;

/**
 * Reads a file whose first blockSize plain bytes are stored encrypted as blockSize + 16 bytes,
 * followed by plain bytes. The position field counts plain bytes, not file bytes.
 */
public class Mp4EncryptedInputStream extends InputStream {

	final private long plainLength;
	private byte[] firstBlock;
	private boolean encrypted;
	private final int blockSize;
	private final AesCipher cipher;
	private long position = 0;
	public FileInputStream fileStream;
	private static String TAG = "Mp4EncryptedInputStream";

	// Opens the file and decrypts its first block.
	public Mp4EncryptedInputStream(File file, boolean useLargeCipher) throws IOException {
		try {
			encrypted = true;
			if (useLargeCipher) {
				cipher = CryptoFactory.createLargeDecryptCipher();
			} else {
				cipher = CryptoFactory.createDefaultDecryptCipher(false);
			}
			blockSize = cipher.getSize();
			fileStream = new FileInputStream(file);

			// Files shorter than one block are treated as unencrypted and read straight from the
			// file. This matches what Mp4EncryptedOutputStream.close writes for short files.
			if (file.length() < blockSize) {
				encrypted = false;
				// Don't check padding on the file, just derive the plain
				// length.
				plainLength = file.length();
				return;
			}
			// The encrypted first block carries 16 extra bytes.
			plainLength = file.length() - 16;

			// Get encrypted first block
			byte[] encryptedFirstBlock = new byte[blockSize + 16];
			if (fileStream.read(encryptedFirstBlock, 0, blockSize + 16) == -1) {
				throw new IOException();
			}

			// Decrypt first block
			firstBlock = cipher.decrypt(encryptedFirstBlock);
		} catch (IllegalBlockSizeException e) {
			LogHolder.getLogger().getLogger().error(TAG + " Mp4EncryptedInputStream failed " + e.getMessage());
			throw new IOException();
		} catch (BadPaddingException e) {
			LogHolder.getLogger().getLogger().error(TAG + " Mp4EncryptedInputStream failed " + e.getMessage());
			throw new IOException();
		} catch (UnsupportedEncodingException e) {
			LogHolder.getLogger().getLogger().error(TAG + " Mp4EncryptedInputStream failed " + e.getMessage());
			throw new IOException();
		}
	}

	@Override
	public int available() {
		// Counts plain bytes left, so the 16 extra bytes of the encrypted first block are not
		// included.
		return (int) (plainLength - position);
	}

	@Override
	public void close() throws IOException {
		fileStream.close();
		position = 0;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() {
		// The single-byte read always returns 0 and consumes nothing.
		return 0;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Get data from appropriate source and advance stream through file.
		// The first block has to be a special case.
		int read;
		if (!encrypted) {
			// No need for that elaborate robustness here.
			read = fileStream.read(buffer, offset, length);
		} else {
			long startPosition = position;
			long endPosition = position + length;
			// The whole request lies inside the decrypted first block, so the file, already past
			// the encrypted block, is not touched.
			if (startPosition < blockSize && endPosition <= blockSize) {
				System.arraycopy(firstBlock, (int) startPosition, buffer, offset, length);
				read = length;
				// All requested data was read from first block, no skipping
				// necessary.
				// Update for return.
			} else if (startPosition < blockSize && endPosition > blockSize) {
				// The request straddles the block end. The rest of the first block is copied, then
				// the file fills the remainder. For example, with a block of 1024, position 1000
				// and length 100: 24 bytes come from firstBlock and up to 76 from the file.
				System.arraycopy(firstBlock, (int) position, buffer, offset, blockSize - (int) position);
				int secondRead = fileStream.read(buffer, offset + blockSize - (int) position, length - (blockSize - (int) position));
				if (secondRead <= 0) {
					// Nothing more from the file; only the rest of the first block was read.
					read = blockSize - (int) position;
					position = blockSize;
				} else {
					// In that example position ends at 1024 + secondRead, which is 1100 if the
					// file supplies all 76.
					read = blockSize + secondRead - (int) position;
					// Some data spilled into second block.
					position += secondRead + blockSize - position;
					// Update for return.
				}
				// Returns here so position is not advanced a second time below.
				return read;
				// Don't double update position on the way out.
			} else {
				// Past the first block, the plain position and the file position differ by a
				// constant 16, so file bytes pass straight through.
				read = fileStream.read(buffer, offset, length);
				if (read <= 0) {
					// Reading anywhere beyond the pads (second block, say)
					// should return -1.
					return read;
				}
			}
		}
		position += read;
		return read;
	}

	@Override
	public long skip(long byteCount) throws IOException {

		if (!encrypted) {
			long skipped = fileStream.skip(byteCount);
			position += skipped;
			return skipped;
		}
		if (position < blockSize) {

			// The skip ends inside the decrypted first block, so the file is not moved.
			if (position + byteCount < blockSize) {
				// If all skipping is over before first block end.
				position += byteCount;
				return byteCount;
			} else {
				// Second block. Skip what's necessary.
				long toFile = position + byteCount - blockSize;
				position += byteCount;
				fileStream.skip(toFile);
				return byteCount;
			}

		} else {
			// position is advanced by the full request even if the file skips fewer bytes.
			position += byteCount;
			return fileStream.skip(byteCount);
		}
	}
}
