package com.fendenex.environet.snmp.discover;

import com.fendenex.environet.EnvironetLogging;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage for Oid, Name (and several other things) of the Mib SubPoints
 * 
 */
public class MibPoints 
{
	/**
	 * Must be assigned in loadPoints before the first addPoint call, because addPoint reads it.
	 */
	protected String prefix = "";					// Filled in when the points are loaded
	
	protected MibPoints()
	{
		// Subclasses fill the list from here, before their own field initializers run.
		loadPoints();
	}

	/**
	 * List order is the index every lookup depends on; add points only at the end.
	 */
	protected List<MibPoint>	points		= new ArrayList<MibPoint>();
	
	protected void loadPoints()
	{
		
	}
	
	/**
	 * return the list of predefined points
	 */
	public List<MibPoint> getList()
	{
		// The live list, not a copy.
		return points;
	}
	
	/**
	 * Get the index of a point by name
	 */
	public int getIndexByName(String name)
	{
		// First match wins if names repeat; -1 when none matches.
		for (int i=0; i<points.size(); i++)
			if (points.get(i).getName().equals(name))
				return i;
		return -1;
	}
	
	/**
	 * Get the index of a point by oid
	 */
	public int getIndexByOid(String oid)
	{
		for (int i=0; i<points.size(); i++)
			if (points.get(i).getOid().equals(oid))
				return i;
		return -1;
	}
	
	
	/**
	 * Get a point by name
	 */
	public MibPoint getByName(String name)
	{
		return getByIndex(getIndexByName(name));	
	}

	/**
	 * Gets a point by oid
	 */
	public MibPoint getByOid(String oid)
	{
		return getByIndex(getIndexByOid(oid));	
	}
	
	
	/**
	 * Number of items in the list
	 */
	public int getCount()
	{
		return points.size();
	}
	
	/**
	 * Returns a point by index into the list
	 */
	public MibPoint getByIndex(int index)
	{
		// An empty table logs an error on every lookup, even with a valid-looking index.
		if (points.size() == 0)
		{
			EnvironetLogging.coreError(MibPoints.class, "ERROR: no points in mib!!!");			
			return null;
		}
		if (index < 0  ||  index >= getCount())
			return null;
		return points.get(index);
	}
	
	
	protected void addPoint(String name, String oid, BEnvironetMibPointTypeEnum dataType, boolean writeable)
	{
		// Oid is prefix, a dot, then the suffix, for example "1.3.6.1.2.1" + "." + "1.5.0".
		points.add(new MibPoint(name, prefix + "." + oid, dataType, writeable));
		
	}
	
}
