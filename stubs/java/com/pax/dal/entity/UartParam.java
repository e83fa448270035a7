// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal.entity;

/** A UART port and its line attributes ("baud,dataBits,parity,stopBits"). */
public class UartParam {
    private EUartPort port;
    private String attr;

    public void setPort(EUartPort port) {
        this.port = port;
    }

    public EUartPort getPort() {
        return port;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getAttr() {
        return attr;
    }
}
