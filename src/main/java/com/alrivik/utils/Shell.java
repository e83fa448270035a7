/*
 * Runs a single shell command by writing it, followed by exit, to the stdin of su when root is
 * available and sh otherwise, then waits for that shell to finish. Root detection starts su, asks
 * it to list /data and counts the lines of output. Failures are printed, never thrown.
 */
package com.alrivik.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Shell {

    public static void execute(String command) {
        try {
            // isRooted starts its own su process, so each call may launch su twice.
            Process process = Runtime.getRuntime().exec(isRooted() ? "su" : "sh");
            DataOutputStream dos = new DataOutputStream(process.getOutputStream());
            dos.writeBytes(String.format("%s\n", command));
            dos.writeBytes("exit\n");
            dos.flush();
            dos.close();
            // Output is never read and exceptions are only printed, so callers cannot tell whether
            // the command worked.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean isRooted(){
        Process process = null;
        DataOutputStream os = null;
        InputStream is = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            is = process.getInputStream();
            os.writeBytes("ls /data\n");
            os.writeBytes("exit\n");
            os.flush();
            int line = 0;
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while(br.readLine() != null)
                line++;
            close(br);
            // Any output line counts as rooted; a missing su binary throws IOException and gives
            // false.
            return line > 0;
        } catch (IOException e) {
            return false;
        } finally {
            close(os);
            close(is);
        }
    }

    private static void close(Closeable closable) {
        try {
            if (closable != null) {
                closable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void preventAppGetKilledWhenLowMemory() {
        // The path comes from this process's pid; for example, pid 1234 writes to
        // /proc/1234/oom_adj.
        String command = "echo -15 > /proc/" + android.os.Process.myPid() + "/oom_adj";
        Shell.execute(command);
    }
}
