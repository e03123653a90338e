/*
 * Builds maintenance data sets from two kinds of Niagara objects, task values and schedules. Each
 * generic builder hook checks the runtime type and hands off to a private overload.
 * getAllInstances gathers the objects; createDataSet and buildEntry then turn each one into a data
 * set and fill its entries by selector name. For a schedule, start, end and duration come from its
 * next valid time and its length. Objects of any other type get null ids and names and no values.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.maintenanceScheduler.BSchedule;
import com.fendenex.environet.maintenanceScheduler.BTaskValue;
import com.fendenex.environet.maintenanceScheduler.MaintenanceSchedulerUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public class MaintenanceDtoBuilder extends NiagaraDtoBuilder<BObject> {

    /**
     * Has no zone field, so output is wall-clock text in the JVM default time zone, without
     * milliseconds or offset.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    MaintenanceDtoBuilder(Context cx) {
        super(cx);
    }

    @Override
    protected DataSetDto createDataSet(BObject maintenanceTask) {
        DataSetDto dataSetDto = new DataSetDto();
        dataSetDto.setMaintenanceName(getDisplayName(maintenanceTask));
        if (maintenanceTask instanceof BTaskValue) {
            dataSetDto.setMaintenanceActualStart(dateFormat.format(new Date(((BTaskValue) maintenanceTask).getActualStart().getMillis())));
        } else if (maintenanceTask instanceof BSchedule) {
            dataSetDto.setMaintenanceActualStart(dateFormat.format(new Date(((BSchedule) maintenanceTask).getNextValidTime().getMillis())));
        }
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.MAINTENANCE;
    }

    @Override
    public String getCategoryId(BObject maintenanceTask) {
        if (maintenanceTask instanceof BTaskValue) {
            return getCategoryId((BTaskValue) maintenanceTask);
        } else if (maintenanceTask instanceof BSchedule) {
            return getCategoryId((BSchedule) maintenanceTask);
        } else {
            return null;
        }
    }

    @Override
    public String getDisplayName(BObject maintenanceTask) {
        if (maintenanceTask instanceof BTaskValue) {
            return getDisplayName((BTaskValue) maintenanceTask);
        } else if (maintenanceTask instanceof BSchedule) {
            return getDisplayName((BSchedule) maintenanceTask);
        } else {
            return null;
        }
    }

    @Override
    public List<BObject> getAllInstances(Query dataSetQuery) {
        List<String> categoryIds = getCategoryIdsFromQuery(dataSetQuery);

        List<BObject> tasks = new ArrayList<>();
        tasks.addAll(MaintenanceSchedulerUtils.getClosedTasks());
        tasks.addAll(MaintenanceSchedulerUtils.getTasks(categoryIds));
        tasks.addAll(MaintenanceSchedulerUtils.getSchedules(categoryIds));
        return tasks;
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entryDto, BObject maintenanceTask, DataSetQuery.EntrySelector entrySelector) {
        if (maintenanceTask instanceof BTaskValue) {
            buildEntry(entryDto, (BTaskValue) maintenanceTask, entrySelector);
        } else if (maintenanceTask instanceof BSchedule) {
            buildEntry(entryDto, (BSchedule) maintenanceTask, entrySelector);
        }
    }

    private String getCategoryId(BTaskValue maintenanceTask) {
        return maintenanceTask.getUuid();
    }

    private String getCategoryId(BSchedule schedule) {
        return schedule.getUuid();
    }

    private String getDisplayName(BTaskValue maintenanceTask) {
        return maintenanceTask.getTaskName();
    }

    private String getDisplayName(BSchedule schedule) {
        return schedule.getScheduleName();
    }

    private void buildEntry(DataSetDto.Entry entryDto, BTaskValue maintenanceTask, DataSetQuery.EntrySelector entrySelector) {
        // Tries the selector name against each maintenance entry name in turn. The first match
        // fills the list, and an unmatched name stores null. Timestamps are built from epoch
        // milliseconds by DateTimeUtils.getLocalTimeStamp.
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();
        if (CategoryEntry.MAINTENANCE.NAME.equalsName(entryName)) {
            values = createSingleValueList(getDisplayName(maintenanceTask));
        } else if (CategoryEntry.MAINTENANCE.SCHEDULED_START.equalsName(entryName)) {
            values = createSingleValueList(DateTimeUtils.getLocalTimeStamp(maintenanceTask.getScheduledStart().getMillis()));
        } else if (CategoryEntry.MAINTENANCE.SCHEDULED_END.equalsName(entryName)) {
            values = createSingleValueList(DateTimeUtils.getLocalTimeStamp(maintenanceTask.getScheduledEnd().getMillis()));
        } else if (CategoryEntry.MAINTENANCE.SCHEDULED_DURATION.equalsName(entryName)) {
            // The duration is in milliseconds, written as a decimal string. For example, a start
            // of 1,000 and an end of 3,601,000 gives "3600000".
            long duration = maintenanceTask.getScheduledEnd().getMillis() - maintenanceTask.getScheduledStart().getMillis();
            values = createSingleValueList(Long.toString(duration));
        } else if (CategoryEntry.MAINTENANCE.ACTUAL_START.equalsName(entryName)) {
            values = createSingleValueList(DateTimeUtils.getLocalTimeStamp(maintenanceTask.getActualStart().getMillis()));
        } else if (CategoryEntry.MAINTENANCE.ACTUAL_END.equalsName(entryName)) {
            // The actual end and the actual duration both come back as an empty string until the
            // task has an actual end.
            values = getActualEndValues(maintenanceTask);
        } else if (CategoryEntry.MAINTENANCE.ACTUAL_DURATION.equalsName(entryName)) {
            values = getActualDurationValues(maintenanceTask);
        } else if (CategoryEntry.MAINTENANCE.STATUS.equalsName(entryName)) {
            values = createSingleValueList(LocaleService.formatEnum(maintenanceTask.getTaskStatus()));
        } else if (CategoryEntry.MAINTENANCE.DEVICES.equalsName(entryName)) {
            values = getDevicesValues(maintenanceTask);
        }

        entryDto.setValues(values);
    }

    private void buildEntry(DataSetDto.Entry entryDto, BSchedule schedule, DataSetQuery.EntrySelector entrySelector) {
        // No actual start, end or duration entry is handled for schedules, so those names fall
        // through and store null values.
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();
        if (CategoryEntry.MAINTENANCE.NAME.equalsName(entryName)) {
            values = createSingleValueList(getDisplayName(schedule));
        } else if (CategoryEntry.MAINTENANCE.SCHEDULED_START.equalsName(entryName)) {
            values = createSingleValueList(DateTimeUtils.getLocalTimeStamp(schedule.getNextValidTime().getMillis()));
        } else if (CategoryEntry.MAINTENANCE.SCHEDULED_END.equalsName(entryName)) {
            // The end is derived as next valid time plus schedule length. For example, 10,000 +
            // 5,000 gives 15,000 ms.
            long scheduledEnd = schedule.getNextValidTime().getMillis() + schedule.getLength().getMillis();
            values = createSingleValueList(DateTimeUtils.getLocalTimeStamp(scheduledEnd));
        } else if (CategoryEntry.MAINTENANCE.SCHEDULED_DURATION.equalsName(entryName)) {
            values = createSingleValueList(Long.toString(schedule.getLength().getMillis()));
        } else if (CategoryEntry.MAINTENANCE.STATUS.equalsName(entryName)) {
            // Every schedule reports the scheduled state, whatever its own settings.
            values = createSingleValueList(LocaleService.formatEnum(MaintenanceEventDto.State.SCHEDULED));
        } else if (CategoryEntry.MAINTENANCE.DEVICES.equalsName(entryName)) {
            values = getDevicesValues(schedule);
        }

        entryDto.setValues(values);
    }

    private List<DataSetDto.Entry.Value> getActualEndValues(BTaskValue maintenanceTask) {
        String value = "";
        // The check is a reference comparison against BAbsTime.NULL. Without it, an unset end
        // would be formatted as a timestamp.
        if (maintenanceTask.getActualEnd() != BAbsTime.NULL) {
            value = DateTimeUtils.getLocalTimeStamp(maintenanceTask.getActualEnd().getMillis());
        }

        return createSingleValueList(value);
    }

    private List<DataSetDto.Entry.Value> getActualDurationValues(BTaskValue maintenanceTask) {
        String value = "";
        if (maintenanceTask.getActualEnd() != BAbsTime.NULL) {
            // The actual start is not checked against NULL here. An end of 9,000 and a start of
            // 2,000 gives "7000".
            long actualDuration = maintenanceTask.getActualEnd().getMillis() - maintenanceTask.getActualStart().getMillis();
            value = Long.toString(actualDuration);
        }

        return createSingleValueList(value);
    }

    private List<DataSetDto.Entry.Value> getDevicesValues(BTaskValue maintenanceTask) {
        // The device paths become one collection value rather than one value per device.
        List<String> devicePaths = MaintenanceSchedulerUtils.getDevicePaths(maintenanceTask);
        return createCollectionValueList(devicePaths);
    }

    private List<DataSetDto.Entry.Value> getDevicesValues(BSchedule schedule) {
        List<String> devicePaths = MaintenanceSchedulerUtils.getDevicePaths(schedule);
        return createCollectionValueList(devicePaths);
    }
}
