package com.fendenex.environet.evo.analytics.svc;

/**
 * The weight of a user text's font.
 */
public enum FontWeight {
	/**
	 * Serialized by constant name; renaming one changes the wire value.
	 */
	NORMAL,
	BOLD
}
