/*
 * Compresses one file into a sibling archive named by appending .zip, holding a single entry with
 * the file's bare name; for example, /logs/a.log becomes /logs/a.log.zip containing a.log. If any
 * step throws, the partial archive is deleted. The source is removed only after success, and only
 * when deleteFile is true.
 */
package com.alrivik.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZip {

    public static String zip(String fileToZip, boolean deleteFile) throws IOException {
        String zipName = fileToZip + ".zip";
        FileOutputStream fos = new FileOutputStream(zipName);
        ZipOutputStream zipOut = new ZipOutputStream(fos);
        File fileToAdd = new File(fileToZip);
        FileInputStream fis = null;
        boolean done = false;
        try {
            fis = new FileInputStream(fileToAdd);
            ZipEntry zipEntry = new ZipEntry(fileToAdd.getName());
            zipOut.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }
            // Closing the zip stream writes out the archive's central directory. done is set only
            // after that, so a failure during the close still deletes the archive.
            zipOut.close();
            done = true;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } finally {
                fos.close();
                if (!done) {
                    new File(zipName).delete();
                }
            }
        }

        if (deleteFile) {
            boolean delete = fileToAdd.delete();
            if (!delete) {
                Log.d("FileZip", "zip: Could not delete file: " + fileToAdd.getAbsolutePath());
            }
        }
        return zipName;
    }
}
