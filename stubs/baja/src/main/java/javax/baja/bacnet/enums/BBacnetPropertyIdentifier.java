// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Property identifiers, with the standard protocol numbers. */
public final class BBacnetPropertyIdentifier
  extends BFrozenEnum
{
  public static final BBacnetPropertyIdentifier ackedTransitions = new BBacnetPropertyIdentifier(0);
  public static final BBacnetPropertyIdentifier objectName = new BBacnetPropertyIdentifier(77);
  public static final BBacnetPropertyIdentifier presentValue = new BBacnetPropertyIdentifier(85);
  public static final BBacnetPropertyIdentifier statusFlags = new BBacnetPropertyIdentifier(111);
  public static final BBacnetPropertyIdentifier DEFAULT = presentValue;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPropertyIdentifier.class);

  public static BBacnetPropertyIdentifier make(int ordinal) { return (BBacnetPropertyIdentifier)DEFAULT.getRange().get(ordinal); }
  public static BBacnetPropertyIdentifier make(String tag) { return (BBacnetPropertyIdentifier)DEFAULT.getRange().get(tag); }

  private BBacnetPropertyIdentifier(int ordinal) { super(ordinal); }
}
