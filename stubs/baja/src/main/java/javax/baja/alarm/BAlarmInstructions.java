// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/** Instructions shown with an alarm: a list of texts (encoded one per line). */
public final class BAlarmInstructions
  extends BSimple
{
  public static final BAlarmInstructions NULL = new BAlarmInstructions(new BFormat[0]);
  public static final BAlarmInstructions DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmInstructions.class);

  public static BAlarmInstructions make(BFormat[] instructions)
  {
    return instructions == null || instructions.length == 0 ? NULL : new BAlarmInstructions(instructions.clone());
  }

  private BAlarmInstructions(BFormat[] list) { this.list = list; }

  public int size() { return list.length; }
  public BFormat get(int i) { return list[i]; }
  public BFormat[] toArray() { return list.clone(); }
  public boolean isNull() { return list.length == 0; }

  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (BFormat f : list) { if (sb.length() > 0) sb.append('\n'); sb.append(f.encodeToString()); }
    return sb.toString();
  }

  public BObject decodeFromString(String s)
  {
    if (s == null || s.isEmpty()) return NULL;
    List<BFormat> l = new ArrayList<>();
    for (String line : s.split("\n")) l.add(BFormat.make(line));
    return make(l.toArray(new BFormat[0]));
  }

  private final BFormat[] list;
}
