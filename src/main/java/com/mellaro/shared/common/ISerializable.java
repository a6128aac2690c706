/*
 * Contract for objects that write themselves to a DataOutputStream, throwing IOException when a
 * write fails.
 */
package com.mellaro.shared.common;

import java.io.DataOutputStream;
import java.io.IOException;

public interface ISerializable {
	void writeToStream(DataOutputStream stream) throws IOException;
}
