package com.fendenex.common;

/**
 * Kind of an alarm as shown to the user: INFO for traps, WARNING or ALARM for alarm extensions,
 * DOWN for any other source. The constant name is what alarm summaries carry as text.
 */
public enum AlarmType {
	/**
	 * Renaming a constant changes the stored text that alarm summaries carry.
	 */
	INFO,
	WARNING,
	ALARM,
	DOWN
}
