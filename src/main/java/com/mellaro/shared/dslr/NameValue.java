/*
 * Holds a numeric value paired with a text string, both public and mutable.
 */
package com.mellaro.shared.dslr;

@SuppressWarnings("ALL")
public class NameValue {
    public long value;
    public String text;

    public NameValue(long value, String text) {
        this.value = value;
        this.text = text;
    }
}
