package com.fendenex.environet.evo.analytics.svc;

/**
 * The colour of a user text's font.
 */
public enum FontColor {
	/**
	 * The only colour, so a set color is always BLACK.
	 */
	BLACK
}
