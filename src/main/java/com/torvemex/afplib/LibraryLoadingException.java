/*
 * Checked exception for native library load failures, built with a default message, a custom
 * message, or a message plus link error.
 */
package com.torvemex.afplib;

/**
 * Native library loading exception.
 */
public class LibraryLoadingException extends Exception {
    private static final long serialVersionUID = 1L;

    public LibraryLoadingException() {
        super("LibraryLoadingException");
    }

    public LibraryLoadingException(String message) {
        super(message);
    }

    public LibraryLoadingException(String message, UnsatisfiedLinkError cause) {
        super(message, cause);
    }
}
