// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.kitControl.math;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A math block with four inputs, inA..inD; out = calculate(inA, inB, inC, inD) when at least
 * minInputs() of them are not null and none of those is invalid.
 */
public abstract class BQuadMath
  extends BMath
{
  public static final Property inA = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public BStatusNumeric getInA() { return (BStatusNumeric)get(inA); }
  public void setInA(BStatusNumeric v) { set(inA, v, null); }

  public static final Property inB = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public BStatusNumeric getInB() { return (BStatusNumeric)get(inB); }
  public void setInB(BStatusNumeric v) { set(inB, v, null); }

  public static final Property inC = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public BStatusNumeric getInC() { return (BStatusNumeric)get(inC); }
  public void setInC(BStatusNumeric v) { set(inC, v, null); }

  public static final Property inD = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public BStatusNumeric getInD() { return (BStatusNumeric)get(inD); }
  public void setInD(BStatusNumeric v) { set(inD, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BQuadMath.class);

  protected abstract double calculate(BStatusNumeric inA, BStatusNumeric inB, BStatusNumeric inC, BStatusNumeric inD);

  /** The number of non-null inputs needed for an output. */
  public int minInputs() { return 2; }

  protected boolean isInput(Property p) { return p == inA || p == inB || p == inC || p == inD; }

  public void onExecute(BStatusValue o, Context cx)
  {
    BStatusNumeric out = (BStatusNumeric)o;
    int used = 0;
    for (BStatusNumeric in : new BStatusNumeric[] { getInA(), getInB(), getInC(), getInD() })
    {
      if (in.getStatus().isNull()) continue;
      used++;
      if (!in.getStatus().isValid()) { out.setStatus(in.getStatus()); return; }
    }
    if (used < minInputs()) { out.setStatus(BStatus.nullStatus); return; }
    out.setValue(calculate(getInA(), getInB(), getInC(), getInD()));
    out.setStatus(BStatus.ok);
  }
}
