/*
 * Stores hour, minute and second as bytes, and counts as empty only when all three are zero.
 */
package com.mellaro.shared.dslr.core;

public class ShotTime {

    public byte hour;
    public byte minute;
    public byte second;

    public boolean isEmpty() {
        return hour == 0 && minute == 0 && second == 0;
    }
}
