/*
 * Static file-system helpers for copying files and trees, reading and writing strings, packing and
 * unpacking zip data, and mapping paths between plain and encoded forms. encodePath and decodePath
 * strip the configured documentroot or sdcarddocumentroot prefix, pass each remaining "/" segment
 * through CryptoStrings, and put the prefix back. sanitizeName and sanitizeTree apply the same
 * encoding by renaming entries on disk. reencodeFile and reencodeDirectory chain these steps:
 * unzip or copy a tree, rewrite its encrypted files with recompressFile, copy it to its encoded
 * path, rename entries there and delete the source. Many methods report failure as false, "" or
 * null and log through the provider held in LogHolder, which must be set before they fail.
 */
package com.elvonia.app;

import com.elvonia.crypto.CryptoStrings;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Shared configuration singleton, fetched once at class load. Its documentroot and
     * sdcarddocumentroot values drive the path mappings below.
     */
    private static AppConfig settings = AppConfig.getInstance();;

    private static String tag = "FileUtils";

    /**
     * Renames src within its parent to the CryptoStrings encoding of its name. It returns the new
     * File even when renameTo fails, so callers that need certainty must check that the file
     * exists.
     */
    public static File sanitizeName(File src) {
        String encodedName = CryptoStrings.encode(src.getName());
        String newPath = src.getParent() + "/" + encodedName;
        File newFile = new File(newPath);
        // Whatever already sits at the encoded name is removed first so the rename has a free
        // target; File.delete only removes files and empty directories.
        newFile.delete();
        boolean success = src.renameTo(newFile);
        if (success) {
            System.out.println(newFile.getAbsolutePath());
        }
        return newFile;
    }
    /**
     * Renames every entry under rootDir, but not rootDir itself.
     */
    public static void sanitizeTree(File rootDir) {
        File[] files = rootDir.listFiles();
        // listFiles gives null for a non-directory or an I/O error, which ends this branch
        // quietly.
        if (files == null) return;

        // The array is taken before any rename, so renaming entries during the loop does not
        // disturb iteration.
        for (File f : files) {
            if (f.isDirectory()) {
                // Sanitize directory first
                File renamedDir = sanitizeName(f);

                // Recurse into the renamed directory
                sanitizeTree(renamedDir);
            } else {
                // Sanitize each file inside this directory
                sanitizeName(f);
            }
        }
    }

    /**
     * The target is created with mkdir, one level only, so its parent must already exist.
     * Subdirectories recurse here directly and other children go through copy. Every child is
     * attempted and the result ANDs them all, e.g. results true, false, true give false.
     */
    public static boolean copyDirectory(File sourceLocation, File targetLocation) {
        if (!targetLocation.exists()) {
            targetLocation.mkdir();
        }

        // Starts true, so an empty source directory counts as a successful copy.
        boolean copied = true;
        for (String child : sourceLocation.list()) {
            File src = new File(sourceLocation, child);
            File dst = new File(targetLocation, child);

            if (src.isDirectory()) {
                // recursive call for directories
                copied &= copyDirectory(src, dst);
            } else {
                // copy file
                copied &= copy(src, dst);
            }
        }
        return copied;
    }

    /**
     * Simple file copy method (binary stream).
     */
    private static boolean copyFile(File src, File dst) {
        // Errors are logged and give false; a failure can leave a partial dst behind.
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Streams in 1 KB chunks until read returns -1; dst is created or truncated when
            // opened.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        }catch(Exception e){
            e.printStackTrace();
            LogHolder.getLogger().getLogger().error(tag + " Exception in copy file " + e.getMessage());
            return false;
        }
    }
    /**
     * The output is produced by CryptoUtils.encryptFile reading the first path and writing the
     * second, not by a byte copy. Its success flag decides in recompressFile whether the original
     * is replaced.
     */
    public static boolean copyPath(String encryptedPath, String newTempPath) {
        return CryptoUtils.encryptFile(encryptedPath, newTempPath);
    }

    /**
     * Dispatches on the input type. Unchecked exceptions raised during the copy, including those
     * from nested directories, become false here.
     */
    public static boolean copy(File input, File output){
        try {
            if (input.isDirectory()) {
                return copyDirectory(input, output);
            } else {
                return copyFile(input, output);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }
    /** Rewrites the encrypted files under the given path in place */
    public static void recompressFile(String inputPath) {
        // Locks on the given String object, so only calls passing that same instance are
        // serialized. The recursive calls build new strings and take separate locks.
        synchronized (inputPath) {
            File input = new File(inputPath);
            if (!input.exists()) return;

            // A directory is walked in full, one recursive call per child; a path that does not
            // exist returns at once.
            if (input.isDirectory()) {
                File[] children = input.listFiles();
                if (children != null && children.length > 0) {
                    for (File f : children) {
                        recompressFile(f.getAbsolutePath());
                    }
                }
            } else {
                // called only for encrypted data files
                if (CommonUtils.isEncryptedFile(input.getAbsolutePath())) {


                    // The rewrite goes to a sibling temp file, and the original is touched only
                    // after copyPath succeeds. Example for data.bin: it is written to
                    // data.bin.temp, data.bin is deleted, data.bin.temp becomes data.bin, and
                    // data.bin.temp.len, if present, replaces data.bin.len.
                    File tempFile = new File(input.getAbsolutePath() + ".temp");
                    File oldLenFile = new File(input.getAbsolutePath() + ".len");
                    File newLenFile = new File(input.getAbsolutePath() + ".temp.len");
                    File newTemp = new File(input.getAbsolutePath());
                    boolean success = FileUtils.copyPath(input.getAbsolutePath(),tempFile.getAbsolutePath());

                    if (success) {
                        // replace with new one
                        input.delete();
                        // The original was deleted just before so the temp file can take its name.
                        tempFile.renameTo(newTemp);

                        // rename .len
                        if (newLenFile.exists()) {
                            newLenFile.renameTo(oldLenFile);
                        }
                    } else {
                        // On failure only the temp file is removed; the original and its .len file
                        // stay as they were.
                        CommonUtils.deleteRecursively(tempFile.getAbsolutePath());
                    }
                }
            }
        }
    }
    /**
     * Add file to the Zip Output File Stream
     */
    public static void addToZip(String srcfile, ZipOutputStream zos) {
        // Writes srcfile as one entry named by its base name only, then closes zos, so each stream
        // holds a single entry. The source file is deleted after the write. Any exception is
        // swallowed silently.
        try{
            System.out.println("Writing '" + srcfile + "' to zip file");
            File file = new File(srcfile);
            FileInputStream fis = new FileInputStream(file);
            zos.putNextEntry(new ZipEntry(file.getName()));

            byte[] buffer = new byte[1024];
            int len;
            while((len = fis.read(buffer)) >= 0) {
                zos.write(buffer, 0, len);
            }
            zos.closeEntry();
            zos.close();

            fis.close();
            if(file.isFile())
                file.delete();
        } catch (Exception e) {
        }

    }


    /**
     * Writes the current entry's bytes to outputFile, creating or truncating it; read returns -1
     * at the end of the entry, not of the archive. An IOException goes up to unzipStream, which
     * logs it and returns false.
     */
    private static void extractEntry(ZipInputStream zis, String outputFile) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
        byte[] buffer = new byte[4096];
        int len;
        while ((len = zis.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
    }
    /**
     * Copies is into outPutFile, creating or truncating it, and closes both streams when the copy
     * completes. Any failure is logged and gives false.
     */
    public static boolean copyStreamToFile(InputStream is, String outPutFile) {
        try {
            OutputStream output = new FileOutputStream(outPutFile);

            byte[] buffer = new byte[1024];

            int readedBytes = 0;

            while ((readedBytes = is.read(buffer)) > 0) {
                output.write(buffer, 0, readedBytes);
            }

            output.flush();

            output.close();
            is.close();

            return true;

        }catch (Exception e){
            LogHolder.getLogger().getLogger().error("Copy DataBase" + e.getMessage());
        }

        return false;
    }
    /**
     * Write String content to OutputStream os
     */
    public static boolean writeStringTo(OutputStream os, String content, boolean debug) {
        // content is encoded with the platform default charset and copied through a 1 KB buffer,
        // and os is closed after the copy.
        InputStream is = null;
        boolean res = false;

        try {
            is =  new ByteArrayInputStream(content.getBytes());
            byte[] buffer = new byte[1024];

            int readedBytes = 0;
            while ((readedBytes = is.read(buffer)) > 0) {
                os.write(buffer, 0, readedBytes);
            }
            is.close();
            os.close();
            LogHolder.getLogger().getLogger().info("File is copied successful!");

            res = true;

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error(tag + " Write file failure " + e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                    is.close();
                }
            } catch (Exception e) {
                // A failure while closing turns an earlier success into false.
                res = false;
            }
        }
        return res;
    }
    /**
     * This will create parent dirs and make dir of path
     * @return boolean if parent dir and dirs created or exists already
     */
    public static boolean ensureParentDirs(String path){
        path = CommonUtils.normalizePath(path);
        File file = new File(path);
        //if it is file - will make all dirs in filepath
        if (path.lastIndexOf("/")>0) {
            // The extracted part keeps its leading "/", e.g. "/a.txt".
            String filePath = path.substring(path.lastIndexOf("/"), path.length());
            if (filePath.length() > 0 && filePath.contains("."))
                path = path.substring(0, path.lastIndexOf("/"));
            try {
                File dirs = new File(path);
                if (!dirs.exists()) {
                    boolean ok = dirs.mkdirs();
                    if (!ok) {
                        // mkdirs also returns false when the directory appears meanwhile, so
                        // existence is rechecked before reporting failure.
                        return new File(path).exists();
                    }
                }

            } catch (Exception e) {
                return false;
            }

            return true;
        }else return false;
    }

    /**
     * Convert Input Stream to string
     */
    public static String readToString(InputStream is) {
        // Reads the whole stream as text in the platform default charset. A null stream or a read
        // error is logged and gives "", so empty content and failure look alike; a non-null stream
        // is closed in every case.
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            char[] buffer = new char[1024];
            int length = 0;
            while ((length = reader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, length);
            }
            if(is!=null)
                is.close();
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error("file to string to data convestion failed" + e.getMessage());
            return "";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                LogHolder.getLogger().getLogger().error("file to string to data convestion failed" + e.getMessage());
            }
        }

        return sb.toString();
    }

    /**
     * Opens the archive and delegates. A missing or unreadable file is logged and gives false; the
     * file stream is closed through zis when extraction completes.
     */
    public static boolean unzip(final String zipfilePath, final String descPath) {
        try {
            return unzipStream(new FileInputStream(zipfilePath), descPath);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error(tag + "Unzip failed" + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Creates descPath if needed and extracts entries in archive order. A failing entry stops the
     * loop, keeps the files already written, and gives false.
     */
    public static boolean unzipStream(InputStream inputSteam, final String descPath) {
        ZipInputStream zis;
        File descDir = new File(descPath);
        if (!descDir.exists()) {
            descDir.mkdirs();
        }

        zis = new ZipInputStream(inputSteam);
        try {
            ZipEntry zipEntry;
            String name;
            // Each entry's target is resolved to a canonical path and must be the base itself or
            // lie under base plus a separator; otherwise extraction stops. With base /out, entry
            // ../x resolves to /x and is rejected, and the separator keeps /out2/y from passing as
            // inside /out.
            String basePath = descDir.getCanonicalPath();
            while ((zipEntry = zis.getNextEntry()) != null) {
                name = descDir + "/" + zipEntry.getName();
                String targetPath = new File(name).getCanonicalPath();
                if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                }
                // Directory entries go through ensureParentDirs, so one whose last segment
                // contains a dot gets only its parent created.
                if (zipEntry.isDirectory()) {
                    FileUtils.ensureParentDirs(name);
                } else {
                    // Only the entry's parent directories are created, so a name without a dot
                    // stays a file.
                    new File(name).getParentFile().mkdirs();

                    extractEntry(zis, name);
                }
                // closeEntry skips any unread entry bytes, so getNextEntry starts at the next
                // header.
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error(tag + "Unzip failed" + e.getMessage());
            return false;
        }
    }

    /**
     * Create new file with full path if it is not exists already
     */
    public static boolean createFileIfAbsent(String fln) {
        // Returns true if anything exists at the path, a directory included. createNewFile does
        // not make parent directories; a missing parent raises IOException, which is logged and
        // gives false.
        File f = new File(fln);
        if (f.exists()) {
            return true;
        } else {
            try {
                return f.createNewFile();
            } catch (Exception e) {
                LogHolder.getLogger().getLogger().error(tag + " Create file failure " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * This will read a file and return its content
     */
    public static String readFile(String direct) {
        // A missing file gives "" with no log entry, and so does a read error, after logging. Text
        // is decoded with the platform default charset.
        File file = new File(direct);
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        FileInputStream fis = null;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(fis));
                char[] buffer = new char[1024];
                int length = 0;
                while ((length = reader.read(buffer, 0, buffer.length)) > 0) {
                    sb.append(buffer, 0, length);
                }

                fis.close();
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error("file to string to data convestion failed" + e.getMessage());
            return "";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                LogHolder.getLogger().getLogger().error("file to string to data convestion failed" + e.getMessage());
            }
        }

        return sb.toString();
    }
    /**
     * This will write String to file
     */
    public static boolean writeStringToFile(String filePathFile, String data, boolean append) {
        // append true adds to the end and false truncates; parent directories are not created.
        // data is encoded with the platform default charset, and a failure on open, write or close
        // gives false.
        FileOutputStream out = null;
        boolean res = false;
        try {
            out = new FileOutputStream(filePathFile, append);
            out.write(data.getBytes());
            res = true;
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().error(tag + " Write file failure " + ex.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                res = false;
            }
        }
        return res;
    }
    /**
     * Matches names that end in extension after lowercasing only the name, so extension must be
     * lower case: ".PDF" never matches. listFiles order is unspecified, so "first" is any match.
     * Null means no directory, no match, or a swallowed exception.
     */
    public static File findFirstFile(String directoryPath, final String extension) {
        try {
            File directory = new File(directoryPath);

            if (!directory.isDirectory()) {
                System.out.println("Directory does not exists : " + directoryPath);
                return null;
            }

            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File directory, String name) {
                    return name.toLowerCase().endsWith(extension);
                }

            };

            File[] files = directory.listFiles(filter);

            if (files.length > 0) {
                File found = files[0];
                System.out.println(found.getName());
                return found;
            }

        } catch (Exception e) { }
        return null;
    }


    /**
     * Collects every entry below path, directories included alongside files. All of a directory's
     * direct children come before their descendants.
     */
    public static List<File> listFilesRecursive(String path) {
        File root = new File(path);
        List<File> result = new ArrayList<>();

        File[] children = root.listFiles();

        result.addAll(Arrays.asList(children));

        for (File child : children) {
            if (!child.isFile() && child.isDirectory()) {
                result.addAll(listFilesRecursive(child.getAbsolutePath()));
            }
        }

        return result;
    }

    /**
     * Unzips fPath into its own directory and rewrites the encrypted files there. It then copies
     * that directory to its encoded location, when that differs, and deletes it, fPath included,
     * once the copy succeeded.
     */
    public static void reencodeFile(String fPath) {
        File encodedFile = new File(fPath);
        if(!encodedFile.exists()) return;
        // outDir is fPath's parent, found by File.separator or else by "/", e.g. /docs/pack.zip
        // gives /docs; the archive is unpacked beside itself.
        String outDir = fPath.lastIndexOf(File.separator) > 0 ? fPath.substring(0,fPath.lastIndexOf(File.separator)) : fPath.substring(0,fPath.lastIndexOf("/"));
        if(FileUtils.unzip(fPath,outDir))
        {
            recompressFile(outDir);
            // After the unzip succeeds, fPath.len receives the archive's byte length, appended to
            // any existing content.
            File lenFile = new File(fPath + ".len");
            createFileIfAbsent(lenFile.getAbsolutePath());
            if(lenFile.exists()) {
                writeStringToFile(lenFile.getAbsolutePath(), "" + encodedFile.length(), true);
            }
        }
        // Runs whether or not the unzip succeeded. encloc is the encoded form of the archive's
        // parent directory.
        String encloc = encodePath( new File(fPath).getParent());
        // Unpacked where its encoded place is (PATH_ENCODE off): nothing to move.
        if (new File(encloc).equals(new File(outDir))) return;
        // The target is emptied first. ensureParentDirs then recreates it as a directory unless
        // its last segment contains a dot, so the copy fills a fresh tree.
        CommonUtils.deleteRecursively(encloc);
        ensureParentDirs(encloc);
        // A failed copy returns here, leaving outDir, the archive and any partial encloc in place.
        if (!FileUtils.copy(new File(outDir),  new File(encloc))) return;

        // parseBoolean is true only for "true" in any letter case; a missing key reads as false.
        if(Boolean.parseBoolean(AppConfig.getInstance().get("PATH_ENCODE")))
            FileUtils.sanitizeTree(new File(encloc));

        CommonUtils.deleteRecursively(outDir);

    }

    /**
     * Acts only on paths isEncodedPath accepts. It copies the tree to its encoded path, renames
     * every entry there, then deletes the original once the copy succeeded. Errors are swallowed.
     */
    public static void reencodeDirectory(String fPath) {
        try {
            if (CommonUtils.isEncodedPath(fPath))
            {
                File file = new File(fPath);
                String encFile = encodePath(fPath);
                // As in reencodeFile, the target is emptied and then recreated by ensureParentDirs
                // before the copy.
                CommonUtils.deleteRecursively(encFile);
                ensureParentDirs(encFile);
                if (!FileUtils.copy(file, new File(encFile))) return;
                // sanitizeTree renames the entries below encFile but not encFile itself, whose
                // name encodePath already produced.
                FileUtils.sanitizeTree(new File(encFile));
                CommonUtils.deleteRecursively(fPath);


            }
        } catch (Exception e) {
        }
    }

    /**
     * Strips both configured roots from the path, wherever they occur, to get a relative part. It
     * returns an existing file under documentroot, else one under sdcarddocumentroot, else the
     * documentroot candidate even though it is missing. Example with roots /int/docs and /sd/docs:
     * /sd/docs/a.txt gives /a.txt, tried as /int/docs/a.txt and then /sd/docs/a.txt.
     */
    public static File resolveDocumentFile(String file) {
        file = CommonUtils.normalizePath(file);
        String filePath = file.replace(settings.get("sdcarddocumentroot"), "").replace(settings.get("documentroot"), "");
        File newFile = new File(settings.get("documentroot") + filePath);
        File baseFile = new File(settings.get("documentroot") + filePath);
        if (newFile.exists()) {
            return newFile;
        }else{
            String newpath = settings.get("documentroot") + filePath;
            filePath = newpath.replace(settings.get("sdcarddocumentroot"), "").replace(settings.get("documentroot"), "");
            newFile = new File(settings.get("sdcarddocumentroot") + filePath);
            if(newFile.exists())
                return newFile;
        }
        return baseFile;
    }

    /**
     * Inverse of encodePath: each segment after the root goes through CryptoStrings.decode, and
     * the matching root is put back.
     */
    public static String decodePath(String fileName) {
        // Empty or one-character paths such as "/" come back as given.
        if(fileName.length() <= 1) return fileName;
        fileName = CommonUtils.normalizePath(fileName);
        String modfFileName = "";
        try {
            if (fileName.startsWith(settings.get("documentroot"))) {
                String prefix = settings.get("documentroot");
                // replaceFirst reads the prefix as a regular expression.
                modfFileName = fileName.replaceFirst(prefix, "");
            } else if (fileName.startsWith(settings.get("sdcarddocumentroot"))) {
                String prefix = settings.get("sdcarddocumentroot");
                modfFileName = fileName.replaceFirst(prefix, "");
            } else {
                modfFileName = fileName;
            }
            // split keeps a leading empty segment, which yields a leading "/", and drops trailing
            // ones. Each segment gets a "/" that the last one then loses, e.g. /ab/cd splits to
            // "", ab, cd and gives "/" + decode(ab) + "/" + decode(cd).
            String eficName[] = modfFileName.split("/");
            modfFileName = "";
            for (int count = 0; count < eficName.length; count++) {
                if (eficName[count].length() > 0)
                    modfFileName = modfFileName + CryptoStrings.decode(eficName[count]) + "/";
                else
                    modfFileName = modfFileName + "/";

            }
            modfFileName = modfFileName.substring(0, modfFileName.lastIndexOf("/")); //To remove last char if it is / only
        }catch(Exception e){
            // A decode error is logged, and the partly built path is still returned with its root.
            LogHolder.getLogger().getLogger().error(e.getMessage());
        }

        if (fileName.startsWith(settings.get("documentroot"))) {
            return settings.get("documentroot") + modfFileName;
        } else if (fileName.startsWith(settings.get("sdcarddocumentroot"))) {
            return settings.get("sdcarddocumentroot") + modfFileName;
        }
        return modfFileName;
    }

    public static String encodePath(String forcePath) {
        if(forcePath.length() <= 1) return forcePath;
        String ext = "";
        String modfFilePath = "";
        forcePath = CommonUtils.normalizePath(forcePath);
        // Paths that CommonUtils.isEncodedPath rejects come back normalized but not encoded.
        if(!CommonUtils.isEncodedPath(forcePath)) return forcePath;
        try {
            File f = new File(forcePath);

            // ext keeps the last segment, with its leading "/", for an existing file whose path
            // holds a dot. It is read only by the check further down.
            if (forcePath.lastIndexOf("/") > 0 && forcePath.contains(".") && f.isFile())
                ext = forcePath.substring(forcePath.lastIndexOf("/"));

            String relPath = forcePath;
            if (forcePath.startsWith(settings.get("documentroot"))) {
                String prefix = settings.get("documentroot");
                // Unlike decodePath, replace removes every occurrence of the root, not only the
                // leading one.
                relPath = forcePath.replace(prefix, "");
            } else if (forcePath.startsWith(settings.get("sdcarddocumentroot"))) {
                String prefix = settings.get("sdcarddocumentroot");
                relPath = forcePath.replace(prefix, "");
            }
            String eficName[] = relPath.split("/");
            modfFilePath = "";
            for (int count = 0; count < eficName.length; count++) {
                if (eficName[count].length() > 0)
                    modfFilePath = modfFilePath + CryptoStrings.encode(eficName[count]) + "/";
                else
                    modfFilePath = modfFilePath + "/";

            }
            modfFilePath = modfFilePath.substring(0, modfFilePath.lastIndexOf("/"));
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().error(e.getMessage());
        }

        // the iqp flag of the file part is checked but not acted on
        if (ext != null && (ext.contains("&iqp=true") || ext.contains("?iqp=true"))) {
        }

        if (forcePath.startsWith(settings.get("documentroot"))) {
            return settings.get("documentroot") + modfFilePath;
        } else if (forcePath.startsWith(settings.get("sdcarddocumentroot"))) {
            return settings.get("sdcarddocumentroot") + modfFilePath;
        }

        // With no matching root, only the encoded segments are returned.
        return modfFilePath;
    }
}
