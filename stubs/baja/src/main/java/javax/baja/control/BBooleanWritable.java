// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A writable Boolean point: the output is the first input of in1 (highest priority) to in16 whose
 * status is not null, else the fallback. The set action writes the fallback.
 */
public class BBooleanWritable
  extends BBooleanPoint
  implements BIWritablePoint
{
  private static BStatusBoolean nullInput() { return new BStatusBoolean(false, BStatus.nullStatus); }

  public static final Property in1 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn1() { return (BStatusBoolean)get(in1); }
  public void setIn1(BStatusBoolean v) { set(in1, v, null); }

  public static final Property in2 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn2() { return (BStatusBoolean)get(in2); }
  public void setIn2(BStatusBoolean v) { set(in2, v, null); }

  public static final Property in3 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn3() { return (BStatusBoolean)get(in3); }
  public void setIn3(BStatusBoolean v) { set(in3, v, null); }

  public static final Property in4 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn4() { return (BStatusBoolean)get(in4); }
  public void setIn4(BStatusBoolean v) { set(in4, v, null); }

  public static final Property in5 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn5() { return (BStatusBoolean)get(in5); }
  public void setIn5(BStatusBoolean v) { set(in5, v, null); }

  public static final Property in6 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn6() { return (BStatusBoolean)get(in6); }
  public void setIn6(BStatusBoolean v) { set(in6, v, null); }

  public static final Property in7 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn7() { return (BStatusBoolean)get(in7); }
  public void setIn7(BStatusBoolean v) { set(in7, v, null); }

  public static final Property in8 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn8() { return (BStatusBoolean)get(in8); }
  public void setIn8(BStatusBoolean v) { set(in8, v, null); }

  public static final Property in9 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn9() { return (BStatusBoolean)get(in9); }
  public void setIn9(BStatusBoolean v) { set(in9, v, null); }

  public static final Property in10 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn10() { return (BStatusBoolean)get(in10); }
  public void setIn10(BStatusBoolean v) { set(in10, v, null); }

  public static final Property in11 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn11() { return (BStatusBoolean)get(in11); }
  public void setIn11(BStatusBoolean v) { set(in11, v, null); }

  public static final Property in12 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn12() { return (BStatusBoolean)get(in12); }
  public void setIn12(BStatusBoolean v) { set(in12, v, null); }

  public static final Property in13 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn13() { return (BStatusBoolean)get(in13); }
  public void setIn13(BStatusBoolean v) { set(in13, v, null); }

  public static final Property in14 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn14() { return (BStatusBoolean)get(in14); }
  public void setIn14(BStatusBoolean v) { set(in14, v, null); }

  public static final Property in15 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn15() { return (BStatusBoolean)get(in15); }
  public void setIn15(BStatusBoolean v) { set(in15, v, null); }

  public static final Property in16 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusBoolean getIn16() { return (BStatusBoolean)get(in16); }
  public void setIn16(BStatusBoolean v) { set(in16, v, null); }

  public static final Property fallback = newProperty(0, nullInput(), null);
  public BStatusBoolean getFallback() { return (BStatusBoolean)get(fallback); }
  public void setFallback(BStatusBoolean v) { set(fallback, v, null); }

  /** Writes the fallback value (status ok). */
  public static final Action set = newAction(0, BBoolean.DEFAULT, null);
  public void set(BBoolean v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanWritable.class);

  private static final Property[] inputs = { in1, in2, in3, in4, in5, in6, in7, in8, in9, in10, in11, in12, in13, in14, in15, in16, };

  /**
   * In this stub set only stores the value, with status ok, in fallback. The framework's writable
   * points also offer override and emergency actions that write their priority levels. Those
   * actions have no counterpart here, so in1 to in16 change only through their setters or links.
   */
  public void doSet(BBoolean v)
  {
    setFallback(new BStatusBoolean(v.getBoolean()));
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
    BStatusBoolean src = getFallback();
    for (Property p : inputs)
    {
      BStatusBoolean v = (BStatusBoolean)get(p);
      if (!v.getStatus().isNull()) { src = v; break; }
    }
    out.setValueValue(src.getValueValue());
    out.setStatus(src.getStatus());
  }
}
