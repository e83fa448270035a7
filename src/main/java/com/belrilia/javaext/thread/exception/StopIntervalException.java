/*
 * Checked exception with no fields or message of its own; only its type carries meaning.
 */
package com.belrilia.javaext.thread.exception;

public class StopIntervalException extends Exception {
}
