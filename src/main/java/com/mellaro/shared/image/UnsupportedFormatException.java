/*
 * Checked exception type that carries no message or cause.
 */
package com.mellaro.shared.image;

public class UnsupportedFormatException extends Exception {
    public UnsupportedFormatException() {
        super();
    }
}
