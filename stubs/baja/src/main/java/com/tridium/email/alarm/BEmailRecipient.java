// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.email.alarm;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddressList;
import javax.baja.email.BEmailService;
import javax.baja.email.BTextPart;
import javax.baja.log.Log;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Alarm recipient that e-mails each routed alarm (acknowledgements only with routeAcks) to the
 * "to" addresses, with subject and body formatted against the alarm record, through the e-mail
 * service's account named emailAccount.
 */
public class BEmailRecipient
  extends BAlarmRecipient
{
  public static final Property to = newProperty(0, BEmailAddressList.DEFAULT, null);
  public BEmailAddressList getTo() { return (BEmailAddressList)get(to); }
  public void setTo(BEmailAddressList v) { set(to, v, null); }

  public static final Property subject = newProperty(0, BFormat.make("%alarmClass%: %sourceState%"), null);
  public BFormat getSubject() { return (BFormat)get(subject); }
  public void setSubject(BFormat v) { set(subject, v, null); }

  public static final Property body = newProperty(0, BFormat.make("%toSummaryString%"), null);
  public BFormat getBody() { return (BFormat)get(body); }
  public void setBody(BFormat v) { set(body, v, null); }

  public static final Property routeAcks = newProperty(0, false, null);
  public boolean getRouteAcks() { return getBoolean(routeAcks); }
  public void setRouteAcks(boolean v) { setBoolean(routeAcks, v, null); }

  public static final Property emailAccount = newProperty(0, "", null);
  public String getEmailAccount() { return getString(emailAccount); }
  public void setEmailAccount(String v) { setString(emailAccount, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailRecipient.class);

  public BEmailRecipient() {}

  protected boolean accept(BAlarmRecord r) { return getRouteAcks() || !r.isAcknowledged(); }

  public void handleAlarm(BAlarmRecord alarmRecord)
  {
    if (getTo().isNull()) return;
    BEmail email = new BEmail();
    email.setTo(getTo());
    email.setSubject(getSubject().format(alarmRecord, null));
    email.setBody(new BTextPart(getBody().format(alarmRecord, null)));
    try
    {
      ((BEmailService)Sys.getService(BEmailService.TYPE)).send(email, getEmailAccount());
    }
    catch (RuntimeException e)
    {
      LOG.error(getName() + ": cannot send alarm mail: " + e, e);
    }
  }

  private static final Log LOG = Log.getLog("email");
}
