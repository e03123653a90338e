/*
 * Static helpers around the station alarm service: finding it and its alarm classes and
 * recipients, reading and updating alarm records, classifying records, and filtering them by
 * device. Every database call goes through getAlarmService, which caches the service in a static
 * field on first use, and then getAlarmDb, opening a short-lived connection in try-with-resources.
 * Classification starts from getAlarmSource, which resolves a record's source ords; getAlarmType
 * and getAlertState branch on that result. Notes live in one "notes" facet in the alarm data:
 * setNotes writes them as header-plus-body blocks, and getNotes parses those blocks back with
 * NOTES_HEADER_PATTERN.
 */
package com.fendenex.environet.util;

import com.fendenex.common.AlarmType;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.Environet;
import com.fendenex.environet.alarm.BEnvironetSnmpRecipient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailRecipientDto;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.tridium.email.alarm.BEmailRecipient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.driver.BDevice;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Knob;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

public class AlarmUtils
{
   /**
    * Each constant joins how a record is judged with its acknowledgement. Trap sources give
    * INFO_*, a normal source state gives NORMAL_*, and any other state gives OFF_NORMAL_*. The
    * _UNACKED forms are used when the record still requires an acknowledgement.
    */
   public enum AlertState
   {
      NORMAL_ACKED,
      NORMAL_UNACKED,
      OFF_NORMAL_ACKED,
      OFF_NORMAL_UNACKED,
      INFO_ACKED,
      INFO_UNACKED
   }

   public static final String TRAP_EVENT = "Trap Event";

   public static final String DETAILS = "details";

   /**
    * Used by setNotes to end each header and body line and to leave a blank line between notes.
    */
   public final static String LINE_SEPARATOR = System.getProperty("line.separator");

   private static BAlarmService alarmService;

   /**
    * Matches a note header of the form "## <date time zone> - <author> ##". Group 1 is the display
    * date that DateTimeUtils parses, and group 2 is the author. The same pattern is used to split,
    * parse and escape notes, so it must stay in step with the format setNotes writes.
    */
   private static final Pattern NOTES_HEADER_PATTERN = Pattern.compile(
      "## (\\d{2}-[A-Za-z]{3,4}-\\d{2} \\d{1,2}:\\d{2} (?:AM|PM) [A-Za-z]{3,5}(?:[-+]\\d{1,2}:\\d{2})?) - (.+?) ##"
   );

   /**
    * After the first lookup succeeds, later calls return the cached instance and never look the
    * service up again.
    */
   public static BAlarmService getAlarmService()
   {
      if (alarmService != null)
      {
         return alarmService;
      }

      // Inside a running station the service registry is used. Otherwise the service is resolved
      // by its fixed ord through the component space from Environet.
      if (Sys.getStation() != null)
      {
         alarmService = Sys.getService(BAlarmService.TYPE);
      }
      else
      {
         BOrd alarmServiceOrd = BOrd.make("station:|slot:/Services/AlarmService");
         BComponentSpace space = Environet.getSysComponentSpace(null);
         OrdTarget alarmServiceTarget = alarmServiceOrd.resolve(space);
         alarmService = (BAlarmService)alarmServiceTarget.get();
      }
      return alarmService;
   }

   /**
    * Synchronized so that two concurrent callers cannot both see no child of this recipient's
    * class and both add one.
    */
   public static synchronized void addIfMissingToAlarmService(BAlarmRecipient recipient)
   {
      BAlarmService alarmService = getAlarmService();
      Object[] existing = alarmService.getChildren((recipient.getClass()));
      if (existing == null || existing.length == 0)
      {
         alarmService.add(null, recipient);
      }
   }

   /**
    * Does nothing if the record is already acknowledged or if no acknowledger is given. The record
    * is marked first and then handed to the service, which applies the ack.
    */
   public static void ackAlarm(BAlarmRecord alarmRecord, String acknowledgedBy)
   {
      if (!alarmRecord.isAcknowledged() && acknowledgedBy != null)
      {
         alarmRecord.ackAlarm(acknowledgedBy);
         BAlarmService alarmService = getAlarmService();
         alarmService.ackAlarm(alarmRecord);
      }
   }

   /**
    * Looks only in the device's slot named "AlarmSum". A null device or a missing slot is ignored.
    */
   public static void refreshAlarmSumSubscriptions(BComponent device)
   {
      if (device == null)
      {
         return;
      }
      BAlarmSum sum = (BAlarmSum)device.get("AlarmSum");
      if (sum != null)
      {
         sum.refreshSubscriptions();
      }
   }

   /**
    * Each bit is XORed only when it is set, so the XOR always clears it and never turns it on. For
    * example, a status with alarm and unackedAlarm set comes back with both cleared, and a status
    * with neither set comes back with the same bits. Facets are kept.
    */
   public static BStatus removeAlarmStatus(BStatus status)
   {
      int bits = status.getBits();
      if (status.isAlarm())
      {
         bits = bits ^ BStatus.alarm.getBits();
      }
      if (status.isUnackedAlarm())
      {
         bits = bits ^ BStatus.unackedAlarm.getBits();
      }
      return BStatus.make(bits, status.getFacets());
   }

   private static BAlarmDatabase getAlarmDb()
   {
      return getAlarmService().getAlarmDb();
   }

   public static BAlarmClass getAlarmClass(String alarmClassId)
   {
      BAlarmService alarmService = getAlarmService();
      if (alarmService == null)
         return null;

      BAlarmClass alarmClass = null;
      // Alarm class slots are looked up by their escaped name, so ids with characters not allowed
      // in slot names still match. The result is null when the slot is missing or is not an alarm
      // class.
      BValue alarmClassObj = alarmService.get(SlotPath.escape(alarmClassId));
      if (alarmClassObj instanceof BAlarmClass)
      {
         alarmClass = (BAlarmClass)alarmClassObj;
      }

      return alarmClass;
   }

   public static BAlarmClass[] getAlarmClasses()
   {
      BAlarmService alarmService = getAlarmService();
      if (alarmService == null)
         return new BAlarmClass[0];

      return alarmService.getAlarmClasses();
   }

   public static BEmailAddressList getEmailAddressList(List<EmailRecipientDto.EmailAddress> emailAddresses)
   {
      if (emailAddresses == null)
      {
         return BEmailAddressList.DEFAULT;
      }
      BEmailAddress[] emailAddressArr = new BEmailAddress[emailAddresses.size()];
      for (int i = 0; i < emailAddresses.size(); i++)
      {
         EmailRecipientDto.EmailAddress emailAddressDto = emailAddresses.get(i);
         emailAddressArr[i] = BEmailAddress.make(emailAddressDto.getEmailAddress(), emailAddressDto.getEmailName());
      }

      return BEmailAddressList.make(emailAddressArr);
   }

   /**
    * Follows the links leaving the given slot of the alarm class. Returns the target of the first
    * one that is an email recipient, or null if none is.
    */
   public static BEmailRecipient getEmailRecipient(BAlarmClass alarmClass, Slot slot)
   {
      Knob[] knobs = alarmClass.getKnobs(slot);
      for (Knob knob : knobs)
      {
         if (knob.getTargetComponent() instanceof BEmailRecipient)
         {
            return (BEmailRecipient)knob.getTargetComponent();
         }
      }

      return null;
   }

   public static BEnvironetSnmpRecipient getSnmpRecipient(BAlarmClass alarmClass, Slot slot)
   {
      Knob[] knobs = alarmClass.getKnobs(slot);
      for (Knob knob : knobs)
      {
         if (knob.getTargetComponent() instanceof BEnvironetSnmpRecipient)
         {
            return (BEnvironetSnmpRecipient)knob.getTargetComponent();
         }
      }

      return null;
   }

   /**
    * BUuid.make parses the string form. The IOException from opening the connection propagates to
    * the caller.
    */
   public static BAlarmRecord getAlarmRecord(String uuid) throws IOException
   {
      BAlarmDatabase alarmDb = getAlarmDb();
      BUuid bUuid = BUuid.make(uuid);
      try (AlarmDbConnection conn = alarmDb.getDbConnection(null))
      {
         return conn.getRecord(bUuid);
      }
   }

   /**
    * An IOException is printed, and the method then returns null, so callers must handle a null
    * cursor, as getAlarmsForDevice does.
    */
   public static Cursor<BAlarmRecord> getAllAlarms()
   {
      BAlarmDatabase alarmDb = getAlarmDb();
      Cursor<BAlarmRecord> cursor = null;
      try (AlarmDbConnection conn = alarmDb.getDbConnection(null))
      {
         cursor = conn.scan();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

      return cursor;
   }

   public static Cursor<BAlarmRecord> getAlarmsForSource(BOrdList source)
   {
      BAlarmDatabase alarmDb = getAlarmDb();
      Cursor<BAlarmRecord> cursor = null;
      try (AlarmDbConnection conn = alarmDb.getDbConnection(null))
      {
         cursor = conn.getAlarmsForSource(source);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

      return cursor;
   }

   /**
    * The count update runs after the clear on the common fork-join pool, so this method returns
    * before the AlarmSum counts change.
    */
   public static void clearAlarm(BAlarmRecord alarmRecord, Context context) throws IOException
   {
      BAlarmDatabase alarmDb = getAlarmDb();
      try (AlarmDbConnection conn = alarmDb.getDbConnection(null))
      {
         conn.clearRecord(alarmRecord.getUuid(), context);
      }

      // Trap counts are updated in the background
      CompletableFuture.runAsync(() -> updateTrapsCounts(alarmRecord));
   }

   /**
    * Only trap sources are handled. The device is the parent component of the traps component's
    * parent, and its "AlarmSum" slot gets both its info count and its general counts recomputed.
    */
   private static void updateTrapsCounts(BAlarmRecord alarmRecord)
   {
      //Update the InfoCount on AlarmSum if SNMP Trap is cleared or deleted.
      BIAlarmSource alarmSource = getAlarmSource(alarmRecord);
      if (alarmSource instanceof BEnvironetSnmpTraps)
      {
         BEnvironetSnmpTraps trapsComponent = (BEnvironetSnmpTraps)alarmSource;
         BComponent device = (BComponent)trapsComponent.getParent().getParentComponent();
         BAlarmSum alarmSum = (BAlarmSum)device.get("AlarmSum");
         alarmSum.updateInfoCount();
         alarmSum.updateCounts();
      }
   }

   /**
    * Scans every record in the database and keeps a copy of each match via newCopy, so the
    * returned records are separate from the cursor's. Returns an empty list when no cursor could
    * be obtained.
    */
   public static List<BAlarmRecord> getAlarmsForDevice(BComponent component)
   {
      List<BAlarmRecord> alarms = new ArrayList<BAlarmRecord>();
      Cursor<BAlarmRecord> cursor = getAllAlarms();
      if (cursor == null)
      {
         return alarms;
      }

      while (cursor.next())
      {
         BAlarmRecord alarmRecord = cursor.get();
         if (isAlarmForDevice(component, alarmRecord))
         {
            alarms.add((BAlarmRecord)alarmRecord.newCopy());
         }
      }

      return alarms;
   }

   /**
    * Keeps only records that getAlertState classifies as INFO_UNACKED, meaning trap alarms that
    * still require an acknowledgement.
    */
   public static List<BAlarmRecord> getInfoUnackedAlarmsForDevice(BComponent device)
   {
      List<BAlarmRecord> alarmRecords = getAlarmsForDevice(device);
      List<BAlarmRecord> infoUnackedRecords = new ArrayList<>();
      for (BAlarmRecord alarmRecord : alarmRecords)
      {
         AlertState alertState = getAlertState(alarmRecord);
         if (alertState == AlertState.INFO_UNACKED)
         {
            infoUnackedRecords.add(alarmRecord);
         }
      }
      return infoUnackedRecords;
   }

   /**
    * Only the first source ord that resolves against the station decides the answer. Ords that
    * fail to resolve are skipped, but any resolved object that is not a device, an alarm extension
    * or a traps component returns false at once. All comparisons are by instance identity.
    */
   private static boolean isAlarmForDevice(BComponent device, BAlarmRecord alarmRecord)
   {
      BOrdList source = alarmRecord.getSource();
      for (int i = 0; i < source.size(); i++)
      {
         BOrd alarmSourceOrd = source.get(i);
         OrdTarget ordTarget;
         try
         {
            ordTarget = alarmSourceOrd.resolve(Sys.getStation());
         }
         catch (UnresolvedException ue)
         {
            continue;
         }

         BObject obj = ordTarget.get();
         if (obj instanceof BDevice)
         {
            return device == obj;
         }
         else if (obj instanceof BAlarmSourceExt)
         {
            BComponent comp = EnvironetUtils.getDeviceForComponentManually((BAlarmSourceExt)obj);
            return comp == device;
         }
         else if (obj instanceof BEnvironetSnmpTraps)
         {
            // A traps component sits one level below a container whose parent is the device, and
            // that parent must also be a BDevice to match.
            BComponent dev = ((BComponent)obj).getParent().getParentComponent();
            return dev instanceof BDevice && dev == device;
         }
         else
         {
            return false;
         }
      }

      return false;
   }

   /**
    * Traps map to INFO. An alarm extension maps to WARNING only when it has an "isWarning" slot
    * whose boolean value is true, and otherwise to ALARM. Anything else maps to DOWN, including a
    * null result when no source ord resolves to an alarm source.
    */
   public static AlarmType getAlarmType(BAlarmRecord alarmRecord)
   {
      BIAlarmSource alarmSource = getAlarmSource(alarmRecord);
      AlarmType alarmType;
      if (alarmSource instanceof BEnvironetSnmpTraps)
      {
         alarmType = AlarmType.INFO;
      }
      else if (alarmSource instanceof BAlarmSourceExt)
      {
         if (((BAlarmSourceExt)alarmSource).get("isWarning") != null && ((BStatusBoolean)((BAlarmSourceExt)alarmSource).get("isWarning")).getBoolean())
         {
            alarmType = AlarmType.WARNING;
         }
         else
         {
            alarmType = AlarmType.ALARM;
         }
      }
      else
      {
         alarmType = AlarmType.DOWN;
      }

      return alarmType;
   }

   /**
    * Returns "Unknown" when the record carries no "sourceName" facet.
    */
   public static String getAlarmSourceName(BAlarmRecord alarmRecord, Context context)
   {
      String source;
      if (alarmRecord.getAlarmFacet("sourceName") != null)
      {
         source = alarmRecord.getAlarmFacet("sourceName").toString(context);
      }
      else
      {
         source = "Unknown";
      }
      return source;
   }

   /**
    * Returns the first source ord that resolves to an alarm source, skipping ords that fail to
    * resolve. Returns null when none does. These ords are resolved without an explicit base,
    * unlike isAlarmForDevice.
    */
   public static BIAlarmSource getAlarmSource(BAlarmRecord alarmRecord)
   {
      BIAlarmSource ext = null;
      BOrdList alarmSource = alarmRecord.getSource();
      for (int i = 0; i < alarmSource.size(); i++)
      {
         BOrd alarmSourceOrd = alarmSource.get(i);
         BObject obj;
         try
         {
            obj = alarmSourceOrd.get();
         }
         catch (UnresolvedException e)
         {
            continue;
         }

         if (obj instanceof BIAlarmSource)
         {
            ext = (BIAlarmSource)obj;
            return ext;
         }
      }
      return ext;
   }

   /**
    * The trap check comes first, so a trap record is INFO_* whatever its source state. The
    * ack-required flag chooses between ACKED and UNACKED in every branch.
    */
   public static AlertState getAlertState(BAlarmRecord alarmRecord)
   {
      BIAlarmSource alarmSource = AlarmUtils.getAlarmSource(alarmRecord);
      AlertState alarmState;
      if (alarmSource instanceof BEnvironetSnmpTraps)
      {
         // source is a trap
         if (alarmRecord.getAckRequired())
         {
            alarmState = AlertState.INFO_UNACKED;
         }
         else
         {
            alarmState = AlertState.INFO_ACKED;
         }
      }
      else if (alarmRecord.getSourceState().equals(BSourceState.normal))
      {
         // alarm state is normal
         if (alarmRecord.getAckRequired())
         {
            alarmState = AlertState.NORMAL_UNACKED;
         }
         else
         {
            alarmState = AlertState.NORMAL_ACKED;
         }
      }
      else
      {
         // alarm state is off-normal
         if (alarmRecord.getAckRequired())
         {
            alarmState = AlertState.OFF_NORMAL_UNACKED;
         }
         else
         {
            alarmState = AlertState.OFF_NORMAL_ACKED;
         }
      }
      return alarmState;
   }

   /**
    * Any text before the first header lands at split index 0 and is ignored. For the nth header
    * found (count n), the body is split element n. For example, "## h1 ##\nA\n\n## h2 ##\nB"
    * splits into "", "\nA\n\n" and "\nB", so header 1 gets "A" and header 2 gets "B". Trailing
    * empty elements are dropped by split, which makes a final empty body null, and that note is
    * skipped.
    */
   public static List<AlarmDto.Note> getNotes(BAlarmRecord alarmRecord, Context cx)
   {
      List<AlarmDto.Note> notes = new ArrayList<>();

      BObject facet = alarmRecord.getAlarmFacet("notes");
      if (facet != null)
      {
         String notesString = facet.toString(cx);

         // Split notes by pattern
         String[] noteContents = notesString.split(NOTES_HEADER_PATTERN.pattern());

         // Extract dates and names
         Matcher matcher = NOTES_HEADER_PATTERN.matcher(notesString);
         int count = 1;
         while (matcher.find()) {
            String date = matcher.group(1);
            Date createdAt = DateTimeUtils.getDateFromNiagaraDisplayDate(date);
            String createdBy = matcher.group(2);

            String content = null;
            // the body of a note follows its header, so it is at index count of the split result
            if(noteContents.length > count)
               content = noteContents[count].trim();
            // in case of empty/null body do not return the note
            if(content != null && !content.isEmpty())
            {
               AlarmDto.Note note = new AlarmDto.Note();
               note.setCreatedBy(createdBy);
               note.setCreatedTime(createdAt);
               note.setNote(content);
               notes.add(note);
            }
            count++;
         }
      }

      return notes;
   }

   /**
    * Sorts the caller's list in place by creation time and skips notes that are blank after
    * trimming. Each kept note is written as a header line, its escaped body and a blank line. The
    * resulting "notes" facet is merged into the existing alarm data, replacing any earlier notes,
    * and the record is then persisted.
    */
   public static void setNotes(BAlarmRecord alarmRecord, List<AlarmDto.Note> notes) throws IOException
   {
      StringBuilder result = new StringBuilder();
      notes.sort(Comparator.comparing(AlarmDto.Note::getCreatedTime));
      for (AlarmDto.Note note : notes)
      {
         // do not store the note if its empty
         if(note.getNote().trim().isEmpty())
            continue;

         String createdAt = DateTimeUtils.getNiagaraDisplayDate(note.getCreatedTime());
         // Escaping keeps a header-shaped line inside a body from being taken as a new note when
         // getNotes splits the text.
         String content = escapeNote(note.getNote());
         String createdBy = note.getCreatedBy();
         result.append("## ").append(createdAt).append(" - ").append(createdBy).append(" ##");
         result.append(LINE_SEPARATOR);
         result.append(content);
         result.append(LINE_SEPARATOR);
         result.append(LINE_SEPARATOR);
      }

      BFacets noteFacets = BFacets.make("notes", result.toString());

      BFacets alarmFacets = BFacets.make(alarmRecord.getAlarmData(), noteFacets);
      alarmRecord.setAlarmData(alarmFacets);
      try (AlarmDbConnection conn = getAlarmDb().getDbConnection(null))
      {
         conn.update(alarmRecord);
      }
   }

   public static void setSourceName(BAlarmRecord alarmRecord, String sourceName) throws IOException
   {
      // Merges the new facet into the existing alarm data, so only the "sourceName" key changes.
      BFacets alarmFacets = BFacets.make(alarmRecord.getAlarmData(), BFacets.make("sourceName", sourceName));
      alarmRecord.setAlarmData(alarmFacets);
      try (AlarmDbConnection conn = getAlarmDb().getDbConnection(null))
      {
         conn.update(alarmRecord);
      }
   }

   /**
    * Moves the same AlarmSum instance out of the source and into the destination under the name
    * "AlarmSum". It does nothing if the source has no such slot.
    */
   public static void moveAlarmClassToDifferentFolder(BComponent sourceComponent, BComponent destinationComponent)
   {
      BComponent alarmSum = (BComponent)sourceComponent.get("AlarmSum");
      if (alarmSum == null)
         return;

      sourceComponent.remove(alarmSum.getName());
      destinationComponent.add("AlarmSum", alarmSum);
   }

   // Strips the outer '#' of any note header inside a note body so it is not parsed as a header
   private static String escapeNote(String noteContent) {
      Matcher matcher = NOTES_HEADER_PATTERN.matcher(noteContent);
      StringBuffer sb = new StringBuffer();
      while (matcher.find()) {
         String text = matcher.group(0);
         // Dropping the first and last character turns "## ... ##" into "# ... #", which no longer
         // matches the pattern. quoteReplacement stops '$' or '\' in the note from being read as
         // group references.
         text = text.substring(1, text.length() - 1);
         matcher.appendReplacement(sb, Matcher.quoteReplacement(text));
      }
      matcher.appendTail(sb);
      return sb.toString();
   }
}
