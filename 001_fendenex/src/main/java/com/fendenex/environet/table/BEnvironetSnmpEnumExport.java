/*
 * Exports an enum control point's current tag as an SNMP octet string. The table's addObject
 * builds it from a point. getExportedValue calls getPointValue for every export type, so each read
 * also refreshes this entry's status from the target point through the inherited getObject.
 */
package com.fendenex.environet.table;

import com.fendenex.common.protocol.snmp.svc.SnmpObject;

import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpEnumExport
  extends BEnvironetSnmpExportObject
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpEnumExport.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////
  // Properties
  /////////////////////////////////////////////////////////////////

  //Icon
  private static final BIcon icon = BIcon.make(BIcon.std("control/enumPoint.png"), BIcon.std("badges/export.png"));


  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  //No arg constructor
  public BEnvironetSnmpEnumExport() { super(); }

  //Mapped constructor
  public BEnvironetSnmpEnumExport(BEnumPoint point)
  {
    super();
    // Stores the target as a slot path ord, which getObject resolves against the component space
    // on each read.
    setObjectOrd(point.getSlotPathOrd());
  }

  ////////////////////////////////////////////////////////////////
  // Override Methods
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  public boolean isExportType(BComponent comp)
  {
    return comp instanceof BEnumPoint;
  }

  public SnmpObject getPointValue()
  {
    SnmpObject value = SnmpObject.makeOctetString("");
    BControlPoint point = getObject();
    // An empty string comes back when the ord is blank or could not be resolved; in the second
    // case getObject has already set a fault.
    if (point == null) return value;
    point.lease();

    if( point instanceof BEnumPoint)
    {
      BEnumPoint enumPoint = (BEnumPoint)point;
      // The tag is the name of the enum's current ordinal in its range, not its number.
      String varText = enumPoint.getEnum().getTag();
      value = SnmpObject.makeOctetString(varText);
    } else {
      value = SnmpObject.makeOctetString("");
      // Reached only for a control point of another kind, since anything else fails the cast in
      // getObject; a registration fault, if present, is not overwritten.
      setPointFail("Target ord is not a Enum Point: " + getObjectOrd().toString(null));
    }
    return value;
  }

}
