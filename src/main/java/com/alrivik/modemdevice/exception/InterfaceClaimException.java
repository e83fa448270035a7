/*
 * Unchecked exception thrown when a USB interface claim is refused.
 */
package com.alrivik.modemdevice.exception;

public class InterfaceClaimException extends RuntimeException{
}
