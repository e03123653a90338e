package com.fendenex.environet.evo.facilities.svc;

/**
 * The kind of item whose collection holds a point, as named in a point path.
 */
public enum PointParentType {
	/**
	 * A constant's name is its spelling in a point path, so renaming one changes which paths
	 * match.
	 */
	DEVICE,
	CIRCUIT,
	RACK,
	TENANT,
	GROUP
}
