package com.fendenex.environet.maintenanceScheduler;

import com.fendenex.environet.util.GsonStringRepresentation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.batchJob.BValueList;
import javax.baja.io.BIEncodable;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Instructions and e-mail settings for a maintenance task.
 */
public class BInstructions
        extends BStruct
        implements BIEncodable
{
    /**
     * Not used by any code in this class.
     */
    private static final String NEWLINE = "\n";

  //region Property "process"

  /**
   * Slot for the {@code process} property.
   * @see #getProcess
   * @see #setProcess
   */
  public static final Property process = newProperty(0, "", null);

  /**
   * Get the {@code process} property.
   * @see #process
   */
  public String getProcess() { return getString(process); }

  /**
   * Set the {@code process} property.
   * @see #process
   */
  public void setProcess(String v) { setString(process, v, null); }

  //endregion Property "process"

  //region Property "personnel"

  /**
   * Slot for the {@code personnel} property.
   * @see #getPersonnel
   * @see #setPersonnel
   */
  public static final Property personnel = newProperty(0, "", null);

  /**
   * Get the {@code personnel} property.
   * @see #personnel
   */
  public String getPersonnel() { return getString(personnel); }

  /**
   * Set the {@code personnel} property.
   * @see #personnel
   */
  public void setPersonnel(String v) { setString(personnel, v, null); }

  //endregion Property "personnel"

  //region Property "tools"

  /**
   * Slot for the {@code tools} property.
   * @see #getTools
   * @see #setTools
   */
  public static final Property tools = newProperty(0, "", null);

  /**
   * Get the {@code tools} property.
   * @see #tools
   */
  public String getTools() { return getString(tools); }

  /**
   * Set the {@code tools} property.
   * @see #tools
   */
  public void setTools(String v) { setString(tools, v, null); }

  //endregion Property "tools"

  //region Property "emailRecipients"

  /**
   * Slot for the {@code emailRecipients} property.
   * @see #getEmailRecipients
   * @see #setEmailRecipients
   */
  public static final Property emailRecipients = newProperty(0, "", null);

  /**
   * Get the {@code emailRecipients} property.
   * @see #emailRecipients
   */
  public String getEmailRecipients() { return getString(emailRecipients); }

  /**
   * Set the {@code emailRecipients} property.
   * @see #emailRecipients
   */
  public void setEmailRecipients(String v) { setString(emailRecipients, v, null); }

  //endregion Property "emailRecipients"

  //region Property "emailSubject"

  /**
   * Slot for the {@code emailSubject} property.
   * @see #getEmailSubject
   * @see #setEmailSubject
   */
  public static final Property emailSubject = newProperty(0, BFormat.make("Work order %taskName% is now %taskStateString%"), null);

  /**
   * Get the {@code emailSubject} property.
   * @see #emailSubject
   */
  public BFormat getEmailSubject() { return (BFormat)get(emailSubject); }

  /**
   * Set the {@code emailSubject} property.
   * @see #emailSubject
   */
  public void setEmailSubject(BFormat v) { set(emailSubject, v, null); }

  //endregion Property "emailSubject"

  //region Property "emailFrom"

  /**
   * Slot for the {@code emailFrom} property.
   * @see #getEmailFrom
   * @see #setEmailFrom
   */
  public static final Property emailFrom = newProperty(0, "testEnvironetEmail@example.com", null);

  /**
   * Get the {@code emailFrom} property.
   * @see #emailFrom
   */
  public String getEmailFrom() { return getString(emailFrom); }

  /**
   * Set the {@code emailFrom} property.
   * @see #emailFrom
   */
  public void setEmailFrom(String v) { setString(emailFrom, v, null); }

  //endregion Property "emailFrom"

  //region Property "emailBody"

  /**
   * Slot for the {@code emailBody} property.
   * @see #getEmailBody
   * @see #setEmailBody
   */
  public static final Property emailBody = newProperty(0, BFormat.make("Start:\n" +
          "\tScheduled = %scheduledStart%\n" +
          "\tActual = %actualStart%\n" +
          "End:\n" +
          "\tScheduled = %scheduledEnd%\n" +
          "\tActual = %actualEnd%\n" +
          "State = %taskStateString%\n" +
          "Notes:\n" +
          "%notes%\n"), null);

  /**
   * Get the {@code emailBody} property.
   * @see #emailBody
   */
  public BFormat getEmailBody() { return (BFormat)get(emailBody); }

  /**
   * Set the {@code emailBody} property.
   * @see #emailBody
   */
  public void setEmailBody(BFormat v) { set(emailBody, v, null); }

  //endregion Property "emailBody"

  //region Property "devices"

  /**
   * Slot for the {@code devices} property.
   * @see #getDevices
   * @see #setDevices
   */
  public static final Property devices = newProperty(0, BValueList.NULL, null);

  /**
   * Get the {@code devices} property.
   * @see #devices
   */
  public BValueList getDevices() { return (BValueList)get(devices); }

  /**
   * Set the {@code devices} property.
   * @see #devices
   */
  public void setDevices(BValueList v) { set(devices, v, null); }

  //endregion Property "devices"

  //region Property "userLinks"

  /**
   * Slot for the {@code userLinks} property.
   * @see #getUserLinks
   * @see #setUserLinks
   */
  public static final Property userLinks = newProperty(0, BValueList.DEFAULT, null);

  /**
   * Get the {@code userLinks} property.
   * @see #userLinks
   */
  public BValueList getUserLinks() { return (BValueList)get(userLinks); }

  /**
   * Set the {@code userLinks} property.
   * @see #userLinks
   */
  public void setUserLinks(BValueList v) { set(userLinks, v, null); }

  //endregion Property "userLinks"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * TYPE is loaded after the property slots are declared, so the slots exist when the type is
   * built.
   */
  public static final Type TYPE = Sys.loadType(BInstructions.class);

  //endregion Type


public void addDevice(BValue value) {
  // BValueList.add yields the new list, which is set back so the property change goes through the
  // normal set path.
  this.setDevices(BValueList.add(this.getDevices(), value));
}
  
  /**
   * Encoding goes through the JSON string form so binary and string encodings stay consistent.
   */
  @Override
  public void encode(DataOutput dataOutput)
          throws IOException
  {
    // writeUTF caps the encoded string at 65535 bytes, so long instructions or device lists can
    // make encoding throw.
    dataOutput.writeUTF(encodeToString()); // Convert this struct to a JSON string and write that to the output object
  }

  @Override
  public BObject decode(DataInput dataInput)
          throws IOException
  {
    // Must mirror encode: the input is expected to hold exactly one UTF string written by
    // writeUTF.
    return decodeFromString(dataInput.readUTF()); // Read the input (which should be a JSON string) and return a BStruct object
  }

  @Override
  public String encodeToString()
          throws IOException
  {
    return GsonStringRepresentation.serialize(this); // GsonStringRepresentation.serialize converts an object into a JSON string
  }

  @Override
  public BObject decodeFromString(String s)
  {
    // The result is a new instance of the runtime class; this object is left unchanged, so callers
    // must use the returned value.
    return GsonStringRepresentation.deserializeBStruct(s, this.getClass());
    // GsonStringRepresentation.deserializeBStruct creates an object of type this.getClass(), i.e. the
    // runtime type of this particular object
  }

  @Override
  public String toString(Context context)
  {
    // Returns null rather than a display string, so callers that print this value must allow for
    // null.
    return null;
  }

  public boolean equivalent(Object obj)
  {
    // Compares property by property through the struct's standard equivalence.
    return super.equivalent(obj);
  }

  /**
   * Shared default instance used as the struct's default value.
   */
  public static final BInstructions DEFAULT = new BInstructions();
}
