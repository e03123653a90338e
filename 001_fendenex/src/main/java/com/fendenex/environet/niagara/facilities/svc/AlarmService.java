/*
 * Presents the station's alarm records as AlarmDto objects and lets callers read them, acknowledge
 * them, add notes to them and clear them. Each of these works either on one record found by
 * category id or on a batch chosen by a Query filter. Batch operations first resolve the matching
 * records in getAlarmRecordsForQuery, then apply updateAlarmRecord or deleteAlarmRecord to each
 * record. Failures are collected per record in a BatchResultDto, so one bad record does not stop
 * the batch. convertToDto has a minimal mode, used only for in-memory date filtering, and a full
 * mode that also fills point, device, value, state and facet fields. The only shared state is the
 * lazily created singleton.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.PointUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BFormat;

public class AlarmService
{

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AlarmService instance;

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private AlarmService()
    {

    }

    public static AlarmService getInstance()
    {
        if (instance == null)
        {
            instance = new AlarmService();
        }
        return instance;
    }

    /**
     * Returns null rather than throwing when no record has this category id; a found record gets
     * the full conversion.
     */
    public AlarmDto getAlarm(String categoryId, Context context) throws IOException
    {
        AlarmDto alarmDto = null;
        BAlarmRecord alarmRecord = AlarmUtils.getAlarmRecord(categoryId);
        if (alarmRecord != null)
        {
            alarmDto = convertToDto(alarmRecord, context);
        }
        return alarmDto;
    }

    /**
     * Every alarm is fully converted before the query is applied, so whatever the query selects is
     * decided in memory over all alarms.
     */
    public QueryResult<AlarmDto> getAlarms(Query query, Context context)
    {
        List<AlarmDto> alarmDtoList = new ArrayList<AlarmDto>();
        Cursor<BAlarmRecord> alarmCursor = AlarmUtils.getAllAlarms();
        while (alarmCursor.next())
        {
            BAlarmRecord alarmRecord = alarmCursor.get();
            alarmDtoList.add(convertToDto(alarmRecord, context));
        }
        return Query.executeQuery(query, alarmDtoList);
    }

    /**
     * Rejects a null id or template with InvalidParameterException and an unknown id with
     * EntityNotFoundException; the returned dto is rebuilt from the record after the update.
     */
    public AlarmDto updateAlarm(AlarmDto template, String categoryId, Context context) throws IOException
    {
        if (categoryId == null)
        {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }
        if (template == null)
        {
            throw new InvalidParameterException(MessageKeys.ALARM_NULL_DEFINITION);
        }
        BAlarmRecord alarmRecord = AlarmUtils.getAlarmRecord(categoryId);
        if (alarmRecord == null)
        {
            throw new EntityNotFoundException("An alarm with the categoryId '" + categoryId + "' was not found.");
        }
        updateAlarmRecord(alarmRecord, template, context);
        // this will make sure any changes triggered by the ack, ie ack note, are taken into account
        return convertToDto(alarmRecord, context);
    }

    /**
     * A filter is required. A RuntimeException for one record is logged and stored with that
     * record's uuid and source, and the loop moves on, so numberProcessed can end up below
     * numberMatched. An exception thrown while resolving the records is not caught here.
     */
    public BatchResultDto updateAlarms(Query query, AlarmDto template, Context ctx)
    {
        BatchResultDto batchResultDto = new BatchResultDto();
        if (query == null || query.getFilter() == null)
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        List<BAlarmRecord> alarmRecordList = getAlarmRecordsForQuery(query);
        batchResultDto.setNumberMatched(alarmRecordList.size());

        for (BAlarmRecord alarmRecord : alarmRecordList)
        {
            try
            {
                updateAlarmRecord(alarmRecord, template, ctx);
                batchResultDto.increaseNumberProcessed();
            }
            catch (RuntimeException ex)
            {
                EnvironetLogging.coreError(AlarmService.class, "Error updating alarm: " + alarmRecord.getSource().toString(ctx), ex);
                batchResultDto.addErrorMessage(alarmRecord.getUuid().toString(ctx),
                                               alarmRecord.getSource().toString(ctx),
                                               ex.getMessage());
            }
        }
        return batchResultDto;
    }

    /**
     * Validates like updateAlarm. An IOException from the lookup propagates as is, while one from
     * clearing arrives as a RuntimeException from deleteAlarmRecord.
     */
    public void deleteAlarm(String categoryId, Context context) throws IOException
    {
        if (categoryId == null)
        {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }
        BAlarmRecord alarmRecord = AlarmUtils.getAlarmRecord(categoryId);
        if (alarmRecord == null)
        {
            throw new EntityNotFoundException("An alarm with the categoryId '" + categoryId + "' was not found.");
        }
        deleteAlarmRecord(alarmRecord, context);
    }

    public BatchResultDto deleteAlarms(Query query, Context ctx)
    {
        if (query == null || query.getFilter() == null)
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        List<BAlarmRecord> alarmRecordList = getAlarmRecordsForQuery(query);
        return getBatchResultDto(alarmRecordList, ctx);
    }
    
    /**
     * A null component is reported with the same null-filter message key as the query overload.
     */
    public BatchResultDto deleteAlarms(BComponent component, Context ctx)
    {
        if (component == null)
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        List<BAlarmRecord> alarmRecordList = AlarmUtils.getAlarmsForDevice(component);
        return getBatchResultDto(alarmRecordList, ctx);
    }
    
    /**
     * Works on the newCopy results from getAllAlarmRecords; when there are no alarms it returns a
     * new empty list.
     */
    public List<AlarmDto> getAllAlarms(Context ctx)
    {
        List<BAlarmRecord> alarmsList = getAllAlarmRecords();
        if (alarmsList.isEmpty())
        {
            return new ArrayList<AlarmDto>();
        }
        return alarmsList.
                stream().
                map(a -> convertToDto(a, ctx)).
                collect(Collectors.toList());
    }

    /**
     * Clears each record and counts successes, logging and recording any RuntimeException in the
     * same way updateAlarms does.
     */
    private BatchResultDto getBatchResultDto(List<BAlarmRecord> alarmRecordList, Context ctx)
    {
        BatchResultDto batchResultDto = new BatchResultDto();
        batchResultDto.setNumberMatched(alarmRecordList.size());

        for (BAlarmRecord alarmRecord : alarmRecordList)
        {
            try
            {
                deleteAlarmRecord(alarmRecord, ctx);
                batchResultDto.increaseNumberProcessed();
            }
            catch (RuntimeException ex)
            {
                EnvironetLogging.coreError(AlarmService.class, "Error deleting alarm: " + alarmRecord.getSource().toString(ctx), ex);
                batchResultDto.addErrorMessage(alarmRecord.getUuid().toString(ctx),
                                               alarmRecord.getSource().toString(ctx),
                                               ex.getMessage());
            }
        }
        return batchResultDto;
    }


    /**
     * Each record is added as the result of newCopy rather than as the cursor's own object.
     */
    private List<BAlarmRecord> getAllAlarmRecords()
    {
        List<BAlarmRecord> alarmsList = new ArrayList<BAlarmRecord>();
        Cursor<BAlarmRecord> alarmCursor = AlarmUtils.getAllAlarms();
        while (alarmCursor.next())
        {
            BAlarmRecord alarmRecord = alarmCursor.get();
            alarmsList.add((BAlarmRecord) alarmRecord.newCopy());
        }
        return alarmsList;
    }

    /**
     * Gathers records from two id prefilters, then optionally narrows them by alarmTime. For
     * example, an IN filter on categoryId with [a, b], where b does not exist, yields only a's
     * record. If an alarmTime prefilter is also present, a is kept only when query.filterList
     * accepts its dto.
     */
    private List<BAlarmRecord> getAlarmRecordsForQuery(Query query)
    {
        List<BAlarmRecord> alarmRecordsList = new ArrayList<BAlarmRecord>();
        // Values of this filter are encoded summary ids; each is decoded into source ords, and all
        // alarms of that source are added.
        String filterName = "alarmSummaryCategoryId";
        List<String> catIds = getFilterList(query, filterName);
        for (String categoryId : catIds)
        {
            BOrdList source = AlarmSummaryService.decodeAlarmSummaryCategoryId(categoryId);
            Cursor<BAlarmRecord> cursor = AlarmUtils.getAlarmsForSource(source);
            alarmRecordsList.addAll(getAlarmsFromCursor(cursor));
        }
        
        // Unknown category ids are skipped silently. An IOException is rethrown unchecked, so
        // callers see a RuntimeException.
        filterName = "categoryId";
        catIds = getFilterList(query, filterName);
        for (String categoryId : catIds)
        {
            try
            {
                BAlarmRecord alarmRecord = AlarmUtils.getAlarmRecord(categoryId);
                if (alarmRecord != null)
                {
                    alarmRecordsList.add(alarmRecord);
                }
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
        
        // check if there is a date prefilter.
        // If so need to get every alarm and filter by date.
        if (query.getFiltersForPrefiltering("alarmTime").isEmpty())
        {
            // Without an alarmTime prefilter, the id-based list is returned as it is, even when
            // empty.
            return alarmRecordsList;
        }
        
        // alarm list might be empty if no other prefilter matched any alarm
        if (alarmRecordsList.isEmpty())
        {
            // For example, a query whose only prefilter is alarmTime leaves both id lists empty,
            // so the date test then runs over every alarm.
            alarmRecordsList = getAllAlarmRecords();
        }
        List<AlarmDto> filterDtoList = new ArrayList<AlarmDto>();
        // filterList runs against minimal dtos, so only fields set before the getMinimal return
        // can affect which records survive.
        Map<String, BAlarmRecord> entityMap = createEntityMapAndDtoList(alarmRecordsList, filterDtoList);
        List<AlarmDto> filteredList = query.filterList(filterDtoList);
        alarmRecordsList = new ArrayList<BAlarmRecord>();
        if (!filteredList.isEmpty())
        {
            // This effectively final copy is needed for the lambda. Records are found again by
            // categoryId, the uuid string set in convertToDto.
            List<BAlarmRecord> finalAlarmRecordsList = alarmRecordsList;
            filteredList.forEach(dto -> finalAlarmRecordsList.add(entityMap.get(dto.getCategoryId())));
        }
        return alarmRecordsList;
    }

    /**
     * Fills the caller's dtoList in record order and keys the map by uuid; when two records share
     * a uuid, the map keeps the later one. The null context is passed through to every uuid and
     * name conversion.
     */
    private Map<String, BAlarmRecord> createEntityMapAndDtoList(List<BAlarmRecord> entityList, List<AlarmDto> dtoList)
    {
        Map<String, BAlarmRecord> entityMap = new HashMap<String, BAlarmRecord>();
        for (BAlarmRecord entity : entityList)
        {
            AlarmDto dto = convertToDto(entity, null, true);
            dtoList.add(dto);
            entityMap.put(dto.getCategoryId(), entity);
        }
        return entityMap;
    }

    /**
     * Ids are extracted only when there is exactly one prefilter for the name and it is an IN
     * filter but not a NOT IN filter. Any other shape yields an empty list, so that filter
     * contributes no records here. The cast assumes the IN list holds strings.
     */
    private List<String> getFilterList(Query query, String filterName)
    {
        List<String> catIds = new ArrayList<String>();
        List<Query.QueryFilter> catIdFilters = query.getFiltersForPrefiltering(filterName);
        if (catIdFilters != null && catIdFilters.size() == 1 && catIdFilters.get(0) instanceof Query.QueryInFilter
                && !(catIdFilters.get(0) instanceof Query.QueryNotInFilter))
        {
            Query.QueryInFilter filter = (Query.QueryInFilter) catIdFilters.get(0);
            catIds = (List<String>) filter.getList();
        }
        return catIds;
    }

    /**
     * A null cursor gives an empty list; otherwise each record is added as its newCopy result.
     */
    private List<BAlarmRecord> getAlarmsFromCursor(Cursor<BAlarmRecord> cursor)
    {
        List<BAlarmRecord> alarmRecordList = new ArrayList<BAlarmRecord>();
        if (cursor == null)
        {
            return alarmRecordList;
        }
        while (cursor.next())
        {
            BAlarmRecord alarmRecord = cursor.get();
            alarmRecord = (BAlarmRecord) alarmRecord.newCopy();
            alarmRecordList.add(alarmRecord);
        }
        return alarmRecordList;
    }

    /**
     * Acknowledges only when the template says acknowledged and the record is not yet
     * acknowledged. A template with acknowledged false never un-acknowledges a record. Notes are
     * then appended. For example, template notes [{createdTime set}, {"ok", no time}, {"  ", no
     * time}] add only "ok", stamped with the current time.
     */
    private void updateAlarmRecord(BAlarmRecord alarmRecord, AlarmDto template, Context context)
    {
        // Also decides, through shouldAddRemoteAcknowledgeNote, whether an "Acknowledged remotely"
        // note may be added.
        boolean requiresAcknowledge = template.isAcknowledged() && !alarmRecord.isAcknowledged();
        if (requiresAcknowledge)
        {
            if (template.getAcknowledgedBy() == null)
            {
                // Thrown before anything is changed, so a missing acknowledger leaves both the
                // acknowledgement and the notes untouched.
                throw new RuntimeException("Acknowledged by was not set.");
            }
            AlarmUtils.ackAlarm(alarmRecord, template.getAcknowledgedBy());
        }
        if (template.getNotes() != null)
        {
            // only add new notes, throw away any notes that have a createdTime.
            List<AlarmDto.Note> notesToAdd = new ArrayList<AlarmDto.Note>();
            for(AlarmDto.Note note : template.getNotes())
            {
                if (note.getCreatedTime() == null && note.getNote() != null && !note.getNote().trim().isEmpty())
                {
                    if (shouldAddRemoteAcknowledgeNote(note, requiresAcknowledge))
                    {
                        AlarmDto.Note copyNote = new AlarmDto.Note();
                        copyNote.setNote(note.getNote());
                        copyNote.setCreatedBy(note.getCreatedBy());
                        copyNote.setCreatedTime(new Date());
                        notesToAdd.add(copyNote);
                    }
                }
            }
            if (!notesToAdd.isEmpty())
            {
                // Read after the acknowledgement step, so the saved list starts from the record's
                // notes as they stand at that point.
                List<AlarmDto.Note> existingNotes = AlarmUtils.getNotes(alarmRecord, context);
                existingNotes.addAll(notesToAdd);
                try
                {
                    AlarmUtils.setNotes(alarmRecord, existingNotes);
                }
                catch (IOException e)
                {
                    // Wrapped unchecked so that the batch loops catch it as a per-record error.
                    throw new RuntimeException("Error saving Alarm Record: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Return false if this is a remote acknowledge note while no acknowledge is required,
     * so that such a note is not added again.
     */
    private boolean shouldAddRemoteAcknowledgeNote(AlarmDto.Note note, boolean requiresAcknowledge)
    {
        // Case-sensitive substring test. For example, a note "Acknowledged remotely by ops" is
        // skipped when the record was already acknowledged, and kept when this call performs the
        // acknowledgement.
        return (!note.getNote().contains("Acknowledged remotely") || requiresAcknowledge);
    }

    /**
     * Logs and rethrows as RuntimeException, which getBatchResultDto counts as a per-record error.
     */
    private void deleteAlarmRecord(BAlarmRecord alarmRecord, Context context)
    {
        try
        {
            AlarmUtils.clearAlarm(alarmRecord, context);
        }
        catch (IOException e)
        {
            EnvironetLogging.coreError(AlarmService.class, "Error clearing alarm record.", e);
            throw new RuntimeException("Error clearing alarm record: " + e.getMessage());
        }
    }

    /**
     * Get the whole dto, not just the fields needed for filtering.
     */
    public AlarmDto convertToDto(BAlarmRecord alarmRecord, Context context)
    {
        return convertToDto(alarmRecord, context, false);
    }
    /**
     * When getMinimal is set, get only the essentials, for filtering purposes.
     */
    private AlarmDto convertToDto(BAlarmRecord alarmRecord, Context context, boolean getMinimal)
    {
        // A null record gives a null dto.
        if (alarmRecord == null)
        {
            return null;
        }
        AlarmDto alarmDto = new AlarmDto();

        // The uuid string serves as the category id; getAlarmRecord accepts it, and the entity map
        // in getAlarmRecordsForQuery is keyed by it.
        alarmDto.setCategoryId(alarmRecord.getUuid().toString(context));
        alarmDto.setAlertState(AlarmUtils.getAlertState(alarmRecord).name());
        alarmDto.setSource(AlarmUtils.getAlarmSourceName(alarmRecord, context));
        alarmDto.setAlarmTime(new Date(alarmRecord.getTimestamp().getMillis()));
        alarmDto.setAcknowledgementRequired(alarmRecord.getAckRequired());
        boolean acknowledged = alarmRecord.isAcknowledged();
        alarmDto.setAcknowledged(acknowledged);
        if (acknowledged)
        {
            alarmDto.setAcknowledgedBy(alarmRecord.getUser());
        }
        alarmDto.setAlarmClass(new AlarmClassService().getAlarmClass(alarmRecord.getAlarmClass(), context));
        long lastUpdateTime = alarmRecord.getLastUpdate().getMillis();
        // A lastUpdate of zero or less is treated as unset, and the field is left null.
        if (lastUpdateTime > 0L)
        {
            alarmDto.setLastUpdateTime(new Date(lastUpdateTime));
        }
        alarmDto.setAlarmSummaryCategoryId(AlarmSummaryService.encodeAlarmSummaryCategoryId(alarmRecord));
        alarmDto.setAlarmType(AlarmUtils.getAlarmType(alarmRecord));
        // Minimal mode stops here and skips the source lookups, unit conversion and facet reads
        // below.
        if (getMinimal)
        {
            return alarmDto;
        }

        alarmDto.setSourceState(alarmRecord.getSourceState().toString(context));

        BIAlarmSource alarmSource = AlarmUtils.getAlarmSource(alarmRecord);

        BComponent device = null;
        BControlPoint point = null;
        // Handles three kinds of source: a point's alarm extension, a device, and an SNMP traps
        // component. Any other source leaves point and device null, so only record-level fields,
        // value and state details are filled.
        if (alarmSource instanceof BAlarmSourceExt)
        {
            point = ((BAlarmSourceExt) alarmSource).getParentPoint();
            if (point != null)
            {
                device = EnvironetUtils.getDeviceForComponentManually(point);
                // Looks up the child slot named "StatExt" and casts it; without it the point id
                // stays unset while the point name is still filled.
                BStatExt statExt = (BStatExt)point.get("StatExt");
                if (statExt != null)
                {
                    alarmDto.setPointId(statExt.getUuid());
                }
                alarmDto.setPoint(point.getDisplayName(context));
            }
        }
        else if (alarmSource instanceof BDevice)
        {
            device = (BDevice) alarmSource;
            alarmDto.setDevice(device.getDisplayName(context));
        }
        else if (alarmSource instanceof BEnvironetSnmpTraps)
        {
            BEnvironetSnmpTraps trapsComponent = (BEnvironetSnmpTraps) alarmSource;
            // The device is taken as the parent component of the traps component's parent.
            device = trapsComponent.getParent().getParentComponent();
            // need to set the device name from the source,
            // but rack / circuit / facility come from path
            alarmDto.setDevice(device.getDisplayName(context));
        }

        if (device != null)
        {
            // When device data exists, it replaces the device name set above with the stored
            // device name and adds location, rack, circuit, tenant and group fields.
            setDeviceData(alarmDto, device);
        }

        setAlarmValue(alarmDto, alarmRecord, point, context);

        setAlarmStateDetails(alarmDto, alarmRecord, context);

        return alarmDto;
    }

    private void setDeviceData(AlarmDto alarmDto, BComponent device)
    {
        BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
        if (deviceData != null)
        {
            alarmDto.setCollectionId(deviceData.getUuid());
            alarmDto.setLocation(deviceData.getLocation());
            alarmDto.setDevice(deviceData.getDeviceName());
            alarmDto.setCircuit(deviceData.getCircuitName());
            alarmDto.setRack(deviceData.getRackName());
            alarmDto.setTenant(deviceData.getTenantName());
            alarmDto.setTenantId(deviceData.getTenantId());
            alarmDto.setGroupPath(deviceData.getGroupPath());
        }
    }

    /**
     * Double values are converted to the point's display units only when the source is a point;
     * every other value is shown through its plain toString with context.
     */
    private void setAlarmValue(AlarmDto alarmDto, BAlarmRecord alarmRecord, BControlPoint point, Context context)
    {
        BObject alarmValue = alarmRecord.getAlarmValue();
        if (alarmValue != null)
        {
            if ((point != null) && (alarmValue instanceof BDouble))
            {
                alarmValue = BDouble.make(PointUtils.convertValueToDisplayUnits(PointUtils.getUnits(point),
                                                                                ((BDouble) alarmValue).getDouble()));
            }

            alarmDto.setValue(alarmValue.toString(context));
        }
    }

    /**
     * Duration runs from the alarm timestamp to normalTime, or to the current time while the alarm
     * has not returned to normal. For example, a timestamp of 10:00:00 and a normal time of
     * 10:05:00 give 300000 ms; an alarm that is still active gives a larger value on each call.
     * Info alerts never get a normal time.
     */
    private void setAlarmStateDetails(AlarmDto alarmDto, BAlarmRecord alarmRecord, Context context)
    {
        BObject fromState = alarmRecord.getAlarmFacet("fromState");
        if (fromState != null)
        {
            alarmDto.setFromState(fromState.toString(context));
        }
        
        BObject toState = alarmRecord.getAlarmFacet("toState");
        if (toState != null)
        {
            alarmDto.setToState(toState.toString(context));
        }

        long normalTime = alarmRecord.getNormalTime().getMillis();
        long durationMillis = normalTime > 0L
                ? normalTime - alarmRecord.getTimestamp().getMillis()
                : new Date().getTime() - alarmRecord.getTimestamp().getMillis();
        alarmDto.setDuration(durationMillis);

        long ackTime = alarmRecord.getAckTime().getMillis();
        if (ackTime > 0L)
        {
            alarmDto.setAcknowledgedTime(new Date(ackTime));
        }
        if (normalTime > 0 && !isInfoAlert(alarmDto.getAlertState()))
        {
            alarmDto.setNormalTime(new Date(normalTime));
        }
        setOptionalFields(alarmDto, alarmRecord, context);
    }

    /**
     * Compares enum names because the dto stores the alert state as the name string set in
     * convertToDto.
     */
    private boolean isInfoAlert(String alertState)
    {
        return AlarmUtils.AlertState.INFO_ACKED.name().equals(alertState)
                || AlarmUtils.AlertState.INFO_UNACKED.name().equals(alertState);
    }

    /**
     * msgText is treated as a BFormat pattern resolved against the record, so its placeholders are
     * filled from record values. Unlike the other facets, details is converted without the
     * context. Each missing facet leaves its field null.
     */
    private void setOptionalFields(AlarmDto alarmDto, BAlarmRecord alarmRecord, Context context)
    {
        BObject msgText = alarmRecord.getAlarmFacet("msgText");
        if (msgText != null)
        {
            alarmDto.setMessage(BFormat.make(msgText.toString(context)).format(alarmRecord, context));
        }
        BObject instructions = alarmRecord.getAlarmFacet("instructions");
        if (instructions != null)
        {
            alarmDto.setInstructions(instructions.toString(context));
        }
        BObject details = alarmRecord.getAlarmFacet("details");
        if (details != null)
        {
            alarmDto.setDetails(details.toString());
        }
        
        alarmDto.setNotes(AlarmUtils.getNotes(alarmRecord, context));
        
        BObject lowLimit = alarmRecord.getAlarmFacet("lowLimit");
        if (lowLimit != null)
        {
            alarmDto.setLowLimit(lowLimit.toString(context));
        }
        BObject highLimit = alarmRecord.getAlarmFacet("highLimit");
        if (highLimit != null)
        {
            alarmDto.setHighLimit(highLimit.toString(context));
        }        
    }
}
