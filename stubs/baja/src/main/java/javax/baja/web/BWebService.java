// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.web;

import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's web server settings. */
public class BWebService
  extends BAbstractService
{
  public static final Property httpEnabled = newProperty(0, true, null);
  public boolean getHttpEnabled() { return getBoolean(httpEnabled); }
  public void setHttpEnabled(boolean v) { setBoolean(httpEnabled, v, null); }

  public static final Property httpsOnly = newProperty(0, false, null);
  public boolean getHttpsOnly() { return getBoolean(httpsOnly); }
  public void setHttpsOnly(boolean v) { setBoolean(httpsOnly, v, null); }

  public static final Property httpsMinProtocol = newProperty(0, BSslTlsEnum.DEFAULT, null);
  public BSslTlsEnum getHttpsMinProtocol() { return (BSslTlsEnum)get(httpsMinProtocol); }
  public void setHttpsMinProtocol(BSslTlsEnum v) { set(httpsMinProtocol, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebService.class);
}
