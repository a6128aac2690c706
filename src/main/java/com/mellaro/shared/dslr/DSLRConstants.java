/*
 * Three fixed integer heights, named for function, menu bar and shoot bar.
 */
package com.mellaro.shared.dslr;

public class DSLRConstants {
    public static final int HEIGHT_FUNCTION = 68;
    public static final int HEIGHT_MENU_BAR = 84;
    public static final int HEIGHT_SHOOT_BAR = 120;
}
