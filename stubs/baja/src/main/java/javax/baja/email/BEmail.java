// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An e-mail to send through the station's e-mail service. */
public class BEmail
  extends BComponent
{
  public static final Property to = newProperty(0, BEmailAddressList.DEFAULT, null);
  public BEmailAddressList getTo() { return (BEmailAddressList)get(to); }
  public void setTo(BEmailAddressList v) { set(to, v, null); }

  public static final Property from = newProperty(0, BEmailAddress.DEFAULT, null);
  public BEmailAddress getFrom() { return (BEmailAddress)get(from); }
  public void setFrom(BEmailAddress v) { set(from, v, null); }

  public static final Property subject = newProperty(0, "", null);
  public String getSubject() { return getString(subject); }
  public void setSubject(String v) { setString(subject, v, null); }

  public static final Property body = newProperty(0, new BTextPart(), null);
  public BEmailPart getBody() { return (BEmailPart)get(body); }
  public void setBody(BEmailPart v) { set(body, v, null); }

  public static final Property attachments = newProperty(0, new BEmailPartList(), null);
  public BEmailPartList getAttachments() { return (BEmailPartList)get(attachments); }
  public void setAttachments(BEmailPartList v) { set(attachments, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmail.class);

  public BEmail() {}

  /** An e-mail to the comma separated addresses with a text body. */
  public BEmail(String toAddresses, String subject, String text)
  {
    setTo(BEmailAddressList.make(toAddresses));
    setSubject(subject == null ? "" : subject);
    setBody(new BTextPart(text));
  }

  /** Extra headers (e.g. Reply-To). */
  public EmailHeaders getHeaders() { return headers; }

  /** Text of the body. */
  public String getBodyText() { BEmailPart b = getBody(); return b instanceof BTextPart ? ((BTextPart)b).getText() : String.valueOf(b); }

  /** Sends this e-mail through the station's e-mail service. */
  public void send()
  {
    ((BEmailService)Sys.getService(BEmailService.TYPE)).send(this);
  }

  public String toString(javax.baja.sys.Context cx)
  {
    return "To: " + getTo() + "\nFrom: " + getFrom() + "\nSubject: " + getSubject() + "\n" + headers + "\n" + getBodyText();
  }

  private final EmailHeaders headers = new EmailHeaders();
}
