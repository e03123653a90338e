/*
 * Stand-in for the SMI compiler's OBJECT-TYPE (com.snmp4j.smi API), which no registry serves;
 * written from its one caller in this repo, MibManager. The parsed definition comes from
 * jsmiparser.
 */
package com.snmp4j.smi;

import java.util.ArrayList;
import java.util.List;

import org.jsmiparser.smi.AccessAll;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiPrimitiveType;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiType;
import org.jsmiparser.smi.SmiVariable;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Variable;

/**
 * An OBJECT-TYPE definition: a scalar, a table column, a table or a table row.
 */
public class SmiObjectType extends SmiObject
{
  private final org.jsmiparser.smi.SmiObjectType objectType;

  SmiObjectType(org.jsmiparser.smi.SmiObjectType objectType, OID oid)
  {
    super(objectType, oid);
    this.objectType = objectType;
  }

  /**
   * The declared access. A definition whose access clause could not be read counts as not
   * accessible.
   */
  public SmiMaxAccess getMaxAccess()
  {
    AccessAll access = objectType.getAccessAll();
    return access == null ? SmiMaxAccess.NOT_ACCESSIBLE : SmiMaxAccess.valueOf(access.name());
  }

  /**
   * A new, empty SNMP variable of the kind an instance of this object carries, such as an
   * Integer32 for an INTEGER or enumeration and an OctetString for an OCTET STRING or BITS. A
   * table or row, which carries no value itself, gives Null.
   */
  public Variable createNewVariable()
  {
    SmiPrimitiveType primitiveType = objectType instanceof SmiVariable ? ((SmiVariable)objectType).getPrimitiveType() : null;
    if (primitiveType == null) return new Null();
    switch (primitiveType)
    {
      case ENUM:
      case INTEGER:
      case INTEGER_32:
        return new Integer32();
      case OCTET_STRING:
      case BITS:
        return new OctetString();
      case OBJECT_IDENTIFIER:
        return new OID();
      case IP_ADDRESS:
        return new IpAddress();
      case COUNTER_32:
        return new Counter32();
      case GAUGE_32:
        return new Gauge32();
      case UNSIGNED_32:
        return new UnsignedInteger32();
      case TIME_TICKS:
        return new TimeTicks();
      case OPAQUE:
        return new Opaque();
      case COUNTER_64:
        return new Counter64();
      default:
        return new Null();
    }
  }

  /**
   * The SYNTAX clause: the type named there and, for a column or scalar, the named numbers of its
   * values (its own or those of the type it names) and the value or size ranges the clause itself
   * adds, such as "DisplayString (SIZE (0..64))".
   */
  public SmiSyntax getSyntax()
  {
    List<SmiSyntaxElement> elements = new ArrayList<>();
    SmiType type = objectType.getType();
    if (objectType instanceof SmiVariable)
    {
      SmiVariable variable = (SmiVariable)objectType;
      addNamedNumbers(elements, variable.getEnumValues());
      addNamedNumbers(elements, variable.getBitFields());
      if (type != null && type.getId() == null)
      {
        addRanges(elements, type.getRangeConstraints(), false);
        addRanges(elements, type.getSizeConstraints(), true);
      }
    }
    return new SmiSyntax(getTypeName(type), elements);
  }

  /**
   * The name of a type as the SYNTAX clause gives it. A type written in place, such as
   * "INTEGER { up(1) }", has no name of its own and goes by the type it refines.
   */
  private static String getTypeName(SmiType type)
  {
    for (SmiType t = type; t != null; t = t.getBaseType())
    {
      if (t.getId() != null) return t.getId();
      if (t.getElementType() != null) return "SEQUENCE OF " + getTypeName(t.getElementType());
      if (t.getElementTypeToken() != null) return "SEQUENCE OF " + t.getElementTypeToken().getId();
    }
    if (type != null && type.getPrimitiveType() != null)
    {
      return type.getPrimitiveType() == SmiPrimitiveType.ENUM ? "INTEGER" : type.getPrimitiveType().name().replace('_', ' ');
    }
    return "";
  }

  private static void addNamedNumbers(List<SmiSyntaxElement> elements, List<SmiNamedNumber> namedNumbers)
  {
    if (namedNumbers == null) return;
    for (SmiNamedNumber namedNumber : namedNumbers)
    {
      elements.add(new SmiSyntaxElement(namedNumber.getId() + "(" + namedNumber.getValue() + ")"));
    }
  }

  private static void addRanges(List<SmiSyntaxElement> elements, List<SmiRange> ranges, boolean size)
  {
    if (ranges == null) return;
    for (SmiRange range : ranges)
    {
      String text = range.getMinValue().equals(range.getMaxValue())
          ? range.getMinValue().toString()
          : range.getMinValue() + ".." + range.getMaxValue();
      elements.add(new SmiSyntaxElement(size ? "SIZE (" + text + ")" : text));
    }
  }
}
