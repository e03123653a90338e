// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/** What an alarm source puts in its alarms: alarm class, source name, texts and extra data. */
public class BAlarmSourceInfo
  extends BStruct
{
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property sourceName = newProperty(0, BFormat.make("%parent.name%"), null);
  public BFormat getSourceName() { return (BFormat)get(sourceName); }
  public void setSourceName(BFormat v) { set(sourceName, v, null); }

  public static final Property toFaultText = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getToFaultText() { return (BFormat)get(toFaultText); }
  public void setToFaultText(BFormat v) { set(toFaultText, v, null); }

  public static final Property toOffnormalText = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getToOffnormalText() { return (BFormat)get(toOffnormalText); }
  public void setToOffnormalText(BFormat v) { set(toOffnormalText, v, null); }

  public static final Property toNormalText = newProperty(0, BFormat.DEFAULT, null);
  public BFormat getToNormalText() { return (BFormat)get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }

  public static final Property alarmInstructions = newProperty(0, BAlarmInstructions.NULL, null);
  public BAlarmInstructions getAlarmInstructions() { return (BAlarmInstructions)get(alarmInstructions); }
  public void setAlarmInstructions(BAlarmInstructions v) { set(alarmInstructions, v, null); }

  public static final Property ackRequired = newProperty(0, BAlarmTransitionBits.ALL, null);
  public BAlarmTransitionBits getAckRequired() { return (BAlarmTransitionBits)get(ackRequired); }
  public void setAckRequired(BAlarmTransitionBits v) { set(ackRequired, v, null); }

  public static final Property metaData = newProperty(0, BFacets.NULL, null);
  public BFacets getMetaData() { return (BFacets)get(metaData); }
  public void setMetaData(BFacets v) { set(metaData, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);

  public BAlarmSourceInfo() {}
}
