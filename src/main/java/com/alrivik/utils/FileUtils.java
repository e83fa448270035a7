/*
 * Static helpers for plain files and Storage Access Framework documents: byte copies, MD5 hashing,
 * mount-point listing, recursive directory copies in both directions, and the document-tree
 * permission flow. The SAF methods, getMimeType, loadSavedUriDirectory and askForPermission all
 * reach the content resolver through the activity stored by setActivity, so it must be set first.
 * copyFileToSAF, copyFileFromSAF and md5SAF return quietly while it is null. copyDirToSAF walks
 * the local tree, creating missing directories and files and rewriting an existing file only when
 * its MD5 differs, while copyDirFromSAF copies every file back unconditionally.
 */
package com.alrivik.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;

public class FileUtils {
    /**
     * Request code passed to startActivityForResult in askForPermission; it identifies the
     * tree-picker result when it comes back to the activity.
     */
    public static final int SAF_CODE = 3;
    private static final String TAG = "FileUtils";
    /**
     * Shared static reference behind every content-resolver call here; it holds the last activity
     * given to setActivity.
     */
    private static Activity activity;

    public static void setActivity(Activity activity) {
        FileUtils.activity = activity;
    }

    //copy file
    public static void copy(File src, File dst) throws IOException {
        // Both streams are closed by try-with-resources even if a read or write throws, and dst is
        // truncated and written from the start.
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Returns the existing mount directories as one newline-terminated string, or an empty string
     * when none match or the mount command fails.
     */
    public static String getAllStoragePath() {
        String result = "";
        Process p = null;
        BufferedReader br = null;
        try {
            p = Runtime.getRuntime().exec("mount");
            InputStream is = p.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // Lines mentioning secure or asec are skipped before the fat/storage match is
                // tried, so a line containing both kinds of word is dropped.
                if (line.contains("secure") || line.contains("asec")) {
                    continue;
                }
                if (line.contains("fat") || line.contains("storage")) {
                    // The second space-separated field is taken as the mount point; for example, a
                    // line "dev /storage/x vfat rw" gives "/storage/x", which is kept only if it
                    // exists as a directory.
                    String[] strs = line.split(" ");
                    if (strs.length > 1) {
                        String item = "".concat(strs[1]);
                        File f = new File(item);
                        if (f.exists() && f.isDirectory()) {
                            result += item + "\n";
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
            // The child process is destroyed in finally, so it does not linger after reading ends
            // or after an exception.
            if (p != null) {
                p.destroy();
            }
        }
        return result;
    }

    public static void chmod(String file) {
        try {
            // Recursively grants all permissions through a shell command; the returned process is
            // not waited for, so the change may still be in progress when this method returns.
            Runtime.getRuntime().exec("chmod -R 777 " + file);
        } catch (Exception ex) {
            Log.w(TAG, "chmod failed");
            ex.printStackTrace();
        }
    }

    /**
     * Reads the stream to its end and closes it once reading finishes or fails. Returns null only
     * if MD5 is unavailable, and turns a read failure into an unchecked exception.
     */
    public static String md5fromInputStream(InputStream fis) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, "Exception while getting digest", ex);
            return null;
        }
        final byte[] byteArray = new byte[8192];
        int bytesCount;
        try {
            while ((bytesCount = fis.read(byteArray)) > 0) {
                digest.update(byteArray, 0, bytesCount);
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
        // Signum 1 makes the 16 digest bytes a non-negative number. Its hex form drops leading
        // zeros, so %32s left-pads it with spaces that are then replaced by zeros; for example, 31
        // hex digits gain one leading '0'.
        final BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
    }

    /**
     * Returns null when the file cannot be opened; otherwise it leaves hashing and closing the
     * stream to md5fromInputStream.
     */
    public static String md5File(File file) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "Exception while getting FileInputStream", ex);
            return null;
        }

        return md5fromInputStream(fis);
    }

    public static String md5SAF(DocumentFile fileDoc) {
        if (activity == null) return null;

        InputStream fis;
        try {
            fis = activity.getContentResolver().openInputStream(fileDoc.getUri());
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "Exception while getting FileInputStream", ex);
            return null;
        }

        return md5fromInputStream(fis);
    }

    public static void copyFileToSAF(File fileIn, DocumentFile fileOut) {
        if (activity == null) return;

        // Mode "wt" truncates the target document before writing, so no bytes from a longer old
        // version remain.
        try (OutputStream out = activity.getContentResolver().openOutputStream(fileOut.getUri(), "wt");
             FileInputStream in = new FileInputStream(fileIn)) {
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            out.flush();
        } catch (Exception e) {
            // Any open, read or write failure is rethrown unchecked, which also ends a surrounding
            // copyDirToSAF walk.
            throw new RuntimeException(e);
        }
    }

    public static void copyFileFromSAF(DocumentFile fileIn, File fileOut) {
        if (activity == null) return;

        // The local file is always overwritten from the document's contents.
        try (InputStream in = activity.getContentResolver().openInputStream(fileIn.getUri());
             FileOutputStream out = new FileOutputStream(fileOut)) {
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            out.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getMimeType(File file) {
        Uri uri = Uri.fromFile(file);
        String type = activity.getContentResolver().getType(uri);
        if (type == null) {
            return "application/leveldown";
        }
        return type;
    }

    public static void copyDirToSAF(File src, DocumentFile dst) {
        // Mirrors src under dst: a directory is matched by name or created, then each of its
        // children is copied recursively.
        if (src.isDirectory()) {
            String name = src.getName();
            DocumentFile outDir = dst.findFile(name);
            if (outDir == null) {
                outDir = dst.createDirectory(name);
            }

            File[] srcChildren = src.listFiles();
            for (File item : srcChildren) {
                copyDirToSAF(item, outDir);
            }
        } else {
            String name = src.getName();
            DocumentFile outFile = dst.findFile(name);
            if (outFile == null) {
                outFile = dst.createFile(getMimeType(src), name);
                copyFileToSAF(src, outFile);
            } else {
                // An existing document is rewritten only when its MD5 differs from the local
                // file's. If exactly one of the two hashes is null, they count as different and
                // the file is copied.
                if (!Objects.equals(md5File(src), md5SAF(outFile))) {
                    copyFileToSAF(src, outFile);
                }
            }
        }
    }

    public static void copyDirFromSAF(DocumentFile src, File dst) {
        if (src.isDirectory()) {
            String name = src.getName();
            File outDirTest = new File(dst.getAbsolutePath(), name);
            if (!outDirTest.exists()) {
                outDirTest.mkdir();
            }

            // Unlike copyDirToSAF, every file is copied each time, with no hash comparison.
            DocumentFile[] srcChildren = src.listFiles();
            for (DocumentFile item : srcChildren) {
                copyDirFromSAF(item, outDirTest);
            }
        } else {
            String name = src.getName();
            File outFileTest = new File(dst.getAbsolutePath(), name);
            copyFileFromSAF(src, outFileTest);
        }
    }

    public static Uri loadSavedUriDirectory() {
        // Only the first persisted permission is used; the method returns null when the app holds
        // none.
        List<UriPermission> permissions = activity.getContentResolver().getPersistedUriPermissions();
        if (permissions.size() > 0) {
            return permissions.get(0).getUri();
        }

        return null;
    }

    public static void askForPermission() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // The persistable grant lets the picked tree stay usable across restarts, and
        // loadSavedUriDirectory later reads it back; the prefix grant extends access to the
        // documents beneath it.
        intent.addFlags(
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        );

        activity.startActivityForResult(intent, SAF_CODE);
    }
}
