// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.job;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** State of a job. */
public final class BJobState
  extends BFrozenEnum
{
  public static final BJobState unknown = new BJobState(0);
  public static final BJobState running = new BJobState(1);
  public static final BJobState canceling = new BJobState(2);
  public static final BJobState canceled = new BJobState(3);
  public static final BJobState success = new BJobState(4);
  public static final BJobState failed = new BJobState(5);

  public static final BJobState DEFAULT = unknown;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobState.class);

  public static BJobState make(int ordinal) { return (BJobState)unknown.getRange().get(ordinal); }

  public boolean isComplete() { return this == canceled || this == success || this == failed; }

  private BJobState(int ordinal) { super(ordinal); }
}
