/*
 * Declares one method through which implementers receive a boolean debug flag.
 */
package com.mellaro.shared.dslr.picker;

public interface IDebug {
    public void setDebug(boolean yes);
}
