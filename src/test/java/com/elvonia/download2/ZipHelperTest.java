/*
 * Checks ZipHelper.zipFile. A folder is zipped with entries named "/" + folder name + "/" +
 * relative path, a single file is stored under its bare name, and the method returns false when
 * the source does not exist. Also checks that getFileName("/") returns an empty string.
 */
package com.elvonia.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Names are sorted so the comparison does not depend on the order in which the zip was
     * written.
     */
    private List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void zipsAFolderUnderItsOwnNameAndASingleFileByName() throws Exception {
        File dir = tmp.newFolder("report");
        Files.write(new File(dir, "a.db").toPath(), "data".getBytes());
        new File(dir, "logs").mkdir();
        Files.write(new File(dir, "logs/l.txt").toPath(), "x".getBytes());
        File zip = new File(tmp.getRoot(), "out.zip");

        assertTrue(new ZipHelper().zipFile(dir.getPath(), zip.getPath()));
        // Only file entries are listed, each with a leading slash and the folder's own name, as in
        // /report/logs/l.txt.
        assertEquals(List.of("/report/a.db", "/report/logs/l.txt"), entries(zip));

        // The same output path is written again; the new zip holds only a.db.
        assertTrue(new ZipHelper().zipFile(new File(dir, "a.db").getPath(), zip.getPath()));
        assertEquals(List.of("a.db"), entries(zip));
    }

    @Test
    public void failsWhenTheSourceIsMissing() {
        assertEquals(false, new ZipHelper().zipFile(tmp.getRoot() + "/none", tmp.getRoot() + "/o.zip"));
        // For a path that is only "/", the file name is empty.
        assertEquals("", new ZipHelper().getFileName("/"));
    }
}
