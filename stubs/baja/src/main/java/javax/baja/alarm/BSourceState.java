// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** State of an alarm source. */
public final class BSourceState
  extends BFrozenEnum
{
  public static final int NORMAL = 0, OFFNORMAL = 1, FAULT = 2, ALERT = 3;

  public static final BSourceState normal = new BSourceState(NORMAL);
  public static final BSourceState offnormal = new BSourceState(OFFNORMAL);
  public static final BSourceState fault = new BSourceState(FAULT);
  public static final BSourceState alert = new BSourceState(ALERT);

  public static final BSourceState DEFAULT = normal;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSourceState.class);

  public static BSourceState make(int ordinal)
  {
    switch (ordinal)
    {
      case NORMAL: return normal;
      case OFFNORMAL: return offnormal;
      case FAULT: return fault;
      case ALERT: return alert;
      default: throw new javax.baja.sys.InvalidEnumException(String.valueOf(ordinal));
    }
  }

  public static BSourceState make(String tag) { return (BSourceState)normal.getRange().get(tag); }

  public boolean isNormal() { return this == normal; }
  public boolean isOffnormal() { return this == offnormal; }
  public boolean isFault() { return this == fault; }
  public boolean isAlert() { return this == alert; }

  /** Whether the source is in an alarm state (not normal). */
  public boolean isInAlarm() { return this != normal; }

  private BSourceState(int ordinal) { super(ordinal); }
}
