// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A writable String point: the output is the first input of in1 (highest priority) to in16 whose
 * status is not null, else the fallback. The set action writes the fallback.
 */
public class BStringWritable
  extends BStringPoint
  implements BIWritablePoint
{
  private static BStatusString nullInput() { return new BStatusString("", BStatus.nullStatus); }

  public static final Property in1 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn1() { return (BStatusString)get(in1); }
  public void setIn1(BStatusString v) { set(in1, v, null); }

  public static final Property in2 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn2() { return (BStatusString)get(in2); }
  public void setIn2(BStatusString v) { set(in2, v, null); }

  public static final Property in3 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn3() { return (BStatusString)get(in3); }
  public void setIn3(BStatusString v) { set(in3, v, null); }

  public static final Property in4 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn4() { return (BStatusString)get(in4); }
  public void setIn4(BStatusString v) { set(in4, v, null); }

  public static final Property in5 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn5() { return (BStatusString)get(in5); }
  public void setIn5(BStatusString v) { set(in5, v, null); }

  public static final Property in6 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn6() { return (BStatusString)get(in6); }
  public void setIn6(BStatusString v) { set(in6, v, null); }

  public static final Property in7 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn7() { return (BStatusString)get(in7); }
  public void setIn7(BStatusString v) { set(in7, v, null); }

  public static final Property in8 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn8() { return (BStatusString)get(in8); }
  public void setIn8(BStatusString v) { set(in8, v, null); }

  public static final Property in9 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn9() { return (BStatusString)get(in9); }
  public void setIn9(BStatusString v) { set(in9, v, null); }

  public static final Property in10 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn10() { return (BStatusString)get(in10); }
  public void setIn10(BStatusString v) { set(in10, v, null); }

  public static final Property in11 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn11() { return (BStatusString)get(in11); }
  public void setIn11(BStatusString v) { set(in11, v, null); }

  public static final Property in12 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn12() { return (BStatusString)get(in12); }
  public void setIn12(BStatusString v) { set(in12, v, null); }

  public static final Property in13 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn13() { return (BStatusString)get(in13); }
  public void setIn13(BStatusString v) { set(in13, v, null); }

  public static final Property in14 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn14() { return (BStatusString)get(in14); }
  public void setIn14(BStatusString v) { set(in14, v, null); }

  public static final Property in15 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn15() { return (BStatusString)get(in15); }
  public void setIn15(BStatusString v) { set(in15, v, null); }

  public static final Property in16 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusString getIn16() { return (BStatusString)get(in16); }
  public void setIn16(BStatusString v) { set(in16, v, null); }

  public static final Property fallback = newProperty(0, nullInput(), null);
  public BStatusString getFallback() { return (BStatusString)get(fallback); }
  public void setFallback(BStatusString v) { set(fallback, v, null); }

  /** Writes the fallback value (status ok). */
  public static final Action set = newAction(0, BString.DEFAULT, null);
  public void set(BString v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringWritable.class);

  private static final Property[] inputs = { in1, in2, in3, in4, in5, in6, in7, in8, in9, in10, in11, in12, in13, in14, in15, in16, };

  /**
   * In this stub set only stores the string, with status ok, in fallback. The framework's writable
   * points also offer override and emergency actions that write their priority levels. Those
   * actions have no counterpart here, so in1 to in16 change only through their setters or links.
   */
  public void doSet(BString v)
  {
    setFallback(new BStatusString(v.getString()));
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
    BStatusString src = getFallback();
    for (Property p : inputs)
    {
      BStatusString v = (BStatusString)get(p);
      if (!v.getStatus().isNull()) { src = v; break; }
    }
    out.setValueValue(src.getValueValue());
    out.setStatus(src.getStatus());
  }
}
