// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.kitControl.math;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A math block with two inputs, inA and inB; out = calculate(inA, inB) while both are valid. */
public abstract class BBinaryMath
  extends BMath
{
  public static final Property inA = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public BStatusNumeric getInA() { return (BStatusNumeric)get(inA); }
  public void setInA(BStatusNumeric v) { set(inA, v, null); }

  public static final Property inB = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public BStatusNumeric getInB() { return (BStatusNumeric)get(inB); }
  public void setInB(BStatusNumeric v) { set(inB, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBinaryMath.class);

  protected abstract double calculate(double valueA, double valueB);

  protected boolean isInput(Property p) { return p == inA || p == inB; }

  public void onExecute(BStatusValue o, Context cx)
  {
    BStatusNumeric out = (BStatusNumeric)o;
    BStatusNumeric a = getInA(), b = getInB();
    if (!a.getStatus().isValid()) { out.setStatus(a.getStatus()); return; }
    if (!b.getStatus().isValid()) { out.setStatus(b.getStatus()); return; }
    out.setValue(calculate(a.getValue(), b.getValue()));
    out.setStatus(BStatus.ok);
  }
}
