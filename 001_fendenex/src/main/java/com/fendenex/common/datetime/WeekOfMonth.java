package com.fendenex.common.datetime;

/**
 * Week of the month of a relative monthly or yearly schedule. The constant name is what a
 * schedule DTO carries as text; LAST is the last week, whether it is the fourth or the fifth.
 */
public enum WeekOfMonth {
	/**
	 * Declaration order sets the ordinals: FIRST is 0, FIFTH is 4 and LAST is 5.
	 */
	FIRST,
	SECOND,
	THIRD,
	FOURTH,
	FIFTH,
	LAST
}
