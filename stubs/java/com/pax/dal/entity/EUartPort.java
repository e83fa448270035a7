// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal.entity;

/** UART ports. */
public enum EUartPort { COM1, COM2, USBDEV, PINPAD }
