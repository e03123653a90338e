package com.fendenex.environet.evo.facilities.svc;

/**
 * BACnet object types a point can read. Each constant carries the tag of the station's BACnet
 * object type enum, so the two map onto each other by tag().
 */
public enum BacnetObjectType {
	ANALOG_INPUT("analogInput"),
	ANALOG_OUTPUT("analogOutput"),
	ANALOG_VALUE("analogValue"),
	BINARY_INPUT("binaryInput"),
	BINARY_OUTPUT("binaryOutput"),
	BINARY_VALUE("binaryValue"),
	MULTI_STATE_INPUT("multiStateInput"),
	MULTI_STATE_OUTPUT("multiStateOutput"),
	MULTI_STATE_VALUE("multiStateValue");

	/**
	 * Must equal the station's tag exactly; a changed tag breaks the mapping for that type.
	 */
	private final String tag;

	BacnetObjectType(String tag) {
		this.tag = tag;
	}

	public String tag() {
		return this.tag;
	}
}
