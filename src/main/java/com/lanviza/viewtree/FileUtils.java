/*
 * Whole-file write and read helpers.
 */
package com.lanviza.viewtree;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static void writeFile(File file, byte[] data) {
        try {
            // Replaces any existing content; an I/O error is ignored and nothing is reported.
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (IOException e) {
        }
    }

    public static String readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Bytes are gathered first and decoded once, so a UTF-8 character split across two
            // reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
