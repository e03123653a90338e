package com.fendenex.environet.evo.analytics.svc;

/**
 * The font family of a user text. Constant names are the family names with spaces
 * written as underscores, e.g. Times_New_Roman.
 */
public enum FontFamily {
	/**
	 * Constant names are the serialized values, so renaming one changes what clients send.
	 */
	Arial,
	Times_New_Roman
}
