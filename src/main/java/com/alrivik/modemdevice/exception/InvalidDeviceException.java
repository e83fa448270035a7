/*
 * Unchecked exception thrown when no claimed interface yields both an IN and an OUT endpoint.
 */
package com.alrivik.modemdevice.exception;

public class InvalidDeviceException extends RuntimeException{
}
