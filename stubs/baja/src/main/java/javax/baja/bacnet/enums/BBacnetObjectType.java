// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Object types, with the standard protocol numbers. */
public final class BBacnetObjectType
  extends BFrozenEnum
{
  /**
   * Only ten object types are defined in this stub, while the BACnet standard defines many more,
   * such as file (10) and schedule (17).
   */
  public static final BBacnetObjectType analogInput = new BBacnetObjectType(0);
  public static final BBacnetObjectType analogOutput = new BBacnetObjectType(1);
  public static final BBacnetObjectType analogValue = new BBacnetObjectType(2);
  public static final BBacnetObjectType binaryInput = new BBacnetObjectType(3);
  public static final BBacnetObjectType binaryOutput = new BBacnetObjectType(4);
  public static final BBacnetObjectType binaryValue = new BBacnetObjectType(5);
  public static final BBacnetObjectType device = new BBacnetObjectType(8);
  public static final BBacnetObjectType multiStateInput = new BBacnetObjectType(13);
  public static final BBacnetObjectType multiStateOutput = new BBacnetObjectType(14);
  public static final BBacnetObjectType multiStateValue = new BBacnetObjectType(19);
  public static final BBacnetObjectType DEFAULT = analogInput;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetObjectType.class);

  public static BBacnetObjectType make(int ordinal) { return (BBacnetObjectType)DEFAULT.getRange().get(ordinal); }
  public static BBacnetObjectType make(String tag) { return (BBacnetObjectType)DEFAULT.getRange().get(tag); }

  private BBacnetObjectType(int ordinal) { super(ordinal); }
}
