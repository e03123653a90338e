// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.kitControl.math;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A math block with one input, inA; out = calculate(inA) while inA is valid. */
public abstract class BUnaryMath
  extends BMath
{
  public static final Property inA = newProperty(0, new BStatusNumeric(0d, BStatus.nullStatus), null);
  public BStatusNumeric getInA() { return (BStatusNumeric)get(inA); }
  public void setInA(BStatusNumeric v) { set(inA, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnaryMath.class);

  protected abstract double calculate(double valueA);

  protected boolean isInput(Property p) { return p == inA; }

  public void onExecute(BStatusValue o, Context cx)
  {
    BStatusNumeric out = (BStatusNumeric)o;
    BStatusNumeric a = getInA();
    if (!a.getStatus().isValid()) { out.setStatus(a.getStatus()); return; }
    out.setValue(calculate(a.getValue()));
    out.setStatus(BStatus.ok);
  }
}
