/*
 * Exports a string control point's current output value to SNMP as an octet string. The table's
 * addObject builds it from a point. getExportedValue calls getPointValue on every read. The
 * inherited getObject resolves objectOrd and copies the point's status onto this entry, or records
 * a fault when the ord cannot be resolved.
 */
package com.fendenex.environet.table;

import com.fendenex.common.protocol.snmp.svc.SnmpObject;

import javax.baja.control.BControlPoint;
import javax.baja.control.BStringPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpStringExport
  extends BEnvironetSnmpExportObject
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpStringExport.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////
  // Properties
  /////////////////////////////////////////////////////////////////

  //Icon
  private static final BIcon icon = BIcon.make(BIcon.std("control/stringPoint.png"), BIcon.std("badges/export.png"));

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  //No arg constructor
  public BEnvironetSnmpStringExport() { super(); }

  //Mapped constructor
  public BEnvironetSnmpStringExport(BStringPoint point)
  {
    super();
    // The target is kept as a slot path ord, which getObject looks up again on every read.
    setObjectOrd(point.getSlotPathOrd());
  }


  ////////////////////////////////////////////////////////////////
  // Override Methods
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  public boolean isExportType(BComponent comp)
  {
    return (comp instanceof BStringPoint);
  }

  public SnmpObject getPointValue()
  {
    SnmpObject value = SnmpObject.makeOctetString("");
    BControlPoint point = this.getObject();
    // An empty string is returned when no point resolves.
    if (point == null) return value;
    // Leasing asks the framework to keep the point subscribed for a short time, so the value read
    // below is current.
    point.lease();

    if( point instanceof BStringPoint)
    {
      BStringPoint strPoint = (BStringPoint) point;
      // Takes the value from the point's out slot; its status is handled separately through
      // getObject.
      String strValue = strPoint.getOutStatusString().getValue();
      value = SnmpObject.makeOctetString(strValue);
    } else {
      value = SnmpObject.makeOctetString("");
      // Reached only for a control point of another kind; setPointFail does nothing while a
      // registration fault is set.
      this.setPointFail("Target is not a String Point: " + this.getObjectOrd().toString(null));
    }
    return value;
  }

}
