/*
 * Holds the OID and data type for reading one SNMP object, and doubles as a discovery cursor over
 * the combined points of two MIB tables. A position is one overall index. The points of MIB 1213
 * come first and those of MIB 21239 follow, and each table counts only while its flag is set.
 * getFirst, getLast and getNext each return a new instance that carries the same flags and the
 * point at the new index, or a default instance when no point exists there. isAfter and countTo
 * let the framework order and size the walk from these indices.
 */
package com.fendenex.environet.snmp.identify;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.discover.BEnvironetMibPointTypeEnum;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpPointDiscoveryLeaf;
import com.fendenex.environet.snmp.discover.Mib1213;
import com.fendenex.environet.snmp.discover.Mib21239;
import com.fendenex.environet.snmp.discover.MibPoint;
import com.tridium.ddf.identify.BDdfReadParams;
import com.tridium.ddf.identify.BIDdfDiscoverParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Read and discovery parameters for SNMP points. Discovery walks the points
 * of the enabled MIBs (1213 and 21239) by an overall index.
 */
public class BEnvironetSnmpReadParams

    extends BDdfReadParams
    implements BIDdfDiscoverParams
{

  /** The SNMP OID of the object to read. */
  public static final Property objectIdentifier = newProperty(0, "1.3.6.1.2.1.1.2.0", MGR_INCLUDE);
  public String getObjectIdentifier() { return getString(objectIdentifier); }
  public void setObjectIdentifier(String v) { setString(objectIdentifier, v, null); }

  /** The data type of the value read. */
  public static final Property dataType = newProperty(0, BEnvironetMibPointTypeEnum.string_type, MGR_INCLUDE);
  public BEnvironetMibPointTypeEnum getDataType() { return (BEnvironetMibPointTypeEnum)get(dataType); }
  public void setDataType(BEnvironetMibPointTypeEnum v) { set(dataType, v, null); }

  /**
   * When false, MIB 1213 points are left out of both getByIndex and getOverallCount, so every
   * index shifts down into MIB 21239.
   */
  public static final Property useMib1213 = newProperty(4, true, null);
  public boolean getUseMib1213() { return getBoolean(useMib1213); }
  public void setUseMib1213(boolean v) { setBoolean(useMib1213, v, null); }

  public static final Property useMib21239 = newProperty(4, true, null);
  public boolean getUseMib21239() { return getBoolean(useMib21239); }
  public void setUseMib21239(boolean v) { setBoolean(useMib21239, v, null); }

  /** Overall index of this point across the enabled MIBs. */
  public static final Property myIndex = newProperty(4, -1, null);
  /**
   * The default of -1 marks an instance not placed by the walk; getNext from -1 yields index 0,
   * and isAfter logs an error for it.
   */
  public int getMyIndex() { return getInt(myIndex); }
  public void setMyIndex(int v) { setInt(myIndex, v, null); }

  @Override
  public Type getType() 
  { 
    return TYPE; 
  }
  
  /** The type for object. */
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpReadParams.class);

  public Type getReadRequestType()
  {
    return BEnvironetSnmpReadRequest.TYPE;
  }


  /** Constructor. */
  public BEnvironetSnmpReadParams()
  {
  }

  /**
   * Copying the flags into each new instance keeps later index mapping against the same set of
   * enabled MIBs.
   */
  public BEnvironetSnmpReadParams(MibPoint mibPoint, boolean use1213, boolean use21239, int myIndex)
  {
    setObjectIdentifier(mibPoint.getOid());
    setDataType(mibPoint.getDataType());
    setUseMib1213(use1213);
    setUseMib21239(use21239);
    setMyIndex(myIndex);
  }


  /**
   * With no enabled points, getByIndex(0) falls through and a default instance with index -1 is
   * returned.
   */
  public BIDdfDiscoverParams getFirst()
  {
    int index = 0;
    MibPoint mibPoint = getByIndex(index);
    if (mibPoint != null) return new BEnvironetSnmpReadParams(mibPoint, getUseMib1213(), getUseMib21239(), 0);
    return new BEnvironetSnmpReadParams();
  }

  public BIDdfDiscoverParams getLast()
  {
    // An overall count of 0 gives index -1 here, which getByIndex rejects at once.
    int index = getOverallCount() - 1;
    MibPoint mibPoint = getByIndex(index);
    if (mibPoint != null) return new BEnvironetSnmpReadParams(mibPoint, getUseMib1213(), getUseMib21239(), index);
    return new BEnvironetSnmpReadParams();
  }

  @Override
  public BIDdfDiscoverParams getNext()
  {
    // Wraps around to the first point after the last one
    int index = getMyIndex() + 1;
    // With 10 points in MIB 1213 and 5 in MIB 21239, index 14 becomes 15, reaches the count of 15
    // and wraps to 0.
    if (index >= getOverallCount()) index = 0;

    MibPoint mibPoint = getByIndex(index);
    // Reached only when no points are enabled, since the wrap keeps the index in range otherwise.
    if (mibPoint == null) return new BEnvironetSnmpReadParams();

    if (EnvironetLogging.isTraceEnabled()) EnvironetLogging.coreTrace(this, "getNext: myIdx=" + getMyIndex() + " index=" + index + "  next=" + mibPoint.getOid() + "  count=" + Mib1213.MIBPOINTS.getCount() + "/" + Mib21239.MIBPOINTS.getCount() + "  1213=" + getUseMib1213() + "  21239=" + getUseMib21239());
    return new BEnvironetSnmpReadParams(mibPoint, getUseMib1213(), getUseMib21239(), index);
  }

  @Override
  public boolean isAfter(BIDdfDiscoverParams anotherId)
  {
    int thisIndex = getMyIndex();
    // Params of any other class are never treated as later than this one.
    if (!(anotherId instanceof BEnvironetSnmpReadParams)) return false;
    int thatIndex = ((BEnvironetSnmpReadParams)anotherId).getMyIndex();
    if (thisIndex < 0 || thatIndex < 0) EnvironetLogging.coreError(this, "  thisIndex="+thisIndex+"   thatIndex="+thatIndex);
    // Equal indices give false, so a point is not after itself.
    return thisIndex > thatIndex;
  }

  /**
   * Return the MIB point at the given overall index, counting the points of
   * MIB 1213 first and then those of MIB 21239, or null if out of range.
   */
  private MibPoint getByIndex(int index)
  {
    if (index < 0) return null;

    if (getUseMib1213())
    {
      // Example with 10 points in MIB 1213 and both flags on: index 12 is not below 10, drops to
      // 2, and returns MIB 21239 point 2.
      int count = Mib1213.MIBPOINTS.getCount();
      if (index < count) return Mib1213.MIBPOINTS.getByIndex(index);
      index -= count;
    }

    if (getUseMib21239())
    {
      int count = Mib21239.MIBPOINTS.getCount();
      if (index < count) return Mib21239.MIBPOINTS.getByIndex(index);
      index -= count;
    }

    // Reached when the index is at or past the overall count, or when both MIBs are disabled.
    EnvironetLogging.coreError(this, "getByIndex fell through with index="+index);
    return null;
  }

  private int getOverallCount()
  {
    // Must sum the tables in the same order and under the same flags as getByIndex, or the last
    // index and the wrap point drift.
    int count = 0;
    if (getUseMib1213()) count += Mib1213.MIBPOINTS.getCount();
    if (getUseMib21239()) count += Mib21239.MIBPOINTS.getCount();
    return count;
  }
  
  public Type getDiscoverRequestType() 
  { 
    return BEnvironetSnmpReadRequest.TYPE; 
  }
  
  /**
   * Discovery uses only the one request type, which is the same one used for reads.
   */
  public Type[] getDiscoverRequestTypes() 
  { 
    return new Type[] { getDiscoverRequestType() }; 
  }
  
  public Type getDiscoveryLeafType() 
  { 
    return BEnvironetSnmpPointDiscoveryLeaf.TYPE; 
  }


  @Override
  public int countTo(BIDdfDiscoverParams to)
  {
    // The argument is ignored; the full walk length is returned no matter where counting starts.
    EnvironetLogging.coreTrace(this, "countTo returning " + getOverallCount());
    return getOverallCount();
  }


}
