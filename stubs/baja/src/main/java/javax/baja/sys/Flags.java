// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** Slot flag bits (the module also writes them as plain numbers, e.g. 4 = hidden, 2052 = hidden|async). */
public final class Flags
{
  public static final int READONLY       = 0x0001;
  public static final int TRANSIENT      = 0x0002;
  public static final int HIDDEN         = 0x0004;
  public static final int SUMMARY        = 0x0008;
  public static final int EXECUTE_ON_CHANGE = 0x0010;
  public static final int DEFAULT_ON_CLONE = 0x0020;
  public static final int CONFIRM_REQUIRED = 0x0040;
  public static final int OPERATOR       = 0x0080;
  public static final int NO_RUN         = 0x0100;
  public static final int USER_DEFINED_1 = 0x0200;
  public static final int USER_DEFINED_2 = 0x0400;
  public static final int ASYNC          = 0x0800;
  public static final int FAN_IN         = 0x1000;
  public static final int LINK_TARGET    = 0x2000;
  public static final int NO_AUDIT       = 0x4000;
  public static final int METADATA       = 0x8000;

  private Flags() {}
}
