/*
 * Writes a zip archive from a single file or from a whole folder tree. zipFile picks the mode by
 * checking whether the source is a directory. For a folder, addFolderToZip recurses and names each
 * entry by its path with the parent folder's path cut off. It returns true once the archive is
 * closed and false after any exception.
 */
package com.elvonia.download2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

	/**
	 * zip the folder
	 */
	private void addFolderToZip(ZipOutputStream zipOut, File folderToZip, int rootFolderLength) throws IOException {

		// Subfolders are walked depth-first. Each entry name is the file's path minus its first
		// rootFolderLength characters.
		for (File file : folderToZip.listFiles()) {
			if (file.isDirectory()) {
				addFolderToZip(zipOut, file, rootFolderLength);
			} else {
				int size = 2048;
				byte data[] = new byte[size];

				String unmodifiedFilePath = file.getPath();
				// Example: parent "/a", file "/a/b/c.txt" → substring(2) gives the entry name
				// "/b/c.txt".
				String relativePath = unmodifiedFilePath.substring(rootFolderLength);

				FileInputStream fis  = new FileInputStream(unmodifiedFilePath);
				BufferedInputStream fi   = new BufferedInputStream(fis, size);
				ZipEntry entry = new ZipEntry(relativePath);
				zipOut.putNextEntry(entry);

				int count = -1;
				while ((count = fi.read(data, 0, size)) != -1) {
					zipOut.write(data, 0, count);
				}
				fi.close();
			}
		}
	}
	public String getFileName(String filePAth)
	{
		String fn="";
		// Splits on "/" only. "a/b.txt" gives "b.txt", and "/" gives an empty array, so "" is
		// returned.
		String parts[] = filePAth.split("/");
		if(parts.length==0) return fn;
		fn = parts[parts.length-1];
		return fn;
	}

	/**
	 * zip the file
	 */
	public boolean zipFile(String folderout,String pathToZip)
	{
		File folderToZip = new File(folderout);

		try{

			FileOutputStream dest = new FileOutputStream(pathToZip);
			ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(dest));

			// A non-directory source becomes a single entry named by its last path part.
			if (folderToZip.isDirectory()==false){

				int BUFFER=2048;
				byte data[] = new byte[BUFFER];
				FileInputStream fi = new FileInputStream(folderout);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
				String fname = getFileName(folderout);
				ZipEntry entry = new ZipEntry(fname);
				zipOut.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					zipOut.write(data, 0, count);
				}
				origin.close();

			}else
				addFolderToZip(zipOut, folderToZip, folderToZip.getParent().length());

			// Closing the stream finishes the archive; true is returned only after that succeeds.
			zipOut.close();

			return true;

		}catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
