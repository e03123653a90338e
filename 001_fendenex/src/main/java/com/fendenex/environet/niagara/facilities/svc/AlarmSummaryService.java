package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.fendenex.environet.util.AlarmUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BFormat;

/**
 *
 *   This class provides an abstracted interface to access rolled up Summary Alarm data from the Niagara instance.
 *
 */
public class AlarmSummaryService
{
    private AlarmClassService alarmClassSvc;

    public AlarmSummaryService()
    {
        alarmClassSvc = new AlarmClassService();
    }

    /**
     * Returns null when the id matches no records or the cursor is null. The id must be URL-safe
     * Base64 without padding, as made by encodeAlarmSummaryCategoryId.
     */
    public AlarmSummaryDto getAlarmSummary(String categoryId, Context cx)
    {
        AlarmSummaryDto alarmSummary = null;
        BOrdList source = decodeAlarmSummaryCategoryId(categoryId);

        // Iterate over the alarms for this source and roll them up into one summary
        Cursor unackedCursor = AlarmUtils.getAlarmsForSource(source);

        if(unackedCursor != null)
        {
            while(unackedCursor.next())
            {
                Object obj = unackedCursor.get();

                if (obj instanceof BAlarmRecord)
                {
                    BAlarmRecord alarmRecord = (BAlarmRecord)obj;

                    // The first record seeds the summary with zero counts and a NORMAL_ACKED
                    // state; every record, that one included, is then folded in below, so the
                    // first is counted once.
                    if(alarmSummary == null)
                    {
                        alarmSummary = convertToDto(alarmRecord, cx);
                    }

                    // now update with the alarm data
                    updateAlarmSummaryWithRecord(alarmSummary, alarmRecord, cx);
                }
            }
        }

        if(alarmSummary != null)
        {
            // Notes come from the newest record only, and are sorted oldest first by creation
            // time.
            alarmSummary.getNotes().sort(Comparator.comparing(AlarmDto.Note::getCreatedTime));
        }

        return alarmSummary;
    }

    /**
     * Records without a source are skipped. The query sees one summary per distinct BOrdList, and
     * HashMap order is not kept, so any ordering must come from the query itself.
     */
    public QueryResult<AlarmSummaryDto> getAlarmSummaries(Query query, Context cx)
    {
        Map<BOrdList, AlarmSummaryDto> alarmSummaryMap = new HashMap<>();

        // Iterate over all alarms and roll them up into one summary per alarm source
        Cursor unackedCursor = AlarmUtils.getAllAlarms();

        // No null check on this cursor, unlike getAlarmSummary.
        while(unackedCursor.next())
        {
            Object obj = unackedCursor.get();

            if (obj instanceof BAlarmRecord)
            {
                BAlarmRecord alarmRecord = (BAlarmRecord)obj;

                // Check if we have seen this alarm source yet
                BOrdList source = alarmRecord.getSource();
                if (source != null)
                {
                    AlarmSummaryDto alarmSummary;
                    if (alarmSummaryMap.containsKey(source))
                    {
                        alarmSummary = alarmSummaryMap.get(source);
                    }
                    else
                    {
                        alarmSummary = convertToDto(alarmRecord, cx);

                        // Update the hashmap
                        alarmSummaryMap.put(source, alarmSummary);
                    }

                    // now update with the alarm data
                    updateAlarmSummaryWithRecord(alarmSummary, alarmRecord, cx);
                }
            }
        }

        List<AlarmSummaryDto> alarmSummaryDtoArrayList = new ArrayList<>(alarmSummaryMap.values());
        for(AlarmSummaryDto alarmSummary:alarmSummaryDtoArrayList)
        {
            alarmSummary.getNotes().sort(Comparator.comparing(AlarmDto.Note::getCreatedTime));
        }
        return Query.executeQuery(query, alarmSummaryDtoArrayList);
    }

    /**
     *
     *   convertToDto(BAlarmRecord alarmRecord, Context cx)
     *
     *   This method converts a BAlarmRecord object to a AlarmSummaryDto.
     *
     */
    private AlarmSummaryDto convertToDto(BAlarmRecord alarmRecord, Context cx)
    {
        AlarmSummaryDto alarmSummary = null;

        if(alarmRecord != null)
        {
            alarmSummary = new AlarmSummaryDto();

            // Point Specific Things
            alarmSummary.setCategoryId(encodeAlarmSummaryCategoryId(alarmRecord));
            alarmSummary.setSource(AlarmUtils.getAlarmSourceName(alarmRecord, cx));
            alarmSummary.setAlarmType(AlarmUtils.getAlarmType(alarmRecord).name());

            // Need to get the Alarm Source to check for the Alarm Class
            BIAlarmSource biSource = AlarmUtils.getAlarmSource(alarmRecord);
            BComponent device = null;

            // The Alarm Source Extensions have the reference to the parent point, which
            // is what we need to populate the alarm summary
            if(biSource instanceof BAlarmSourceExt)
            {
                BAlarmSourceExt alarmSourceExt = (BAlarmSourceExt)biSource;
                BControlPoint parentPoint = alarmSourceExt.getParentPoint();

                if (parentPoint != null)
                {
                    alarmSummary.setPoint(PointService.convertToDto(parentPoint, cx));

                    // Set the parent collection id
                    alarmSummary.setCollectionId(alarmSummary.getPoint().getCollectionId());

                    // Looked up by slot name; a point without these slots leaves the matching
                    // class unset.
                    BAlarmSourceExt alarmExt = (BAlarmSourceExt)parentPoint.get("AlarmExt");
                    BAlarmSourceExt warningExt = (BAlarmSourceExt)parentPoint.get("WarningExt");

                    if(warningExt != null)
                    {
                        alarmSummary.setWarningClass(alarmClassSvc.getAlarmClass(warningExt.getAlarmClass(), cx));
                    }

                    if(alarmExt != null)
                    {
                        alarmSummary.setAlarmClass(alarmClassSvc.getAlarmClass(alarmExt.getAlarmClass(), cx));
                    }
                }
            }
            else if(biSource instanceof BDevice)
            {
                device = (BDevice)biSource;

                alarmSummary.setAlarmClass(alarmClassSvc.getAlarmClass(alarmRecord.getAlarmClass(), cx));
            }
            else if(biSource instanceof BEnvironetSnmpTraps)
            {
                BEnvironetSnmpTraps traps = (BEnvironetSnmpTraps)biSource;
                // The trap component sits two levels under its device: its parent, then that
                // parent's component.
                device = traps.getParent().getParentComponent();

                alarmSummary.setAlarmClass(alarmClassSvc.getAlarmClass(traps.getTrapAlarmClass(), cx));
            }

            // For device-level sources a bare PointDto is made only to carry the device, location
            // and collection id.
            if(device != null)
            {
                DeviceDto deviceDto = DeviceService.convertToDto(device, cx);
                alarmSummary.setPoint(new PointDto());
                alarmSummary.getPoint().setDevice(deviceDto);
                alarmSummary.getPoint().setLocation(deviceDto.getLocation());
                alarmSummary.getPoint().setCollectionId(deviceDto.getCollectionId());

                alarmSummary.setCollectionId(deviceDto.getCollectionId());
            }

            // Neutral start values: counts zero, acknowledged true and ack-required false until a
            // record says otherwise, lowest alert state so any record can raise it.
            alarmSummary.setAckedCount(0);
            alarmSummary.setUnackedCount(0);
            alarmSummary.setAcknowledged(true);
            alarmSummary.setAckRequired(false);
            alarmSummary.setAlertState(AlarmUtils.AlertState.NORMAL_ACKED.name());
            alarmSummary.setNotes(new ArrayList<>());
        }

        return alarmSummary;
    }


    /**
     * Folds one record into the summary. The acknowledged flag and ack-required only move from
     * true to false and false to true, and the alert and source states only rise.
     */
    private void updateAlarmSummaryWithRecord(AlarmSummaryDto alarmSummary,
                                              BAlarmRecord alarmRecord,
                                              Context cx)
    {
        // Create a hashmap that we can use to check whether or not any source states are
        // higher than the current source state of the alarm history
        Map<String,Integer> sourceStateMap = new HashMap<>();

        // Populate the hash map - NOTE - this needs to be locale sensitive
        for(int i = 0; i < 4; i++)
        {
            BSourceState sourceState = BSourceState.make(i);
            sourceStateMap.put(sourceState.toString(cx), i);
        }

        // Increment the number of acked or unacked alarms
        if(alarmRecord.isAcknowledged())
        {
            alarmSummary.setAckedCount(alarmSummary.getAckedCount() + 1);
        }
        else
        {
            alarmSummary.setUnackedCount(alarmSummary.getUnackedCount() + 1);
            alarmSummary.setAcknowledged(false);
        }

        // If this alarm is not acknowledged and requires it, then set the ack required flag
        if(!alarmRecord.isAcknowledged() && (alarmRecord.getAckRequired()))
        {
                alarmSummary.setAckRequired(true);
        }

        // Get the current alert state for the alarm, and compare it to the the alert state for the
        // alarm summary. We want to ensure that we always return the highest priority alert state
        // to the client.
        AlarmUtils.AlertState alertState = AlarmUtils.getAlertState(alarmRecord);
        AlarmUtils.AlertState alarmSummaryAlertState = AlarmUtils.AlertState.valueOf(alarmSummary.getAlertState());

        // This relies on AlertState being declared from lowest to highest priority.
        if(alertState.ordinal() > alarmSummaryAlertState.ordinal())
        {
            alarmSummary.setAlertState(alertState.name());
        }

        // Check the source state of the alarm record. If this source state is of a higher
        // severity than the source state already set on the alarm history, then update it.
        // NOTE - need to handle the internationalization piece here.
        BSourceState alarmSourceState = alarmRecord.getSourceState();

        if(alarmSummary.getSourceState() == null)
        {
            alarmSummary.setSourceState(alarmSourceState.toString(cx));
        }
        else
        {
            if(alarmSourceState.getOrdinal() > sourceStateMap.get(alarmSummary.getSourceState()).intValue())
            {
                // Using the source state hashmap, compare the current value for the history alarm record
                // with the value from the alarm record value. If the ordinal of the record is larger than
                // that which is stored in the history record, then set the history record to the value
                // from the alarm record.
                alarmSummary.setSourceState(alarmSourceState.toString(cx));
            }
        }

        // Now check the last alarm time. The last alarm time for the summary record needs to be set to
        // the timestamp for the most recent alarm. We also need to hold the message, source and notes
        // from that most recent alarm record.
        Date alarmTime = new Date(alarmRecord.getTimestamp().getMillis());
        // Equal timestamps also replace, so among records with the same time the one read last
        // wins.
        if((alarmSummary.getLastAlarmTime() == null) ||
                (alarmTime.after(alarmSummary.getLastAlarmTime())) ||
                (alarmTime.equals(alarmSummary.getLastAlarmTime())))
        {
            alarmSummary.setLastAlarmTime(alarmTime);
            // We have to extract the msgText facet properly
            BObject msgText = alarmRecord.getAlarmFacet("msgText");

            // msgText is a format pattern; formatting it against the record fills in its fields.
            // With no msgText the message of an earlier newest record is kept.
            if(msgText != null)
            {
                alarmSummary.setMessage(BFormat.make(msgText.toString(cx)).format(alarmRecord, cx));
            }
            alarmSummary.setSource(AlarmUtils.getAlarmSourceName(alarmRecord, cx));
            alarmSummary.setNotes(AlarmUtils.getNotes(alarmRecord, cx));
            alarmSummary.setAlarmType(AlarmUtils.getAlarmType(alarmRecord).name());
        }

        // Set the last acknowledge time even if it is null
        Date ackTime = new Date(alarmRecord.getAckTime().getMillis());
        // Only acknowledged records move the last ack time and user.
        if((alarmRecord.isAcknowledged()) && ((alarmSummary.getLastAckTime() == null) ||
                (ackTime.after(alarmSummary.getLastAckTime())) ||
                (ackTime.equals(alarmSummary.getLastAckTime()))))
        {
            alarmSummary.setLastAckTime(ackTime);
            alarmSummary.setLastAckBy(alarmRecord.getUser());
        }

        // Set the last normal time even if it is null
        Date normalTime = new Date(alarmRecord.getNormalTime().getMillis());

        // If the alert state is Info, we don't want to use that normal time
        if(((alarmSummary.getLastNormalTime() == null) ||
                (normalTime.after(alarmSummary.getLastNormalTime())) ||
                (normalTime.equals(alarmSummary.getLastNormalTime()))) &&
                (alertState != AlarmUtils.AlertState.INFO_ACKED) &&
                (alertState != AlarmUtils.AlertState.INFO_UNACKED))
        {
            alarmSummary.setLastNormalTime(normalTime);
        }

        // Set the last update time even if it is null
        Date updateTime = new Date(alarmRecord.getLastUpdate().getMillis());
        if((alarmSummary.getLastUpdateTime() == null) ||
                (updateTime.after(alarmSummary.getLastUpdateTime())) ||
                (updateTime.equals(alarmSummary.getLastUpdateTime())))
        {
            alarmSummary.setLastUpdateTime(updateTime);
        }
    }

    /**
     * Round trip: the source ord list becomes a string, then URL-safe Base64 without "=" padding
     * so the id can sit in a URL path; decodeAlarmSummaryCategoryId reverses it. Both ends use the
     * platform default charset.
     */
    static String encodeAlarmSummaryCategoryId(BAlarmRecord record)
    {
        String ordListStr = record.getSource().encodeToString();

        // Note that padding "=" must be dropped for URL safe id handling
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ordListStr.getBytes());
    }

    static BOrdList decodeAlarmSummaryCategoryId(String id)
    {
        // Throws IllegalArgumentException when the id is not valid Base64.
        byte[] data = Base64.getUrlDecoder().decode(id);

        return BOrdList.make(new String(data));
    }
}
