package com.fendenex.environet.snmp.discover;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpPointId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpWriteParams;
import com.tridium.ddf.discover.BDdfPointDiscoveryLeaf;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discovery leaf for one SNMP MIB point: the read parameters pick the point from the Mib1213 and
 * Mib21239 tables, which then supply the discovery name and the database types.
 */
public class BEnvironetSnmpPointDiscoveryLeaf
  extends BDdfPointDiscoveryLeaf
{


    ////////////////////////////////////////////////////////////////
  // pointId
  ////////////////////////////////////////////////////////////////

  /**
   * The DDF point identification properties.
   */
  public BDdfIdParams getPointId() { return (BDdfIdParams)get(pointId); }
  public void setPointId(BDdfIdParams v) { set(pointId, v, null); }
  public static final Property pointId = newProperty(0, new BEnvironetSnmpPointId(), MGR_INCLUDE);


  ////////////////////////////////////////////////////////////////
  // readParameters
  ////////////////////////////////////////////////////////////////

  /**
   * The read parameters. These parameters are used to read/poll values from the
   * field device.
   */
  public BDdfIdParams getReadParameters() { return (BDdfIdParams)get(readParameters); }
  public void setReadParameters(BDdfIdParams v) { set(readParameters, v, null); }

  /**
   * The read parameters. These parameters are used to read/poll values from the
   * field device.
   */
  public static final Property readParameters = newProperty(0, new BEnvironetSnmpReadParams(), MGR_INCLUDE);


  ////////////////////////////////////////////////////////////////
  // writeParameters
  ////////////////////////////////////////////////////////////////

  /**
   * The write parameters. These parameters are used to write values to the
   * device.
   */
  public BDdfIdParams getWriteParameters() { return (BDdfIdParams)get(writeParameters); }
  public void setWriteParameters(BDdfIdParams v) { set(writeParameters, v, null); }

  /**
   * The write parameters. These parameters are used to write values to the
   * device.
   */
  public static final Property writeParameters = newProperty(0, new BEnvironetSnmpWriteParams(), MGR_INCLUDE);


  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpPointDiscoveryLeaf.class);
        

    //////////////////////////////////////////////////////////////////
    // Database Types
    //////////////////////////////////////////////////////////////////

    /**
     * Get this discovery leaf's database types. There can be one type
     * if it is read only, two types if it is read/write.
     * The first type is for the writable point, the second is for
     * the read point. (Just as the DiscoveryName comes from the read value, too.)
     */
    public TypeInfo[] getValidDatabaseTypes()
    {

        // Anything other than SNMP read parameters yields no types at all, so nothing can be
        // created from this leaf.
        BDdfIdParams param = getReadParameters();
        if (!(param instanceof BEnvironetSnmpReadParams))
            return new TypeInfo[0];

        // Lookup is by the index in the read parameters when it is set, otherwise by the oid.
        MibPoint mibPoint = getByParams((BEnvironetSnmpReadParams)param);
        String oid = ((BEnvironetSnmpReadParams) param).getObjectIdentifier();

        // Set up the default answer
        TypeInfo typew = null;
        TypeInfo typer = null;

        // With no matching point both types stay null and an empty array is returned after the
        // error is logged.
        if (mibPoint != null)
        {

            // Set up types depending on mibPoint
            BEnvironetMibPointTypeEnum dataType = mibPoint.getDataType();
            boolean writable = mibPoint.getWritable();

            // Only writable points get a write type; read-only points return just the read type.
            if (writable)
               typew = dataType.getWriteType();
            typer = dataType.getReadType();
        }

        else
            EnvironetLogging.coreError(this, "Could not locate mibPoint for oid='"+oid+"'");

        // Sized to the non-null types only, so the array has zero, one or two entries with no null
        // slots.
        TypeInfo ret[] = new TypeInfo[(typew!=null?1:0) + (typer!=null?1:0)];

        // Fill the return var
        int index = 0;
        // The writable type goes first when present, so callers that take element 0 get the
        // writable point for read/write entries.
        if (typew != null)
            ret[index++] = typew;
        if (typer != null)
            ret[index++] = typer;

        EnvironetLogging.coreTrace(this, "  Discovery: oid='"+oid+"'  typew="+typew+"  typer="+typer);
        return ret;
    }


    public String getDiscoveryName()
    {
        BDdfIdParams param = getReadParameters();
        if (param instanceof BEnvironetSnmpReadParams)
        {
            MibPoint mibPoint = getByParams((BEnvironetSnmpReadParams)param);
            // Null when the point cannot be found or the parameters are not SNMP read parameters.
            return mibPoint != null ? mibPoint.getName() : null;
        }
        else
            return null;
    }

    /**
     * Resolves read parameters to a MIB point. A set index runs over the enabled MIBs in turn,
     * Mib1213 first, then Mib21239.
     */
    private MibPoint getByParams(BEnvironetSnmpReadParams params)
    {
        // Extract the oid and the index: if params were constructed via a string (for instance from the combo box),
        // then it will be missing the index info and the oid is used for the lookup instead.
        // If the index is present, it is used to look up the point in the enabled MIBs in order.

        String oid = params.getObjectIdentifier();
        int index = params.getMyIndex();
        // A negative index means the parameters carry only an oid; both tables are searched by oid
        // whether or not they are enabled.
        if (index < 0)
        {
            EnvironetLogging.coreWarning(this, "Uninitialized readParams structure for oid "+oid);
            MibPoint mibPoint =   Mib1213.MIBPOINTS.getByOid(oid);

            if (mibPoint != null)
                return mibPoint;

            mibPoint =  Mib21239.MIBPOINTS.getByOid(oid);

            if (mibPoint != null)
                return mibPoint;
            else
            {
                EnvironetLogging.coreError(this, "getByParams: Could not lookup oid '"+oid+"'");
                return null;
            }
        }
        else
        {
            if (params.getUseMib1213())       // First look in this MIB
            {
                int maxIndex = Mib1213.MIBPOINTS.getCount();
                // Indexes past this table continue into the next enabled one: with 9 points in
                // Mib1213, index 10 becomes index 1 of Mib21239.
                if (index < maxIndex)
                {
                    MibPoint mibPoint = Mib1213.MIBPOINTS.getByIndex(index);
                    if (mibPoint == null) EnvironetLogging.coreError(this, "Failed lookup in 1213 for index "+index);
                    return mibPoint;
                }
                // Only subtracted when this MIB is enabled, so the same index names a different
                // point if the enabled set changes.
                index -= maxIndex;
            }
            if (params.getUseMib21239())
            {
                int maxIndex = Mib21239.MIBPOINTS.getCount();
                if (index < maxIndex)
                {
                    MibPoint mibPoint = Mib21239.MIBPOINTS.getByIndex(index);
                    if (mibPoint == null) EnvironetLogging.coreError(this, "Failed lookup in 21239 for index "+index);
                    return mibPoint;
                }
                index -= maxIndex;
            }
        }

        // Reached when the index is past the end of every enabled table, or no table is enabled.
        EnvironetLogging.coreError(this, "getByParams fell through with index="+index);
        return null;
    }

}
