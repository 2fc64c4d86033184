/*
 * Checked exception with no members beyond the serial version.
 */
package com.torvemex.afplib;

public class TestFailedException extends Exception {
  private static final long serialVersionUID = 1232227760360573416L;
}
