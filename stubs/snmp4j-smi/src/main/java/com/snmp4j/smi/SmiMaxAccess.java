/*
 * Stand-in for the SMI compiler's MAX-ACCESS value (com.snmp4j.smi API), which no registry serves;
 * written from its one caller in this repo, MibManager.
 */
package com.snmp4j.smi;

/**
 * The access an OBJECT-TYPE declares, in its MAX-ACCESS clause (SMIv2) or ACCESS clause (SMIv1).
 */
public enum SmiMaxAccess
{
  NOT_ACCESSIBLE("not-accessible"),
  ACCESSIBLE_FOR_NOTIFY("accessible-for-notify"),
  READ_ONLY("read-only"),
  READ_WRITE("read-write"),
  READ_CREATE("read-create"),
  WRITE_ONLY("write-only"),
  NOT_IMPLEMENTED("not-implemented");

  private final String smiValue;

  SmiMaxAccess(String smiValue)
  {
    this.smiValue = smiValue;
  }

  /**
   * The value as written in the MIB, such as "read-only".
   */
  public String getSmiValue()
  {
    return smiValue;
  }
}
