// Stand-in for the upstream Logan library's facade (not served): only its debug switch, which
// makes the fork's control center print what it does.
package com.dianping.logan;

public class Logan {
    public static boolean sDebug = false;
}
