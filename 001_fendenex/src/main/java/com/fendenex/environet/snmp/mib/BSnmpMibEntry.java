/*
 * One MIB definition for a single OID, stored as properties. It holds the symbolic name, the
 * numeric OID, the data type, the access, the syntax text, the description, and the module and
 * file it came from. Every field except index is a string that defaults to empty. The MIB loader
 * fills in one entry per OID, and a lookup of a table instance gets a copy with index set and the
 * name suffixed.
 */
package com.fendenex.environet.snmp.mib;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Data parsed from a MIB file for a single OID.
 */
public class BSnmpMibEntry extends BStruct
{


  /** For table instance OIDs, the index parsed from the OID suffix. */
  public static final Property index = newProperty(0, 0, null);

  /**
   * Stays 0 for entries that were not looked up as table instances; a suffix that fails to parse
   * is stored as -1.
   */
  public int getIndex() {
    return getInt(index);
  }

  public void setIndex(int v) {
    setInt(index, v, null);
  }


  /**
   * For a table instance copy this has ".<index>" appended, so it differs from the mapped entry's
   * name.
   */
  public static final Property oidName = newProperty(0, "", null);
  public String getOidName() { return getString(oidName); }
  public void setOidName(String v) { setString(oidName, v, null); }


  public static final Property oid = newProperty(0, "", null);
  public String getOid() { return getString(oid); }
  public void setOid(String v) { setString(oid, v, null); }

  /**
   * The class name of the variable created for the object type, kept as free text rather than an
   * enumeration.
   */
  public static final Property dataType = newProperty(0, "", null);
  public String getDataType() { return getString(dataType); }
  public void setDataType(String v) { setString(dataType, v, null); }

  public static final Property access = newProperty(0, "", null);
  public String getAccess() { return getString(access); }
  public void setAccess(String v) { setString(access, v, null); }

  /**
   * Element lists can wrap onto several lines with ",\n" once a line passes the loader's length
   * limit.
   */
  public static final Property syntax = newProperty(0, "", null);

  public String getSyntax()
  {
    return getString(syntax);
  }

  public void setSyntax(String v)
  {
    setString(syntax, v, null);
  }


  /** MIB Entry Description */
  public static final Property description = newProperty(0, "", null);
  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }

  /**
   * The module name, which differs from mibFile because one file can compile into several modules.
   */
  public static final Property mibName = newProperty(0, "", null);
  public String getMibName() { return getString(mibName); }
  public void setMibName(String v) { setString(mibName, v, null); }

  public static final Property mibFile = newProperty(0, "", null);
  public String getMibFile() { return getString(mibFile); }
  public void setMibFile(String v) { setString(mibFile, v, null); }

  @Override
  public Type getType() 
  { 
    return TYPE; 
  }
  
  /** The type for object. */
  public static final Type TYPE = Sys.loadType(BSnmpMibEntry.class);
  

}
