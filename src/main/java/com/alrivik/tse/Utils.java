package com.alrivik.tse;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * USB and TSE path helpers: the removable volumes are mounted under /mnt/media_rw (root only) and
 * /storage.
 */
public class Utils {
    private static final String[] MOUNT_ROOTS = {"/mnt/media_rw", "/storage"};

    /**
     * Runs the command (an ls of TSE_INFO.DAT); the TSE is there when it succeeds and lists the file.
     */
    public static boolean checkTseExists(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            process.getOutputStream().close();
            byte[] out;
            try (InputStream in = process.getInputStream()) {
                out = in.readAllBytes();
            }
            return process.waitFor() == 0 && out.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first mounted volume that the pattern accepts, or "" when none does.
     */
    public static String getUsbPath(CheckPattern checkPattern) {
        for (String volume : volumes()) {
            if (checkPattern.check(volume)) {
                return volume;
            }
        }
        return "";
    }

    /**
     * The first removable volume, or "" when none is mounted.
     */
    public static String getUsbPath() {
        List<String> volumes = volumes();
        return volumes.isEmpty() ? "" : volumes.get(0);
    }

    private static List<String> volumes() {
        List<String> volumes = new ArrayList<>();
        for (String root : MOUNT_ROOTS) {
            File[] dirs = new File(root).listFiles(File::isDirectory);
            if (dirs == null) continue;
            for (File dir : dirs) {
                String name = dir.getName();
                if (!name.equals("emulated") && !name.equals("self")) {
                    volumes.add(dir.getPath());
                }
            }
        }
        return volumes;
    }
}
