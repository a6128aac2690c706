/*
 * Callbacks signalling when device detection starts and ends and when device state changes.
 */
package com.mellaro.shared.configuration;

public interface IDeviceDetectedListener {
	public void deviceStateChanged();
	public void startDetectingDevice();
	public void endDetectingDevice();
}
