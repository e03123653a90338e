// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A writable Enum point: the output is the first input of in1 (highest priority) to in16 whose
 * status is not null, else the fallback. The set action writes the fallback.
 */
public class BEnumWritable
  extends BEnumPoint
  implements BIWritablePoint
{
  private static BStatusEnum nullInput() { return new BStatusEnum(javax.baja.sys.BDynamicEnum.DEFAULT, BStatus.nullStatus); }

  public static final Property in1 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn1() { return (BStatusEnum)get(in1); }
  public void setIn1(BStatusEnum v) { set(in1, v, null); }

  public static final Property in2 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn2() { return (BStatusEnum)get(in2); }
  public void setIn2(BStatusEnum v) { set(in2, v, null); }

  public static final Property in3 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn3() { return (BStatusEnum)get(in3); }
  public void setIn3(BStatusEnum v) { set(in3, v, null); }

  public static final Property in4 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn4() { return (BStatusEnum)get(in4); }
  public void setIn4(BStatusEnum v) { set(in4, v, null); }

  public static final Property in5 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn5() { return (BStatusEnum)get(in5); }
  public void setIn5(BStatusEnum v) { set(in5, v, null); }

  public static final Property in6 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn6() { return (BStatusEnum)get(in6); }
  public void setIn6(BStatusEnum v) { set(in6, v, null); }

  public static final Property in7 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn7() { return (BStatusEnum)get(in7); }
  public void setIn7(BStatusEnum v) { set(in7, v, null); }

  public static final Property in8 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn8() { return (BStatusEnum)get(in8); }
  public void setIn8(BStatusEnum v) { set(in8, v, null); }

  public static final Property in9 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn9() { return (BStatusEnum)get(in9); }
  public void setIn9(BStatusEnum v) { set(in9, v, null); }

  public static final Property in10 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn10() { return (BStatusEnum)get(in10); }
  public void setIn10(BStatusEnum v) { set(in10, v, null); }

  public static final Property in11 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn11() { return (BStatusEnum)get(in11); }
  public void setIn11(BStatusEnum v) { set(in11, v, null); }

  public static final Property in12 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn12() { return (BStatusEnum)get(in12); }
  public void setIn12(BStatusEnum v) { set(in12, v, null); }

  public static final Property in13 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn13() { return (BStatusEnum)get(in13); }
  public void setIn13(BStatusEnum v) { set(in13, v, null); }

  public static final Property in14 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn14() { return (BStatusEnum)get(in14); }
  public void setIn14(BStatusEnum v) { set(in14, v, null); }

  public static final Property in15 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn15() { return (BStatusEnum)get(in15); }
  public void setIn15(BStatusEnum v) { set(in15, v, null); }

  public static final Property in16 = newProperty(Flags.TRANSIENT, nullInput(), null);
  public BStatusEnum getIn16() { return (BStatusEnum)get(in16); }
  public void setIn16(BStatusEnum v) { set(in16, v, null); }

  public static final Property fallback = newProperty(0, nullInput(), null);
  public BStatusEnum getFallback() { return (BStatusEnum)get(fallback); }
  public void setFallback(BStatusEnum v) { set(fallback, v, null); }

  /** Writes the fallback value (status ok). */
  public static final Action set = newAction(0, BDynamicEnum.DEFAULT, null);
  public void set(BDynamicEnum v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumWritable.class);

  private static final Property[] inputs = { in1, in2, in3, in4, in5, in6, in7, in8, in9, in10, in11, in12, in13, in14, in15, in16, };

  /**
   * In this stub set only stores the enum, with status ok, in fallback. The framework's writable
   * points also offer override and emergency actions that write their priority levels. Those
   * actions have no counterpart here, so in1 to in16 change only through their setters or links.
   */
  public void doSet(BDynamicEnum v)
  {
    setFallback(new BStatusEnum(v));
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
    BStatusEnum src = getFallback();
    for (Property p : inputs)
    {
      BStatusEnum v = (BStatusEnum)get(p);
      if (!v.getStatus().isNull()) { src = v; break; }
    }
    out.setValueValue(src.getValueValue());
    out.setStatus(src.getStatus());
  }
}
