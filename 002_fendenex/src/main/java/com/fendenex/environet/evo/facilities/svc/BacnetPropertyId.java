package com.fendenex.environet.evo.facilities.svc;

/**
 * BACnet properties a point can read. Each constant carries the tag of the station's BACnet
 * property identifier enum, so the two map onto each other by tag().
 */
public enum BacnetPropertyId {
	/**
	 * The tag must equal the station's property tag exactly.
	 */
	PRESENT_VALUE("presentValue");

	private final String tag;

	BacnetPropertyId(String tag) {
		this.tag = tag;
	}

	public String tag() {
		return this.tag;
	}
}
