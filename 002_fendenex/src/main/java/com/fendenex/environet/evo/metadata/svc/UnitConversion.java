package com.fendenex.environet.evo.metadata.svc;

/**
 * Which unit system values are shown in: as stored (NONE), metric or English units. The station
 * takes the lower-cased constant name as its own unit conversion tag.
 */
public enum UnitConversion {
	/**
	 * Renaming a constant changes the tag the station gets, since the station uses the lower-cased
	 * name.
	 */
	NONE,
	METRIC,
	ENGLISH
}
