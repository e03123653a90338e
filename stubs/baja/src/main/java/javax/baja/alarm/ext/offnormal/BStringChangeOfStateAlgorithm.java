// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.alarm.ext.offnormal;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Compares a string value with the expression (a regular expression; plain equality if it is not
 * one): with normalOnMatch a match is normal, otherwise a match is offnormal.
 */
public class BStringChangeOfStateAlgorithm
  extends BOffnormalAlgorithm
{
  public static final Property expression = newProperty(0, "", null);
  public String getExpression() { return getString(expression); }
  public void setExpression(String v) { setString(expression, v, null); }

  public static final Property normalOnMatch = newProperty(0, true, null);
  public boolean getNormalOnMatch() { return getBoolean(normalOnMatch); }
  public void setNormalOnMatch(boolean v) { setBoolean(normalOnMatch, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringChangeOfStateAlgorithm.class);

  public BStringChangeOfStateAlgorithm() {}

  public boolean isOffnormal(BStatusValue value, BSourceState current)
  {
    if (!(value instanceof BStatusString) || value.getStatus().isNull()) return false;
    boolean match = matches(getExpression(), ((BStatusString)value).getValue());
    return getNormalOnMatch() ? !match : match;
  }

  static boolean matches(String expr, String s)
  {
    if (s == null) return false;
    try { return Pattern.matches(expr, s); }
    catch (PatternSyntaxException e) { return expr.equals(s); }
  }
}
