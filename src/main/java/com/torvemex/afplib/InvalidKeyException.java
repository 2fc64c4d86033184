/*
 * Unchecked exception type with no fields, constructors or messages of its own.
 */
package com.torvemex.afplib;

public class InvalidKeyException extends RuntimeException {
}
