// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.security.crypto;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Minimum TLS protocol version. */
public final class BSslTlsEnum
  extends BFrozenEnum
{
  public static final int TLSV1 = 0, TLSV1_1 = 1, TLSV1_2 = 2, TLSV1_3 = 3;

  public static final BSslTlsEnum tlsv1 = new BSslTlsEnum(TLSV1);
  public static final BSslTlsEnum tlsv1_1 = new BSslTlsEnum(TLSV1_1);
  public static final BSslTlsEnum tlsv1_2 = new BSslTlsEnum(TLSV1_2);
  public static final BSslTlsEnum tlsv1_3 = new BSslTlsEnum(TLSV1_3);
  public static final BSslTlsEnum DEFAULT = tlsv1_2;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSslTlsEnum.class);

  public static BSslTlsEnum make(int ordinal) { return (BSslTlsEnum)tlsv1.getRange().get(ordinal); }
  public static BSslTlsEnum make(String tag) { return (BSslTlsEnum)tlsv1.getRange().get(tag); }

  private BSslTlsEnum(int ordinal) { super(ordinal); }
}
