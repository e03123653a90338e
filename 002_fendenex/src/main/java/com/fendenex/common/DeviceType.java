package com.fendenex.common;

/**
 * The kind of a device, stored by constant name. RACK marks racks where they are listed with
 * devices; a BCM (branch circuit monitor) device is laid out as a circuit enclosure.
 */
public enum DeviceType {
	/**
	 * Stored by constant name, so renaming a constant breaks stored values.
	 */
	RACK,
	BCM
}
