/*
 * Declares two logging levels, warning and error, each taking a message.
 */
package io.selvedex.sdk.component;

public interface Logger {
    void warn(String message);

    void error(String message);
}
