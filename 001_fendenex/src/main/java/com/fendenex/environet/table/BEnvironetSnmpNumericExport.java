/*
 * Resolves objectOrd to a numeric point and reports its value to SNMP as a decimal octet string.
 * The table's addObject builds it from a point. The inherited getObject does the lookup and copies
 * the point's status onto this entry. getExportedValue calls getPointValue on each read, whichever
 * export type is asked for.
 */
package com.fendenex.environet.table;

import com.fendenex.common.protocol.snmp.svc.SnmpObject;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * Export table entry that exports the value
  * of a numeric point.
  */
public class BEnvironetSnmpNumericExport 
  extends BEnvironetSnmpExportObject
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpNumericExport.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////
  // Properties
  /////////////////////////////////////////////////////////////////

  //Icon
  private static final BIcon icon = BIcon.make(BIcon.std("control/numericPoint.png"), BIcon.std("badges/export.png"));

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  //No arg constructor
  public BEnvironetSnmpNumericExport() { super(); }

  //Mapped constructor
  public BEnvironetSnmpNumericExport(BNumericPoint point)
  {
    super();
    // The slot path ord is resolved again on every read, so a moved or deleted point shows up as a
    // fault rather than a stale value.
    setObjectOrd(point.getSlotPathOrd());
  }

   ////////////////////////////////////////////////////////////////
   // Override Methods
   ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  public boolean isExportType(BComponent comp)
  {
    return (comp instanceof BNumericPoint);
  }

  public SnmpObject getPointValue()
  {
    SnmpObject value = SnmpObject.makeOctetString("");
    BControlPoint point = getObject();
    // A blank or failed ord gives an empty string; failures are already recorded as a fault by
    // getObject.
    if (point == null) return value;
    point.lease();

    if( point instanceof BNumericPoint)
    {
      BNumericPoint numericPoint = (BNumericPoint)point;
      // Double.toString always keeps a decimal part, so 72.5 becomes "72.5" and 3 becomes "3.0".
      String varText = Double.toString(numericPoint.getNumeric());
      value = SnmpObject.makeOctetString(varText);

    } else {
      value = SnmpObject.makeOctetString("");
      // Only a control point of another kind gets here; non-points fail the cast in getObject, and
      // setPointFail leaves a registration fault untouched.
      setPointFail("Target is not a Numeric point: " + getObjectOrd().toString(null));
    }
    return value;
  }
}
