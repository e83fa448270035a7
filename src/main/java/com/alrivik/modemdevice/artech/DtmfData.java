/*
 * Holds public, static, reassignable char arrays named after DTMF keys, with no methods.
 */
package com.alrivik.modemdevice.artech;

// Static character arrays holding DTMF tone data.
public class DtmfData {
    public static char[] DTMF_1 = new char[]{};
    /**
     * This field and those below start null; only DTMF_1 starts as an empty array.
     */
    public static  char[] DTMF_M;
    public static  char[] DTMF_J;
    public static  char[] DTMF_6;
    public static  char[] DTMF_8;
    public static  char[] DTMF_7;
    public static  char[] DTMF_A;
    public static  char[] DTMF_B;
    public static  char[] DTMF_C;
    public static  char[] DTMF_D;
}
