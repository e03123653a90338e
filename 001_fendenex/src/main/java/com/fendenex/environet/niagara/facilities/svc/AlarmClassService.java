package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.alarm.BEnvironetSnmpRecipient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailRecipientDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.admin.svc.NiagaraConfigurationService;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.tridium.alarm.BConsoleRecipient;
import com.tridium.email.alarm.BEmailRecipient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.driver.BDevice;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.util.BFormat;

import org.apache.commons.collections.CollectionUtils;

public class AlarmClassService {

    private static final String OUTGOING_EMAIL = "OutgoingAccount";
    private static final String EMAIL_RECIPIENT = "EmailRecipient";

    static final String DEFAULT_ALARM_CLASS = "defaultAlarmClass";

    // Alarm class that SNMP traps fall back to when their alarm class is deleted
    static final String INFO_ALARM_CLASS_ID = "Info Alarm Class";

    /**
     * Cache of every alarm class as DTOs, filled lazily and set to null after each create, update
     * or delete. Readers get a copy, so callers can't reorder or shrink it, though the DTOs inside
     * are shared. One cache for every instance, so that no instance reads classes another changed.
     */
    private static volatile List<AlarmClassDto> cachedListAlarmClasses;

    /**
     * Returns all alarm classes managed by the alarm service, filtered by the given query.
     *
     * @param query   Filter to apply to the results
     * @param context The Context used for display names
     * @return result of DTOs matching query
     */
    public QueryResult<AlarmClassDto> getAlarmClasses(Query query, Context context) {

        List<AlarmClassDto> alarmClasses = getAlarmClasses(context);

        return Query.executeQuery(query, alarmClasses);
    }

    /**
     * Returns a single alarm class.
     *
     * @param alarmClassId Id that was returned in the Alarm Class object
     * @return The AlarmClassDto corresponding to the matching id
     */
    public AlarmClassDto getAlarmClass(String alarmClassId, Context context) {

        AlarmClassDto alarmClass = null;
        // Callers may pass an escaped id; stored DTO ids are unescaped, so both forms find the
        // same class. Returns null when nothing matches.
        String unescaped = SlotPath.unescape(alarmClassId);
        for (AlarmClassDto ac : getAlarmClasses(context)) {

            if (ac.getId().equals(unescaped)) {

                alarmClass = ac;
                break;
            }
        }

        return alarmClass;
    }

    /**
     * Updates the given Environet alarm class. Only updates the emails, not the alarms currently associated with it.
     *
     * @param template     The AlarmClass DTO to use to apply changes
     * @param alarmClassId The id (Niagara category name) of the alarm class to update
     * @return The alarm class's AlarmClassDto values after the update.
     */
    public AlarmClassDto updateAlarmClass(AlarmClassDto template, String alarmClassId, Context context) {

        if (alarmClassId == null) {

            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
        }

        if (template == null) {

            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
        }

        // Lookup happens before validation, so an unknown id is reported ahead of any template
        // error.
        BAlarmClass alarmClass = AlarmUtils.getAlarmClass(alarmClassId);

        if (alarmClass == null) {

            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_ID_NOT_FOUND, alarmClassId);
        }

        //do validations before updating anything
        validateTemplateForUpdate(template, alarmClass);

        //if the display name changed, set it now and regenerate the recipient subjects
        if(!alarmClass.getDisplayName(null).
        		equalsIgnoreCase(template.getName())){

            EnvironetUtils.setDisplayName(alarmClass, template.getName(), context);

            //fix up the recipient(s)
            if (template.getRecipient() != null) {
                // Subjects are rewritten on the template itself, so they reach the recipients
                // through updateEmailRecipient below.
                template.getRecipient().setSubject(LocaleService.formatMessage(
                        MessageKeys.ALARM_CLASS_DEFAULT_SUBJECT,
                        template.getName()));
            }

            if (template.getEscalation1Recipient() != null) {
                template.getEscalation1Recipient().setSubject(LocaleService.formatMessage(
                        MessageKeys.ALARM_CLASS_DEFAULT_SUBJECT_ESCALATION_1,
                        template.getName()));

            }

            if (template.getEscalation2Recipient() != null) {
                template.getEscalation2Recipient().setSubject(LocaleService.formatMessage(
                        MessageKeys.ALARM_CLASS_DEFAULT_SUBJECT_ESCALATION_2,
                        template.getName()));

            }

            if (template.getEscalation3Recipient() != null) {
                template.getEscalation3Recipient().setSubject(LocaleService.formatMessage(
                        MessageKeys.ALARM_CLASS_DEFAULT_SUBJECT_ESCALATION_3,
                        template.getName()));

            }
        }

        //get the email recipient linked to the alarm slot
        BEmailRecipient primaryRecipient = AlarmUtils.getEmailRecipient(alarmClass, BAlarmClass.alarm);

        //update the recipient from the template
        updateEmailRecipient(primaryRecipient, template.getRecipient());

        //link or unlink the SNMP recipient
        if (Boolean.TRUE.equals(template.getSendTraps())) {
            linkSnmpRecipient(alarmClass, BAlarmClass.alarm);
        } else {
            unlinkSnmpRecipient(alarmClass, BAlarmClass.alarm);
        }

        if (template.getEscalation1Recipient() != null) {

            BEmailRecipient recipient1 = AlarmUtils.getEmailRecipient(alarmClass, BAlarmClass.escalatedAlarm1);
            updateEmailRecipient(recipient1, template.getEscalation1Recipient());

            alarmClass.setEscalationLevel1Enabled(template.getEscalation1Recipient().isEnabled());
            // getTimeDelay is taken as milliseconds, matching convertEmailRecipientToDto, which
            // reports getMillis().
            alarmClass.setEscalationLevel1Delay(BRelTime.make(template.getEscalation1Recipient().getTimeDelay()));
        }

        if (template.getEscalation2Recipient() != null) {

            BEmailRecipient recipient2 = AlarmUtils.getEmailRecipient(alarmClass, BAlarmClass.escalatedAlarm2);
            updateEmailRecipient(recipient2, template.getEscalation2Recipient());

            alarmClass.setEscalationLevel2Enabled(template.getEscalation2Recipient().isEnabled());
            alarmClass.setEscalationLevel2Delay(BRelTime.make(template.getEscalation2Recipient().getTimeDelay()));
        }

        if (template.getEscalation3Recipient() != null) {

            BEmailRecipient recipient3 = AlarmUtils.getEmailRecipient(alarmClass, BAlarmClass.escalatedAlarm3);
            updateEmailRecipient(recipient3, template.getEscalation3Recipient());

            alarmClass.setEscalationLevel3Enabled(template.getEscalation3Recipient().isEnabled());
            alarmClass.setEscalationLevel3Delay(BRelTime.make(template.getEscalation3Recipient().getTimeDelay()));
        }

        //clear the cache for later gets
        cachedListAlarmClasses = null;

        // The cache was cleared above, so this reads the updated state back from Niagara.
        return getAlarmClass(alarmClassId, context);
    }

    /**
     * Create a new alarm class in Niagara based on the given DTO Template
     *
     * @param alarmClass - The DTO template to use
     * @param context    - The Context to get localizations with
     * @return The newly created alarm class (perhaps with newly generated identifiers) as a DTO
     */
    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClass, Context context) {

        //do validations before creating anything
        validateForCreate(alarmClass);

        BAlarmService alarmService = AlarmUtils.getAlarmService();
        // Add an alarm class
        BAlarmClass niagaraAlarmClass = new BAlarmClass();
        // The trailing "?" asks the alarm service to make the slot name unique, so the real id
        // must be read back from the returned property rather than taken from the DTO.
        String slotName = SlotPath.escape(alarmClass.getId()) + "?";
        Property added = alarmService.add(slotName, niagaraAlarmClass);

        if (added == null) {

            throw new RuntimeException("Error adding alarm class " + slotName + " to alarm service");
        }

        // Ids handed out to callers are always unescaped slot names; every lookup and removal
        // escapes them again before touching a slot.
        String categoryId = SlotPath.unescape(added.getName());

        try {

            //set the display name
            EnvironetUtils.setDisplayName(niagaraAlarmClass, alarmClass.getName(), context);

            //configure an email recipient
            createEmailRecipient(categoryId + EMAIL_RECIPIENT, BAlarmClass.alarm, niagaraAlarmClass, alarmService);

            createEmailRecipient(categoryId + EMAIL_RECIPIENT + "level1", BAlarmClass.escalatedAlarm1, niagaraAlarmClass, alarmService);
            createEmailRecipient(categoryId + EMAIL_RECIPIENT + "level2", BAlarmClass.escalatedAlarm2, niagaraAlarmClass, alarmService);
            createEmailRecipient(categoryId + EMAIL_RECIPIENT + "level3", BAlarmClass.escalatedAlarm3, niagaraAlarmClass, alarmService);

        } catch (Throwable t) {

            //if anything fails here, clean up
            deleteAlarmClass(categoryId);

            //rethrow
            throw t;
        }

        //clear the cache for later gets
        cachedListAlarmClasses = null;

        return getAlarmClass(categoryId, context);
    }

    /**
     * Remove a Niagara alarm class and associated components from a context.
     *
     * @param categoryId The id of the category to remove
     */
    public void deleteAlarmClass(String categoryId) {

        if (StringUtils.isNullOrBlank(categoryId)) {

            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
        }

        //set all the extensions back to default alarm class
        List<BAlarmSourceExt> extensionsToReset = EnvironetUtils.getAlarmExtensionsByAlarmClass(categoryId);

        //if something is set to delete the alarm class, set it to the default alarm class
        for (BAlarmSourceExt extension : extensionsToReset) {

            // The default name is passed unescaped because setAlarmClassOnExtension escapes it.
            setAlarmClassOnExtension(DEFAULT_ALARM_CLASS, extension);
        }

        //we need to reset snmpTraps to "info" alarm class
        List<BEnvironetSnmpTraps> trapsToReset = EnvironetUtils.getTrapReceivers();

        for (BEnvironetSnmpTraps trap : trapsToReset) {

            // Matching is case-insensitive here, while alarmClassExists and getAlarmClass match
            // ids exactly.
            if (trap.getTrapAlarmClass().equalsIgnoreCase(SlotPath.escape(categoryId))) {

                setAlarmClassOnSnmpTraps(INFO_ALARM_CLASS_ID, trap);
            }
        }

        BAlarmService alarmService = AlarmUtils.getAlarmService();

        String escapedCategoryId = SlotPath.escape(categoryId);

        //get the alarm class so we can remove all the email recipients associated with it
        BAlarmClass alarmClass = (BAlarmClass) alarmService.get(escapedCategoryId);

        // Remove the recipient
        for (Knob knob : alarmClass.getKnobs()) {
            if (knob.getTargetComponent() instanceof BEmailRecipient) {

                BEmailRecipient recipient = (BEmailRecipient) knob.getTargetComponent();
                // Removal goes by the recipient's own slot name, which is already escaped, so no
                // further escape is applied.
                alarmService.remove(recipient.getName());
            }
        }

        // Remove the alarmClass object.
        alarmService.remove(escapedCategoryId);

        //clear the cache for later gets
        cachedListAlarmClasses = null;
    }

    //check to see if the given category id exists
    boolean alarmClassExists(String alarmClassCategoryId) {

        if (alarmClassCategoryId == null) {

            return false;
        }

        // Goes through the cache with a null Context; only ids are compared here, so the Context
        // doesn't matter.
        QueryResult<AlarmClassDto> alarmClasses = getAlarmClasses(null, null);

        final List<String> alarmClassIds = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(alarmClasses.getResults())) {

            alarmClasses.getResults().forEach(alarmClass -> alarmClassIds.add(alarmClass.getId()));
        }

        // Exact, case-sensitive match against unescaped ids.
        return alarmClassIds.contains(alarmClassCategoryId);
    }

    //set the alarm class on a BDevice
    void setAlarmClassOnBDevice(String alarmClassCategoryId, BDevice bDevice) {

        // Callers pass unescaped ids; the stored alarm class name is the escaped slot name.
        alarmClassCategoryId = SlotPath.escape(alarmClassCategoryId);

        BAlarmSourceInfo alarmInfo = bDevice.getAlarmSourceInfo();

        if (alarmInfo == null) {

            throw new RuntimeException("Error getting alarm source info from BDevice");
        }

        alarmInfo.setAlarmClass(alarmClassCategoryId);
        // The info is set back so the change reaches the device.
        bDevice.setAlarmSourceInfo(alarmInfo);
    }

    //set the alarm class on an extension
    void setAlarmClassOnExtension(String alarmClassCategoryId, BAlarmSourceExt alarmExt) {

        alarmClassCategoryId = SlotPath.escape(alarmClassCategoryId);

        alarmExt.setAlarmClass(alarmClassCategoryId);
    }

    //set the alarm class on a BEnvironetSnmpTraps
    void setAlarmClassOnSnmpTraps(String alarmClassCategoryId, BEnvironetSnmpTraps snmpTraps) {

        alarmClassCategoryId = SlotPath.escape(alarmClassCategoryId);

        snmpTraps.setTrapAlarmClass(alarmClassCategoryId);
    }

    private List<AlarmClassDto> getAlarmClasses(Context cx) {

        // read once: another instance may clear the shared cache meanwhile
        List<AlarmClassDto> cached = cachedListAlarmClasses;
        if (cached != null) {

            return new ArrayList<>(cached);
        }

        List<AlarmClassDto> alarmClasses = new ArrayList<>();

        for (BAlarmClass bAlarmClass : AlarmUtils.getAlarmClasses()) {

            AlarmClassDto alarmClass = convertToDto(bAlarmClass, cx);

            alarmClasses.add(alarmClass);
        }

        cachedListAlarmClasses = alarmClasses;

        return new ArrayList<>(alarmClasses);
    }

    private void validateTemplateForUpdate(AlarmClassDto alarmClass, BAlarmClass currentAlarmClass) {

    	//only check for duplicate, and for change to default alarm class or info alarm class
    	if(currentAlarmClass == null ||
        		!currentAlarmClass.getDisplayName(null).
        		equalsIgnoreCase(alarmClass.getName())){

        	//cannot rename default or info alarm class
            String classId = currentAlarmClass != null
                    ? SlotPath.unescape(currentAlarmClass.getName()) : alarmClass.getId();
            if (DEFAULT_ALARM_CLASS.equalsIgnoreCase(classId)) {

                throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_RENAME_DEFAULT);

            } else if (INFO_ALARM_CLASS_ID.equalsIgnoreCase(classId)) {

                throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_RENAME_INFO);
            }

            //see if a different alarm class already has that name
            BAlarmService alarmService = AlarmUtils.getAlarmService();

            BAlarmClass[] childClasses = (BAlarmClass[]) alarmService.getChildren(BAlarmClass.class);

            for (BAlarmClass childClass : childClasses) {

                // The update target itself is never matched here, since its name already differs
                // from the new one.
                if (childClass.getDisplayName(null).equalsIgnoreCase(alarmClass.getName())) {

                    throw new InvalidParameterException(MessageKeys.ALARM_CLASS_ALREADY_EXISTS, alarmClass.getName());
                }
            }
        }

        // A null recipient passes; only a present one with a blank name is rejected.
        if (alarmClass.getRecipient() != null &&
                StringUtils.isNullOrBlank(alarmClass.getRecipient().getName())) {

            throw new InvalidParameterException(MessageKeys.EMAIL_MISSING_RECIPIENT_NAME);
        }
    }

    private void validateForCreate(AlarmClassDto alarmClass) {

        if (alarmClass == null) {

            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
        }

        validateTemplateForUpdate(alarmClass, null);
    }

    //create an email recipient and add it to the given alarm class
    private void createEmailRecipient(
            String emailCategoryId, Slot classSlot, BAlarmClass associatedAlarmClass, BAlarmService alarmService) {

        BEmailRecipient niagaraRecipient = new BEmailRecipient();

        //default to the standard outgoing account
        niagaraRecipient.setEmailAccount(OUTGOING_EMAIL);

        //need a DTO template so we can update consistently
        EmailRecipientDto recipient = new EmailRecipientDto();
        // New recipients start disabled, so a fresh class sends no email until it is configured.
        recipient.setEnabled(false);
        recipient.setRouteAck(true);
        recipient.setBody(LocaleService.formatMessage(MessageKeys.ALARM_CLASS_DEFAULT_BODY));

        //fix up the recipient
        if (classSlot == BAlarmClass.escalatedAlarm1) {

            associatedAlarmClass.setEscalationLevel1Enabled(recipient.isEnabled());
            // 5 * 60 * 1000 = 300000 ms. Each level uses its own delay: 5, 15 and 30 minutes.
            associatedAlarmClass.setEscalationLevel1Delay(BRelTime.make(5 * 60 * 1000)); //5 minute default delay
            // Subjects use the display name, so it must be set before this is called, as
            // createAlarmClass does.
            recipient.setSubject(LocaleService.formatMessage(MessageKeys.ALARM_CLASS_DEFAULT_SUBJECT_ESCALATION_1, associatedAlarmClass.getDisplayName(null)));

        } else if (classSlot == BAlarmClass.escalatedAlarm2) {

            associatedAlarmClass.setEscalationLevel2Enabled(recipient.isEnabled());
            associatedAlarmClass.setEscalationLevel2Delay(BRelTime.make(15 * 60 * 1000)); //15 minute default delay
            recipient.setSubject(LocaleService.formatMessage(MessageKeys.ALARM_CLASS_DEFAULT_SUBJECT_ESCALATION_2, associatedAlarmClass.getDisplayName(null)));

        } else if (classSlot == BAlarmClass.escalatedAlarm3) {

            associatedAlarmClass.setEscalationLevel3Enabled(recipient.isEnabled());
            associatedAlarmClass.setEscalationLevel3Delay(BRelTime.make(30 * 60 * 1000)); //30 minute default delay
            recipient.setSubject(LocaleService.formatMessage(MessageKeys.ALARM_CLASS_DEFAULT_SUBJECT_ESCALATION_3, associatedAlarmClass.getDisplayName(null)));

        } else {

            recipient.setSubject(LocaleService.formatMessage(MessageKeys.ALARM_CLASS_DEFAULT_SUBJECT, associatedAlarmClass.getDisplayName(null)));
        }

        // update with any additional specified values
        updateEmailRecipient(niagaraRecipient, recipient);

        //add to the list of recipients and link to the alarm class
        alarmService.add(SlotPath.escape(emailCategoryId), niagaraRecipient);

        //make the link so we can route alarms - note this is only done here the first time
        BLink link = niagaraRecipient.makeLink(associatedAlarmClass, classSlot, BAlarmRecipient.routeAlarm, null);
        //source the link from the alarm class handle ord
        link.setSourceOrd(associatedAlarmClass.getHandleOrd());
        //add the link to the niagara recipient
        niagaraRecipient.add(null, link);

        // Only the first console recipient is linked; if there is none, alarms of this class reach
        // email only.
        BConsoleRecipient[] consoleRecipients = (BConsoleRecipient[]) alarmService.getChildren(BConsoleRecipient.class);

        if(consoleRecipients != null && consoleRecipients.length > 0){

            BLink consoleLink = consoleRecipients[0].makeLink(associatedAlarmClass, classSlot, BAlarmRecipient.routeAlarm, null);
            //source the link from the alarm class handle ord
            consoleLink.setSourceOrd(associatedAlarmClass.getHandleOrd());
            //add the link to the console recipient
            consoleRecipients[0].add(null, consoleLink);
        }
    }

    //set properties on an email recipient from the given DTO
    private void updateEmailRecipient(BEmailRecipient bEmailRecipient, EmailRecipientDto emailRecipient) {

        // A null on either side does nothing, leaving the Niagara recipient as it was.
        if (bEmailRecipient != null && emailRecipient != null) {
            //basic fields
            bEmailRecipient.setRouteAcks(emailRecipient.isRouteAck());
            // The whole address list and both formats are replaced; fields left null in the DTO
            // are not skipped.
            bEmailRecipient.setTo(AlarmUtils.getEmailAddressList(emailRecipient.getEmailTos()));
            bEmailRecipient.setSubject(BFormat.make(emailRecipient.getSubject()));
            bEmailRecipient.setBody(BFormat.make(emailRecipient.getBody()));
        }
    }

    /**
     * Only this slot's links are searched, so a trap link on an escalation slot isn't found here.
     * Returns null when there is none.
     */
    private Knob getLinkedSnmpRecipientKnob(BAlarmClass alarmClass, Slot slot) {

        Knob[] knobs = alarmClass.getKnobs(slot);

        for (Knob knob : knobs) {
            if (knob.getTargetComponent() instanceof BEnvironetSnmpRecipient) {
                return knob;
            }
        }
        return null;
    }

    private void linkSnmpRecipient(BAlarmClass alarmClass, Slot slot) {

        // try to link to one global SnmpRecipient
        BEnvironetSnmpRecipient snmpRecipient = NiagaraConfigurationService.getNiagaraTrapSender();
        // With no trap sender configured, sendTraps=true quietly does nothing.
        if (snmpRecipient != null) {
            // Checking for an existing link stops repeated updates from adding duplicate links.
            if (getLinkedSnmpRecipientKnob(alarmClass, slot) == null) {

                BLink snmpLink = snmpRecipient.makeLink(alarmClass, slot, BAlarmRecipient.routeAlarm, null);
                snmpLink.setSourceOrd(alarmClass.getHandleOrd());
                snmpRecipient.add(null, snmpLink);
            }
        }
    }

    private void unlinkSnmpRecipient(BAlarmClass alarmClass, Slot slot) {

        Knob linkedSnmpRecipientKnob = getLinkedSnmpRecipientKnob(alarmClass, slot);
        if (linkedSnmpRecipientKnob != null) {

            // The link is owned by the target recipient, so it is removed from there.
            linkedSnmpRecipientKnob.getTargetComponent().remove(linkedSnmpRecipientKnob.getLink());
        }
    }

    private AlarmClassDto convertToDto(BAlarmClass bAlarmClass, Context cx) {

        AlarmClassDto alarmClass = new AlarmClassDto();

        alarmClass.setId(SlotPath.unescape(bAlarmClass.getName()));
        alarmClass.setName(bAlarmClass.getDisplayName(cx));
        alarmClass.setTotalAlarmCount(bAlarmClass.getTotalAlarmCount());
        alarmClass.setOpenAlarmCount(bAlarmClass.getOpenAlarmCount());
        alarmClass.setInAlarmCount(bAlarmClass.getInAlarmCount());
        alarmClass.setUnackedCount(bAlarmClass.getUnackedAlarmCount());

        long lastAlarmTime = bAlarmClass.getTimeOfLastAlarm().getMillis();

        // A time of zero or less means no alarm has occurred yet, and lastAlarmTime then stays
        // unset.
        if (lastAlarmTime > 0) {

            alarmClass.setLastAlarmTime(new Date(lastAlarmTime));
        }

        BEmailRecipient emailRecipient = AlarmUtils.getEmailRecipient(bAlarmClass, BAlarmClass.alarm);
        alarmClass.setRecipient(convertEmailRecipientToDto( emailRecipient, cx));

        BEnvironetSnmpRecipient snmpRecipient = AlarmUtils.getSnmpRecipient(bAlarmClass, BAlarmClass.alarm);
        // sendTraps reflects only whether the primary alarm slot has an SNMP recipient.
        alarmClass.setSendTraps(snmpRecipient != null);


        BEmailRecipient emailRecipient1 = AlarmUtils.getEmailRecipient(bAlarmClass, BAlarmClass.escalatedAlarm1);
        alarmClass.setEscalation1Recipient(convertEmailRecipientToDto( emailRecipient1, bAlarmClass.getEscalationLevel1Enabled(), bAlarmClass.getEscalationLevel1Delay(), cx));

        BEmailRecipient emailRecipient2 = AlarmUtils.getEmailRecipient(bAlarmClass, BAlarmClass.escalatedAlarm2);
        alarmClass.setEscalation2Recipient(convertEmailRecipientToDto( emailRecipient2, bAlarmClass.getEscalationLevel2Enabled(), bAlarmClass.getEscalationLevel2Delay(), cx));

        BEmailRecipient emailRecipient3 = AlarmUtils.getEmailRecipient(bAlarmClass, BAlarmClass.escalatedAlarm3);
        alarmClass.setEscalation3Recipient(convertEmailRecipientToDto( emailRecipient3, bAlarmClass.getEscalationLevel3Enabled(), bAlarmClass.getEscalationLevel3Delay(), cx));

        return alarmClass;
    }

    private EmailRecipientDto convertEmailRecipientToDto(BEmailRecipient bEmailRecipient, boolean enabled, BRelTime timeDelay, Context cx) {

        EmailRecipientDto emailRecipientDto = convertEmailRecipientToDto( bEmailRecipient, cx);

        // With no email recipient on the escalation slot, the DTO is null, and the class's enabled
        // flag and delay are not reported.
        if (emailRecipientDto != null) {

            emailRecipientDto.setEnabled(enabled);
            emailRecipientDto.setTimeDelay(timeDelay.getMillis());
        }

        return emailRecipientDto;
    }

    private EmailRecipientDto convertEmailRecipientToDto(BEmailRecipient bEmailRecipient, Context cx) {

        EmailRecipientDto emailRecipient = null;

        if(bEmailRecipient != null){

            emailRecipient = new EmailRecipientDto();

            emailRecipient.setName(bEmailRecipient.getDisplayName(cx));
            emailRecipient.setRouteAck(bEmailRecipient.getRouteAcks());
            emailRecipient.setEmailTos(getEmailAddresses(bEmailRecipient.getTo()));
            emailRecipient.setSubject(bEmailRecipient.getSubject().toString());
            emailRecipient.setBody(bEmailRecipient.getBody().toString());
        }

        return emailRecipient;
    }

    private List<EmailRecipientDto.EmailAddress> getEmailAddresses(BEmailAddressList emailAddresses) {

        List<EmailRecipientDto.EmailAddress> emailAddressList = new ArrayList<>();

        for (BEmailAddress emailAddress : emailAddresses.getAddresses()) {

            EmailRecipientDto.EmailAddress address = new EmailRecipientDto.EmailAddress();

            address.setEmailName(emailAddress.getPersonal());
            address.setEmailAddress(emailAddress.getAddress());

            emailAddressList.add(address);
        }

        return emailAddressList;
    }
}
