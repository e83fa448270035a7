// Stand-in for the upstream Logan library's OnLoganProtocolStatus (not served): told of a step of
// the log writer and its status code.
package com.dianping.logan;

public interface OnLoganProtocolStatus {
    void loganProtocolStatus(String cmd, int code);
}
