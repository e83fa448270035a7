// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

import com.pax.dal.exceptions.CommException;

/** A communication channel. */
public interface IComm {
    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    byte[] recv(int max) throws CommException;

    int available() throws CommException;

    void setSendTimeout(int timeoutMs);

    void setRecvTimeout(int timeoutMs);
}
