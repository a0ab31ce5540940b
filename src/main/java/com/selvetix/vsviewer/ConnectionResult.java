package com.selvetix.vsviewer;

// Result of NativeCalls.connection(): the status code and the decoded frame size.
public class ConnectionResult {
	/**
	 * Plain public fields, all 0 until the caller fills them in.
	 */
	public int resultCode;
	public int decodeWidth;
	public int decodeHeight;
}
