package com.fendenex.environet.snmp.discover;

/**
 * One predefined point of a MIB table: its name, full oid, data type and whether it can be
 * written.
 */
public class MibPoint
{
	private final String name;
	private final String oid;
	private final BEnvironetMibPointTypeEnum dataType;
	private final boolean writable;

	/**
	 * Values are stored as given. None is checked for null or for a well-formed oid.
	 */
	public MibPoint(String name, String oid, BEnvironetMibPointTypeEnum dataType, boolean writable)
	{
		this.name = name;
		this.oid = oid;
		this.dataType = dataType;
		this.writable = writable;
	}

	public String getName()
	{
		return name;
	}

	public String getOid()
	{
		return oid;
	}

	public BEnvironetMibPointTypeEnum getDataType()
	{
		return dataType;
	}

	public boolean getWritable()
	{
		return writable;
	}
}
