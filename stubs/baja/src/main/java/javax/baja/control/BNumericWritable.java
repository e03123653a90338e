// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A writable Numeric point: the output is the first input of in1 (highest priority) to in16 whose
 * status is not null, else the fallback. The set action writes the fallback.
 */
public class BNumericWritable
  extends BNumericPoint
  implements BIWritablePoint
{
  private static BStatusNumeric nullInput() { return new BStatusNumeric(0d, BStatus.nullStatus); }

  public static final Property in1 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn1() { return (BStatusNumeric)get(in1); }
  public void setIn1(BStatusNumeric v) { set(in1, v, null); }

  public static final Property in2 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn2() { return (BStatusNumeric)get(in2); }
  public void setIn2(BStatusNumeric v) { set(in2, v, null); }

  public static final Property in3 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn3() { return (BStatusNumeric)get(in3); }
  public void setIn3(BStatusNumeric v) { set(in3, v, null); }

  public static final Property in4 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn4() { return (BStatusNumeric)get(in4); }
  public void setIn4(BStatusNumeric v) { set(in4, v, null); }

  public static final Property in5 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn5() { return (BStatusNumeric)get(in5); }
  public void setIn5(BStatusNumeric v) { set(in5, v, null); }

  public static final Property in6 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn6() { return (BStatusNumeric)get(in6); }
  public void setIn6(BStatusNumeric v) { set(in6, v, null); }

  public static final Property in7 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn7() { return (BStatusNumeric)get(in7); }
  public void setIn7(BStatusNumeric v) { set(in7, v, null); }

  public static final Property in8 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn8() { return (BStatusNumeric)get(in8); }
  public void setIn8(BStatusNumeric v) { set(in8, v, null); }

  public static final Property in9 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn9() { return (BStatusNumeric)get(in9); }
  public void setIn9(BStatusNumeric v) { set(in9, v, null); }

  public static final Property in10 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn10() { return (BStatusNumeric)get(in10); }
  public void setIn10(BStatusNumeric v) { set(in10, v, null); }

  public static final Property in11 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn11() { return (BStatusNumeric)get(in11); }
  public void setIn11(BStatusNumeric v) { set(in11, v, null); }

  public static final Property in12 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn12() { return (BStatusNumeric)get(in12); }
  public void setIn12(BStatusNumeric v) { set(in12, v, null); }

  public static final Property in13 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn13() { return (BStatusNumeric)get(in13); }
  public void setIn13(BStatusNumeric v) { set(in13, v, null); }

  public static final Property in14 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn14() { return (BStatusNumeric)get(in14); }
  public void setIn14(BStatusNumeric v) { set(in14, v, null); }

  public static final Property in15 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn15() { return (BStatusNumeric)get(in15); }
  public void setIn15(BStatusNumeric v) { set(in15, v, null); }

  public static final Property in16 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusNumeric getIn16() { return (BStatusNumeric)get(in16); }
  public void setIn16(BStatusNumeric v) { set(in16, v, null); }

  public static final Property fallback = newProperty(0, nullInput(), null);
  public BStatusNumeric getFallback() { return (BStatusNumeric)get(fallback); }
  public void setFallback(BStatusNumeric v) { set(fallback, v, null); }

  /** Writes the fallback value (status ok). */
  public static final Action set = newAction(0, BDouble.DEFAULT, null);
  public void set(BDouble v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericWritable.class);

  private static final Property[] inputs = { in1, in2, in3, in4, in5, in6, in7, in8, in9, in10, in11, in12, in13, in14, in15, in16, };

  /**
   * In this stub set only stores the number, with status ok, in fallback. The framework's writable
   * points also offer override and emergency actions that write their priority levels. Those
   * actions have no counterpart here, so in1 to in16 change only through their setters or links.
   */
  public void doSet(BDouble v)
  {
    setFallback(new BStatusNumeric(v.getDouble()));
  }

  protected boolean isInput(Property p)
  {
    if (p == fallback) return true;
    for (Property i : inputs) if (i == p) return true;
    return false;
  }

  /** Copies the highest priority non-null input (or the fallback) into out. */
  public void onExecute(BStatusValue out, Context cx)
  {
    BStatusNumeric src = getFallback();
    for (Property p : inputs)
    {
      BStatusNumeric v = (BStatusNumeric)get(p);
      if (!v.getStatus().isNull()) { src = v; break; }
    }
    out.setValueValue(src.getValueValue());
    out.setStatus(src.getStatus());
  }
}
