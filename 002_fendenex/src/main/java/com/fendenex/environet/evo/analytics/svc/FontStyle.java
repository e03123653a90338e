package com.fendenex.environet.evo.analytics.svc;

/**
 * The style of a user text's font.
 */
public enum FontStyle {
	/**
	 * Serialized by constant name; renaming one changes the wire value.
	 */
	NORMAL,
	ITALIC
}
