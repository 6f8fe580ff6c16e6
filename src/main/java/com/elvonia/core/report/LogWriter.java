/*
 * Writes text lines to one file, flushing after each line so finished lines reach the file even if
 * it is never closed. The FileWriter is static, so every instance shares it, and each LogWriter
 * that opens its file redirects earlier instances to that file.
 */
package com.elvonia.core.report;

import com.elvonia.app.FileUtils;

import java.io.FileWriter;

public class LogWriter {
    private static FileWriter writer;

    public LogWriter(String filePath) {
        try {
            // Truncates any existing file at this path; its folder may have been deleted.
            FileUtils.ensureParentDirs(filePath);
            // If opening fails, the error is ignored and later writes only print the exception
            // message.
            writer = new FileWriter(filePath);
        } catch (Exception e) {
        }
    }

    public void close() {
        try {
            writer.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void writeLine(String line) {
        try {
            writer.append(line);
            writer.append('\n');
            writer.flush();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void appendLine(String line) {
        try {
            writer.append(line);
            writer.append('\n');
            writer.flush();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
