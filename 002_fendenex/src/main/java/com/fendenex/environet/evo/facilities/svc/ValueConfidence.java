package com.fendenex.environet.evo.facilities.svc;

/**
 * How far a point's value can be trusted: estimated, calculated from other points, or a constant.
 */
public enum ValueConfidence {
	/**
	 * CONSTANT here tells how far the value can be trusted; PointValueSource.CONSTANT tells where
	 * the value comes from.
	 */
	ESTIMATED,
	CALCULATED,
	CONSTANT
}
