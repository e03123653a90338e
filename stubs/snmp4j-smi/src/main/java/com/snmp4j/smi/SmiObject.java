/*
 * Stand-in for the SMI compiler's object (com.snmp4j.smi API), which no registry serves; written
 * from its one caller in this repo, MibManager. The parsed definition comes from jsmiparser.
 */
package com.snmp4j.smi;

import java.util.ArrayList;
import java.util.List;

import org.jsmiparser.smi.SmiNotificationType;
import org.jsmiparser.smi.SmiOidNode;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiSymbol;
import org.jsmiparser.smi.SmiTrapType;
import org.snmp4j.smi.OID;

/**
 * A named definition of a MIB module that has an OID: an OBJECT IDENTIFIER value, an
 * OBJECT-TYPE (see SmiObjectType), a NOTIFICATION-TYPE, a TRAP-TYPE or another OID macro.
 */
public class SmiObject
{
  final SmiSymbol symbol;
  private final OID oid;

  SmiObject(SmiSymbol symbol, OID oid)
  {
    this.symbol = symbol;
    this.oid = oid;
  }

  /**
   * Wraps a parsed definition, or returns null for one that has no OID (a type, for example) or
   * whose OID could not be resolved.
   */
  static SmiObject make(SmiSymbol symbol)
  {
    if (symbol instanceof SmiOidValue)
    {
      SmiOidValue oidValue = (SmiOidValue)symbol;
      if (oidValue.getNode() == null) return null;
      OID oid = new OID(oidValue.getOid());
      if (symbol instanceof org.jsmiparser.smi.SmiObjectType)
      {
        return new SmiObjectType((org.jsmiparser.smi.SmiObjectType)symbol, oid);
      }
      return new SmiObject(symbol, oid);
    }
    if (symbol instanceof SmiTrapType)
    {
      // An SMIv1 trap is known by the OID it gets as an SMIv2 notification: its enterprise,
      // then 0, then its specific trap number.
      SmiTrapType trapType = (SmiTrapType)symbol;
      SmiOidValue enterprise = trapType.getEnterpriseOid();
      if (enterprise == null || enterprise.getNode() == null) return null;
      OID oid = new OID(enterprise.getOid());
      oid.append(0);
      oid.append(trapType.getSpecificType());
      return new SmiObject(symbol, oid);
    }
    return null;
  }

  /**
   * The name the module gives the definition, such as "ifDescr".
   */
  public String getObjectName()
  {
    return symbol.getId();
  }

  public OID getOID()
  {
    return oid;
  }

  /**
   * The text of the DESCRIPTION clause, or an empty string for a definition without one.
   */
  public String getDescription()
  {
    String description = null;
    if (symbol instanceof org.jsmiparser.smi.SmiObjectType)
    {
      description = ((org.jsmiparser.smi.SmiObjectType)symbol).getDescription();
    }
    else if (symbol instanceof SmiNotificationType)
    {
      description = ((SmiNotificationType)symbol).getDescription();
    }
    else if (symbol instanceof SmiTrapType)
    {
      description = ((SmiTrapType)symbol).getDescription();
    }
    return description == null ? "" : description;
  }

  /**
   * The definitions directly below this one in the OID tree, from whichever module defines them;
   * an OID with several definitions gives the first. Empty for a trap.
   */
  public List<SmiObject> getChildren()
  {
    List<SmiObject> children = new ArrayList<>();
    if (symbol instanceof SmiOidValue)
    {
      SmiOidNode node = ((SmiOidValue)symbol).getNode();
      for (SmiOidNode childNode : node.getChildren())
      {
        List<SmiOidValue> values = childNode.getValues();
        if (values == null || values.isEmpty()) continue;
        SmiObject child = make(values.get(0));
        if (child != null) children.add(child);
      }
    }
    return children;
  }

  @Override
  public String toString()
  {
    return getObjectName() + " (" + oid + ")";
  }
}
