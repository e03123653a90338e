/*
 * Turns points fetched from the point service into analytics data sets. getAllInstances loads the
 * points, narrowed to the ids a query allows for categoryId when it gives any. createDataSet turns
 * one point into a DataSetDto header, and buildEntry fills one requested entry with values and an
 * optional unit. buildEntry reads the point's alarm, warning and history configuration with null
 * guards, so a missing config mostly yields an empty string. The live value entry goes to a
 * separate builder, and the history record capacity is rendered through a helper that writes a
 * fixed marker when capacity is unlimited.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.PointStatusBooleanState;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; Lombok generates a constructor that takes the final pointService
 * field, so Spring injects it there.
 */
@Service
@RequiredArgsConstructor
public class PointDtoBuilder extends DtoBuilder<PointDto> {

    /**
     * Supplies the points for getAllInstances and the boolean status state for the BOOLEAN_STATUS
     * entry.
     */
    private final PointService pointService;

    /**
     * Written in place of a number for the history record capacity entry when the history config
     * marks capacity as unlimited.
     */
    private static final String UNLIMITED_RECORD_CAPACITY = "UNLIMITED";

    @Override
    protected DataSetDto createDataSet(PointDto pointDto) {
        // Only identity and placement fields are copied. Each related object is optional, and a
        // null one just leaves its field unset. The site name comes from the location's name,
        // while the group contributes its path.
        DataSetDto dataSetDto = new DataSetDto();
        dataSetDto.setPointName(pointDto.getName());
        dataSetDto.setPath(pointDto.getPointPath());
        if (pointDto.getLocation() != null) {
            dataSetDto.setSiteName(pointDto.getLocation().getName());
        }
        if (pointDto.getDevice() != null) {
            dataSetDto.setDeviceName(pointDto.getDevice().getName());
        }
        if (pointDto.getCircuit() != null) {
            dataSetDto.setCircuitName(pointDto.getCircuit().getName());
        }
        if (pointDto.getRack() != null) {
           dataSetDto.setRackName((pointDto.getRack().getName()));
        }
        if (pointDto.getTenant() != null) {
            // The tenant name is added whenever a tenant is present, but its id only when
            // non-null, so a tenant without an id adds a name and no id.
            TenantDto pointTenant = pointDto.getTenant();
            dataSetDto.addTenantName(pointTenant.getName());
            if (pointTenant.getTenantId() != null) {
                dataSetDto.addTenantId(pointTenant.getTenantId());
            }
        }
        if (pointDto.getGroup() != null) {
            dataSetDto.setGroupPath((pointDto.getGroup().getPath()));
        }
        // The point status is wrapped in a new ComponentStatusDto, with only its overall value
        // set.
        ComponentStatusDto componentStatusDto = new ComponentStatusDto();
        componentStatusDto.setOverall(pointDto.getStatus());
        dataSetDto.setStatus(componentStatusDto);
        return dataSetDto;
    }

    /**
     * Marks data sets built here as the POINT category.
     */
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.POINT;
    }

    @Override
    public String getCategoryId(PointDto pointDto) {
        // The point id is the category id, which is the same id that getAllInstances filters on
        // when the query supplies categoryId prefilter values.
        return pointDto.getId();
    }

    @Override
    public String getDisplayName(PointDto pointDto) {
        return pointDto.getName();
    }

    public List<PointDto> getAllInstances(Query dataSetQuery) {
        // A null query, or one with no allowed categoryId values, leaves pointQuery unfiltered, so
        // every point the service returns is used. Otherwise an IN filter on id applies: for
        // example, allowed values p1 and p2 give id IN (p1, p2).
        Query pointQuery = new Query();
        if (dataSetQuery!=null) {
            List<String> ids = dataSetQuery.<String>getAllowedPrefilterValues("categoryId", String.class);
            if (CollectionUtils.isNotEmpty(ids)) {
                Query.QueryInFilter filter = new Query.QueryInFilter("id", ids);
                pointQuery.setFilter(filter);
            }
        }
        QueryResult<PointDto> results = pointService.getPoints(pointQuery);
        // A null QueryResult from the service becomes an empty list instead of being passed on as
        // null.
        return results!=null?results.getResults():new ArrayList<>();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entryDto, PointDto pointDto, DataSetQuery.EntrySelector entrySelector) {
        // values and units stay null unless a branch sets them, so an entry name that matches no
        // branch ends with both written to the entry as null.
        List<DataSetDto.Entry.Value> values = null;
        String units = null;
        String entryName = entrySelector.getEntryName();
        PointDto pointEntry = null;
        // The three config objects are read once up front, and each branch checks its own config
        // for null before reading from it.
        PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
        PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
        PointDto.HistoryConfig historyConfig = pointDto.getHistoryConfig();

        // Branches are tried in order with equalsName against the requested entry name, and the
        // first match wins.
        if (CategoryEntry.POINT.NAME.equalsName(entryName)) {
            values = createSingleValueList(pointDto.getName());
        } else if (CategoryEntry.POINT.STATUS.equalsName(entryName)) {
            // Status, type and units are enums, turned into display text through
            // LocaleService.formatEnum.
            values = createSingleValueList(LocaleService.formatEnum(pointDto.getStatus()));
        } else if (CategoryEntry.POINT.VALUE.equalsName(entryName)) {
            // VALUE sets no values here; it only records the point so that the live value path at
            // the end is taken.
            pointEntry = pointDto;
        } else if (CategoryEntry.POINT.TYPE.equalsName(entryName)) {
            values = createSingleValueList(LocaleService.formatEnum(pointDto.getType()));
        } else if (CategoryEntry.POINT.UNITS.equalsName(entryName)) {
            values = createSingleValueList(LocaleService.formatEnum(pointDto.getUnits()));
        } else if (CategoryEntry.POINT.DEVICE.equalsName(entryName)) {
            // Device, rack, group and circuit entries use the related object's path, while
            // location and tenant entries use its name. A missing relation yields an empty string.
            values = createSingleValueList(pointDto.getDevice() != null ? pointDto.getDevice().getPath() : "");
        } else if (CategoryEntry.POINT.RACK.equalsName(entryName)) {
            values = createSingleValueList(pointDto.getRack() != null ? pointDto.getRack().getPath() : "");
        } else if (CategoryEntry.POINT.GROUP.equalsName(entryName)) {
            values = createSingleValueList(pointDto.getGroup() != null ? pointDto.getGroup().getPath() : "");
        } else if (CategoryEntry.POINT.LOCATION.equalsName(entryName)) {
            values = createSingleValueList(pointDto.getLocation() != null ? pointDto.getLocation().getName() : "");
        } else if (CategoryEntry.POINT.TENANT_NAME.equalsName(entryName)) {
            values = createSingleValueList(pointDto.getTenant() != null ? pointDto.getTenant().getName() : "");
        } else if (CategoryEntry.POINT.TENANT_ID.equalsName(entryName)) {
            values = createSingleValueList(pointDto.getTenant() != null ? pointDto.getTenant().getTenantId() : "");
        } else if (CategoryEntry.POINT.CIRCUIT.equalsName(entryName)) {
            values = createSingleValueList(pointDto.getCircuit() != null ? pointDto.getCircuit().getPath() : "");
        } else if (CategoryEntry.POINT.ALARM_ENABLED.equalsName(entryName)) {
            // Flags are turned into text with String.valueOf, so an enabled alarm reads "true".
            values = createSingleValueList(alarmConfig!=null? String.valueOf(alarmConfig.getEnabled()):"");
        } else if (CategoryEntry.POINT.ALARM_VALUES.equalsName(entryName)) {
            // Alarm values form a multi-valued entry, and a missing alarm config gives an empty
            // list rather than a single empty string.
            values = createCollectionValueList(alarmConfig!=null? alarmConfig.getAlarmValues(): new ArrayList<>());
        } else if (CategoryEntry.POINT.WARNING_LOW_LIMIT_ENABLED.equalsName(entryName)) {
            values = createSingleValueList(warningConfig!=null? String.valueOf(warningConfig.getLowLimitEnabled()):"");
        } else if (CategoryEntry.POINT.WARNING_HIGH_LIMIT_ENABLED.equalsName(entryName)) {
            values = createSingleValueList(warningConfig!=null? String.valueOf(warningConfig.getHighLimitEnabled()):"");
        } else if (CategoryEntry.POINT.ALARM_LOW_LIMIT_ENABLED.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig!=null? String.valueOf(alarmConfig.getLowLimitEnabled()):"");
        } else if (CategoryEntry.POINT.ALARM_HIGH_LIMIT_ENABLED.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig!=null? String.valueOf(alarmConfig.getHighLimitEnabled()):"");
        } else if (CategoryEntry.POINT.WARNING_LOW_LIMIT.equalsName(entryName)) {
            // Limit entries carry the point's unit symbol, so a limit is shown in the same unit as
            // the point itself.
            values = createSingleValueList(warningConfig!=null? warningConfig.getLowLimit():"");
            // Like the config objects, the units are read with a null check, so a point with
            // no units leaves them unset.
            units = pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null;
        } else if (CategoryEntry.POINT.WARNING_HIGH_LIMIT.equalsName(entryName)) {
            values = createSingleValueList(warningConfig!=null? warningConfig.getHighLimit():"");
            units = pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null;
        } else if (CategoryEntry.POINT.ALARM_LOW_LIMIT.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig!=null? alarmConfig.getLowLimit():"");
            units = pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null;
        } else if (CategoryEntry.POINT.ALARM_HIGH_LIMIT.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig!=null? alarmConfig.getHighLimit():"");
            units = pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null;
        } else if (CategoryEntry.POINT.WARNING_ALARM_CLASS.equalsName(entryName)) {
            // The warning and alarm class entries take the name of the class object held in the
            // matching config.
            values = createSingleValueList(warningConfig != null ? warningConfig.getAlarmClass().getName() : "");
        } else if (CategoryEntry.POINT.ALARM_CLASS.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig != null ? alarmConfig.getAlarmClass().getName() : "");
        } else if (CategoryEntry.POINT.WARNING_TIME_DELAY.equalsName(entryName)) {
            values = createSingleValueList(warningConfig!=null? String.valueOf(warningConfig.getTimeDelay()):"");
            // Time delays get a fixed unit of ms instead of the point's own units.
            units = "ms";
        } else if (CategoryEntry.POINT.ALARM_TIME_DELAY.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig!=null? String.valueOf(alarmConfig.getTimeDelay()):"");
            units = "ms";
        } else if (CategoryEntry.POINT.WARNING_DEADBAND.equalsName(entryName)) {
            // Deadbands, like the limits and the history change tolerance, take the point's unit
            // symbol.
            values = createSingleValueList(warningConfig!=null? String.valueOf(warningConfig.getDeadband()):"");
            units = pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null;
        } else if (CategoryEntry.POINT.ALARM_DEADBAND.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig!=null? String.valueOf(alarmConfig.getDeadband()):"");
            units = pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null;
        } else if (CategoryEntry.POINT.WARNING_MESSAGE.equalsName(entryName)) {
            values = createSingleValueList(warningConfig!=null? warningConfig.getAlarmMessage():"");
        } else if (CategoryEntry.POINT.ALARM_MESSAGE.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig!=null? alarmConfig.getAlarmMessage():"");
        } else if (CategoryEntry.POINT.WARNING_NORMAL_MESSAGE.equalsName(entryName)) {
            values = createSingleValueList(warningConfig!=null? warningConfig.getNormalMessage():"");
        } else if (CategoryEntry.POINT.ALARM_NORMAL_MESSAGE.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig!=null? alarmConfig.getNormalMessage():"");
        } else if (CategoryEntry.POINT.WARNING_INSTRUCTIONS.equalsName(entryName)) {
            values = createSingleValueList(warningConfig!=null? warningConfig.getInstructions():"");
        } else if (CategoryEntry.POINT.ALARM_INSTRUCTIONS.equalsName(entryName)) {
            values = createSingleValueList(alarmConfig!=null? alarmConfig.getInstructions():"");
        } else if (CategoryEntry.POINT.HISTORY_ENABLED.equalsName(entryName)) {
            values = createSingleValueList(historyConfig!=null? String.valueOf(historyConfig.getEnabled()):"");
        } else if (CategoryEntry.POINT.HISTORY_FORCE_INTERVAL.equalsName(entryName)) {
            values = createSingleValueList(historyConfig!=null? String.valueOf(historyConfig.getForceInterval()):"");
            // The history force interval also gets the fixed ms unit.
            units = "ms";
        } else if (CategoryEntry.POINT.HISTORY_CHANGE_TOLERANCE.equalsName(entryName)) {
            values = createSingleValueList(historyConfig!=null? String.valueOf(historyConfig.getChangeTolerance()):"");
            units = pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null;
        } else if (CategoryEntry.POINT.HISTORY_RECORD_CAPACITY.equalsName(entryName)) {
            // The capacity text comes from getHistoryRecordCapacity, which also handles a null
            // history config.
            values = createSingleValueList(getHistoryRecordCapacity(historyConfig));
        } else if (CategoryEntry.POINT.BOOLEAN_STATUS.equalsName(entryName)) {
            // The boolean status state is computed by the point service rather than read from the
            // DTO. Its enum constant name is used as is, not passed through
            // LocaleService.formatEnum like STATUS and TYPE.
            PointStatusBooleanState statusBooleanState = pointService.getStatusBooleanState(pointDto);
            values = createSingleValueList(statusBooleanState!=null? statusBooleanState.name():"");
        }

        // the live value entry is built from the point itself rather than from a fixed value list
        if (pointEntry!=null) {
            // On this path the values and units variables are not written; the delegate fills the
            // entry from the point and the selector instead.
            buildLiveValueEntryFromPointDto(entryDto, pointEntry, entrySelector);
        } else {
            entryDto.setValues(values);
            entryDto.setUnits(units);
        }
    }

    /**
     * Returns an empty string for a null config and the UNLIMITED marker when the unlimited flag
     * is set. Otherwise it returns the numeric capacity as text. The flag is checked first, so a
     * stored capacity is ignored while it is set; with the flag off, a capacity of 500 gives
     * "500".
     */
    private String getHistoryRecordCapacity(PointDto.HistoryConfig historyConfig) {
        String recordCapacity = "";
        if (historyConfig!=null) {
            if (historyConfig.getUnlimitedRecordCapacity()) {
                recordCapacity = UNLIMITED_RECORD_CAPACITY;
            } else {
                recordCapacity = String.valueOf(historyConfig.getRecordCapacity());
            }
        }
        return recordCapacity;
    }
}
