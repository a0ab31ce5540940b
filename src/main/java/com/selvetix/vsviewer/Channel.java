package com.selvetix.vsviewer;

// A channel of an NVR.
public class Channel {
	/**
	 * Never assigned in this class, so it stays 0 unless set from outside.
	 */
	private int id;

	public int getId() {
		return id;
	}
}
