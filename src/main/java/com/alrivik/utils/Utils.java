/*
 * Static helpers for building TEXT command bytes, merging byte arrays, parsing hex strings,
 * building JSON failure results, formatting UTC timestamps and putting JSON values without checked
 * exceptions.
 */
package com.alrivik.utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * s and hAlign are placed between quotes as they are; for example, (10, 20, "Hi", 0, 1, 12,
     * "left") gives TEXT 10,20,"Hi",0,1,12,"left" followed by a newline.
     */
    public static byte[] text(int x, int y, String s, int rotation, int font, int fontSize, String hAlign) {
        // Builds a TEXT command line as UTF-8 bytes.
        String command = "TEXT " + x + "," + y + "," + "\"" + s + "\"," + rotation + "," + font + ","
            + fontSize + ",\"" + hAlign + "\"\n";
        return strTobytes(command);
    }

    /**
     * Every Java platform must support UTF-8, so the catch does not run in practice and the result
     * is not null.
     */
    public static byte[] strTobytes(String str) {
        byte[] b = null;
        try {
            b = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Either argument being null throws NullPointerException.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Reads pairs of hex digits; "0aFF" gives [10, 255], an odd trailing character is dropped
     * ("abc" gives [171]), and non-hex text throws NumberFormatException.
     */
    public static int[] hexStringToIntArray(String hex) {
        int length = hex.length() / 2;
        int[] output = new int[length];
        for (int i = 0; i < length; i++) {
            output[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return output;
    }

    /**
     * Builds {"status":"FAILURE","result":{"errorText":message}}; when the message is null,
     * org.json leaves errorText out.
     */
    public static JSONObject createExceptionResult(Throwable throwable) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "FAILURE");
            JSONObject resultObj = new JSONObject();
            resultObj.put("errorText", throwable.getMessage());
            result.put("result", resultObj);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * A new formatter is made on each call, so concurrent callers share no state; 0 gives
     * 1970-01-01T00:00:00.000Z.
     */
    public static String toISOString(long time) {
        Date d = new Date(time);
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        s.setTimeZone(TimeZone.getTimeZone("UTC"));
        return s.format(d);
    }

    /**
     * The JSONException, for example from a NaN double, is printed, and the object is left without
     * that key.
     */
    public static void safePut(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
