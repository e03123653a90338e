// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.web;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.sys.BTypeConfig;

/** A user's web profile: its type and slots. */
public class BWebProfileConfig
  extends BTypeConfig
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebProfileConfig.class);

  public BWebProfileConfig() {}
}
