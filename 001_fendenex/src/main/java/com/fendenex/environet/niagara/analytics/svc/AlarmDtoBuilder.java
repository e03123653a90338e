/*
 * Turns alarm records from the alarm service into analytics data sets for the alarm category. The
 * base builder calls createDataSet to copy the alarm's source, time, location and tenant fields
 * onto a new data set. It then calls buildEntry once per requested entry, which maps the entry
 * name to a single formatted value from the same alarm. Time-difference entries are computed here
 * as millisecond gaps between two alarm timestamps.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.niagara.facilities.svc.AlarmService;

import java.util.List;

import javax.baja.sys.Context;

public class AlarmDtoBuilder extends NiagaraDtoBuilder<AlarmDto>
{
    /**
     * Taken once from AlarmService.getInstance() when the builder is constructed, and used for
     * every call to getAllInstances.
     */
    private AlarmService alarmService;

    AlarmDtoBuilder(Context cx)
    {
        super(cx);
        alarmService = AlarmService.getInstance();
    }

    @Override
    protected DataSetDto createDataSet(AlarmDto alarmDto)
    {
        DataSetDto dataSetDto = new DataSetDto();

        // Set all attributes except for the entries
        dataSetDto.setAlarmSource(alarmDto.getSource());
        dataSetDto.setAlarmTime(alarmDto.getAlarmTime());

        dataSetDto.setRackName(alarmDto.getRack());
        dataSetDto.setCircuitName(alarmDto.getCircuit());
        dataSetDto.setDeviceName(alarmDto.getDevice());
        dataSetDto.setSiteName(alarmDto.getLocation());

        // Tenant name and tenant ID are added only when present, so an alarm without a tenant
        // leaves these lists without an entry instead of holding a null.
        if (alarmDto.getTenant() != null)
        {
            dataSetDto.addTenantName(alarmDto.getTenant());
        }

        // Get the tenant IDs
        if (alarmDto.getTenantId() != null)
        {
            dataSetDto.addTenantId(alarmDto.getTenantId());
        }

        dataSetDto.setGroupPath(alarmDto.getGroupPath());
        dataSetDto.setPath(alarmDto.getSource());

        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.ALARM;
    }

    @Override
    public String getCategoryId(AlarmDto alarmDto) {
        return alarmDto.getCategoryId();
    }

    @Override
    public String getDisplayName(AlarmDto alarmDto) {
        return alarmDto.getSource();
    }

    @Override
    public List<AlarmDto> getAllInstances(Query dataSetQuery) {
        return alarmService.getAllAlarms(cx);
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entryDto, AlarmDto alarmDto, DataSetQuery.EntrySelector entrySelector) {
        // Stays null when the entry name matches none of the branches below, so an unknown entry
        // ends up with null values instead of an empty list.
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();

        if (CategoryEntry.ALARM.DATE_TIME.equalsName(entryName))
        {
            values = createSingleValueList(DateTimeUtils.getLocalTimeStamp(alarmDto.getAlarmTime()));
        } else if (CategoryEntry.ALARM.SOURCE.equalsName(entryName))
        {
            // Goes through getDisplayName, so any change to the display name also changes this
            // entry.
            values = createSingleValueList(getDisplayName(alarmDto));
        } else if (CategoryEntry.ALARM.RETURN_DATE_TIME.equalsName(entryName))
        {
            values = createSingleValueList(DateTimeUtils.getLocalTimeStamp(alarmDto.getNormalTime()));
        } else if (CategoryEntry.ALARM.DURATION.equalsName(entryName))
        {
            values = getDurationValues(alarmDto);
        } else if (CategoryEntry.ALARM.ACK_DATE_TIME.equalsName(entryName))
        {
            values = createSingleValueList(DateTimeUtils.getLocalTimeStamp(alarmDto.getAcknowledgedTime()));
        } else if (CategoryEntry.ALARM.TIME_TO_ACK.equalsName(entryName))
        {
            values = getTimeToAckValues(alarmDto);
        } else if (CategoryEntry.ALARM.ALARM_VALUE.equalsName(entryName))
        {
            // A null field is replaced by an empty string, so the entry still holds exactly one
            // value.
            values = createSingleValueList(alarmDto.getValue() != null ? alarmDto.getValue() : "");
        } else if (CategoryEntry.ALARM.ACKED_USER.equalsName(entryName))
        {
            values = createSingleValueList(alarmDto.getAcknowledgedBy());
        } else if (CategoryEntry.ALARM.DEVICE.equalsName(entryName))
        {
            values = createSingleValueList(alarmDto.getDevice() != null ? alarmDto.getDevice() : "");
        } else if (CategoryEntry.ALARM.RACK.equalsName(entryName))
        {
            values = createSingleValueList(alarmDto.getRack() != null ? alarmDto.getRack() : "");
        } else if (CategoryEntry.ALARM.GROUP.equalsName(entryName))
        {
            values = createSingleValueList(alarmDto.getGroupPath() != null ? alarmDto.getGroupPath() : "");
        } else if (CategoryEntry.ALARM.LOCATION.equalsName(entryName))
        {
            values = createSingleValueList(alarmDto.getLocation() != null ? alarmDto.getLocation() : "");
        } else if (CategoryEntry.ALARM.CIRCUIT.equalsName(entryName))
        {
            values = createSingleValueList(alarmDto.getCircuit() != null ? alarmDto.getCircuit() : "");
        } else if (CategoryEntry.ALARM.TENANT_NAME.equalsName(entryName))
        {
            values = createSingleValueList(alarmDto.getTenant() != null ? alarmDto.getTenant() : "");
        } else if (CategoryEntry.ALARM.TENANT_ID.equalsName(entryName))
        {
            values = createSingleValueList(alarmDto.getTenantId() != null ? alarmDto.getTenantId() : "");
        } else if (CategoryEntry.ALARM.POINT.equalsName(entryName))
        {
            values = createSingleValueList(alarmDto.getPoint() != null ? alarmDto.getPoint() : "");
        } else if (CategoryEntry.ALARM.ALARM_TYPE.equalsName(entryName))
        {
            // The alarm type enum is passed through LocaleService.formatEnum before it is stored.
            values = createSingleValueList(LocaleService.formatEnum(alarmDto.getAlarmType()));
        }

        entryDto.setValues(values);
    }

    /**
     * Returns the gap between return-to-normal time and alarm time as a decimal millisecond
     * string, for example alarm at 1000 and normal at 61000 gives "60000". If either time is null,
     * the single value is an empty string.
     */
    private List<DataSetDto.Entry.Value> getDurationValues(AlarmDto alarmDto)
    {
        long duration;
        String value = "";

        if (alarmDto.getNormalTime() != null && alarmDto.getAlarmTime() != null)
        {
            duration = alarmDto.getNormalTime().getTime() - alarmDto.getAlarmTime().getTime();
            value = Long.toString(duration);
        }

        return(createSingleValueList(value));
    }

    /**
     * Same as getDurationValues, but measured from the alarm time to the acknowledgement time; an
     * unacknowledged alarm gives an empty string.
     */
    private List<DataSetDto.Entry.Value> getTimeToAckValues(AlarmDto alarmDto)
    {
        String value = "";
        if (alarmDto.getAcknowledgedTime() != null && alarmDto.getAlarmTime() != null)
        {
            long duration = alarmDto.getAcknowledgedTime().getTime() - alarmDto.getAlarmTime().getTime();
            value = Long.toString(duration);
        }

        return(createSingleValueList(value));
    }
}
