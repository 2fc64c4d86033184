package io.selvedex.sdk.core.data;

/**
 * Value type of a DataKey, named by the key's prefix.
 */
public enum DataType {
    BOOLEAN, DOUBLE, INT, LONG, STRING
}
