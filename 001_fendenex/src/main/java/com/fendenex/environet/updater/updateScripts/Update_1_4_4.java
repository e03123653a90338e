package com.fendenex.environet.updater.updateScripts;

import com.fendenex.environet.Environet;
import com.fendenex.environet.updater.StationUpdaterUtils;
import com.tridium.fox.sys.BFoxService;

import javax.baja.naming.BOrd;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.web.BWebService;

/**
 * ** Version 1.4.4 **
 * <ul>
 *    <li> Set Base Station defaults to supporting TLS 1.2+ for FOXS and HTTPS </li>
 *    <li> Add custom Css for hiding the Web login form  </li>
 * </ul>
 */
public class Update_1_4_4 extends Update
{
  @Override
  public String getVersionDocumentation()
  {
    StringBuilder documentation = new StringBuilder();
    documentation.append("** Version 1.4.4 **\n\n");
    documentation.append("Set Base Station defaults to supporting TLS 1.2+ for FOXS and HTTPS \n");
    documentation.append("Add custom Css file for hiding the web login form \n");

    return documentation.toString();
  }

  @Override
  public void runUpdateForEnvironet()
  {
    StationUpdaterUtils.writeToLogFile("Running update for version 1.4.4");

    updateFOXProtocol();
    updateHTTPProtocol();
    updateLoginCss();

    StationUpdaterUtils.writeToLogFile("Completed update for version 1.4.4");
  }

  /**
   * Update {@link BFoxService} protocol to only allow TLS 1.2+
   */
  private void updateFOXProtocol()
  {
    BFoxService foxService = Environet.getFoxService();
    // FOXS is turned on first so that the TLS 1.2 minimum applies to a running secure channel.
    foxService.setFoxsEnabled(true);
    foxService.setFoxsMinProtocol(BSslTlsEnum.tlsv1_2);
  }

  /**
   * Update {@link BWebService} protocol to only allow HTTPS TLS 1.2+
   */
  private void updateHTTPProtocol()
  {
    BWebService webService = Environet.getWebService();
    webService.setHttpsMinProtocol(BSslTlsEnum.tlsv1_2);
    // HTTPS-only is set and plain HTTP is disabled, so clients that cannot use TLS 1.2 or newer
    // lose web access.
    webService.setHttpsOnly(true);
    webService.setHttpEnabled(false);
  }

  /**
   * Add 'loginCss' inside web service container to hide the web login form
   */
  private void updateLoginCss()
  {
    BWebService webService = Environet.getWebService();
    // This adds a slot named "loginCss" and does not check whether one already exists, so running
    // it again on the same station may clash with the existing slot.
    webService.add("loginCss", BOrd.make("module://environetCore/resources/stationLogin.css"));
  }
}
