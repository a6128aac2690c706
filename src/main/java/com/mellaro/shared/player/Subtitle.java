/*
 * Empty type passed to playerSubtitleDecoded; it declares no fields.
 */
package com.mellaro.shared.player;

public class Subtitle {
}
