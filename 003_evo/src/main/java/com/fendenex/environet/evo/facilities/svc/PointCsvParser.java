/*
 * Turns point DTOs into CSV rows, and CSV text back into point DTOs, using the shared
 * CommonCsvParser helpers. Export writes the HEADERS row first and then one row per point. Each
 * row's cells are added in the same order as HEADERS, so a column added to one must be added to
 * the other at the same place. Import hands the inherited parser the two required columns and
 * setDtoField, which writes one named value into the row's DTO. Nested alarm, warning, history and
 * SNMP configs are created only when a non-blank cell needs them, so a config left null on a
 * parsed DTO means none of its columns had a value.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * CSV export and import of point settings. A row names its point by site, path and parent type;
 * the import only updates existing points (PointService.importFromCsv), so the columns are the
 * settings a user may change: units, precision, enabled, alarm, warning and history settings and
 * the normal range.
 */
@Service
public class PointCsvParser extends CommonCsvParser<PointDto> {

    /**
     * Column titles. setDtoField compares them with equalsIgnoreCase, so a file header of "site"
     * or "PATH" matches too.
     */
    private static final String SITE = "Site";
    private static final String PATH = "Path";
    private static final String PARENT_TYPE = "Parent Type";
    private static final String TYPE = "Type";
    private static final String LIVE_VALUE = "Live Value";
    private static final String UNITS = "Units";
    private static final String PRECISION = "Precision";
    private static final String ENABLED = "Enabled";
    private static final String ALARM_ENABLED = "Alarm Enabled";
    private static final String ALARM_LOW_LIMIT = "Alarm Low Limit";
    private static final String ALARM_HIGH_LIMIT = "Alarm High Limit";
    private static final String WARNING_ENABLED = "Warning Enabled";
    private static final String WARNING_LOW_LIMIT = "Warning Low Limit";
    private static final String WARNING_HIGH_LIMIT = "Warning High Limit";
    private static final String HISTORY_ENABLED = "History Enabled";
    private static final String NORMAL_RANGE_MIN = "Normal Range Min";
    private static final String NORMAL_RANGE_MAX = "Normal Range Max";
    private static final String OUT_OF_NORMAL_LIMIT = "Out Of Normal Limit";

    /**
     * Export column order; convertToCsv adds the row values in this order. Type and Live Value
     * are exported for reading and ignored on import.
     */
    private static final String[] HEADERS = {SITE, PATH, PARENT_TYPE, TYPE, LIVE_VALUE, UNITS, PRECISION, ENABLED,
            ALARM_ENABLED, ALARM_LOW_LIMIT, ALARM_HIGH_LIMIT, WARNING_ENABLED, WARNING_LOW_LIMIT, WARNING_HIGH_LIMIT,
            HISTORY_ENABLED, NORMAL_RANGE_MIN, NORMAL_RANGE_MAX, OUT_OF_NORMAL_LIMIT};

    /**
     * A null list gives a file holding only the header row.
     */
    public String convertToCsv(List<PointDto> pointDtoList) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        csvRows.add(HEADERS);
        if (pointDtoList != null) {
            for (PointDto pointDto : pointDtoList) {
                PointDto.AlarmConfig alarm = pointDto.getAlarmConfig();
                PointDto.AlarmConfig warning = pointDto.getWarningConfig();
                SnmpPointConfigDto snmp = pointDto.getSnmpConfig();
                List<String> row = new ArrayList<>();
                // A point without a location gets an empty Site cell.
                row.add(pointDto.getLocation() != null ? pointDto.getLocation().getName() : "");
                row.add(pointDto.getPointPath());
                // When the point has no parent type set, getParentType derives the exported one.
                row.add(getCsvValue(getParentType(pointDto)));
                row.add(getCsvValue(pointDto.getType()));
                row.add(getCsvValue(pointDto.getLiveValue()));
                row.add(getCsvValue(pointDto.getUnits()));
                row.add(getCsvValue(pointDto.getPrecision()));
                row.add(getCsvValue(pointDto.getEnabled()));
                // A missing alarm, warning, history or SNMP config gives empty cells. setDtoField
                // skips those on import, so a file exported and read back leaves those settings as
                // they are.
                row.add(alarm != null ? getCsvValue(alarm.getEnabled()) : "");
                row.add(alarm != null ? getCsvValue(alarm.getLowLimit()) : "");
                row.add(alarm != null ? getCsvValue(alarm.getHighLimit()) : "");
                row.add(warning != null ? getCsvValue(warning.getEnabled()) : "");
                row.add(warning != null ? getCsvValue(warning.getLowLimit()) : "");
                row.add(warning != null ? getCsvValue(warning.getHighLimit()) : "");
                row.add(pointDto.getHistoryConfig() != null ? getCsvValue(pointDto.getHistoryConfig().getEnabled()) : "");
                row.add(snmp != null ? getCsvValue(snmp.getNormalRangeMin()) : "");
                row.add(snmp != null ? getCsvValue(snmp.getNormalRangeMax()) : "");
                row.add(snmp != null ? getCsvValue(snmp.getOutOfNormalLimit()) : "");
                csvRows.add(row.toArray(new String[0]));
            }
        }
        // toCsv comes from CommonCsvParser and turns the header and data rows into the text.
        return toCsv(csvRows);
    }

    /**
     * Site and Path are required. A row with a normal range value carries an SNMP config holding
     * the normal range columns, which PointService copies to SNMP points.
     */
    public CsvParseResult<PointDto> parseCsv(String csv, Map<String, String> groupPathMap) throws IOException {
        // Site and Path are the required columns, and every named value in a row is applied
        // through setDtoField.
        return parseCsv(PointDto.class, csv, new String[]{SITE, PATH}, this::setDtoField);
    }

    /**
     * Site and Path are handled before the blank check, so they are set even from an empty cell,
     * while every other column returns early when its cell is blank. Column names that match no
     * branch are ignored, which is how Type and Live Value are dropped.
     */
    private void setDtoField(PointDto pointDto, String fieldName, String fieldValue) {
        if (fieldName.equalsIgnoreCase(SITE)) {
            LocationDto locationDto = new LocationDto();
            locationDto.setName(fieldValue);
            pointDto.setLocation(locationDto);
        } else if (fieldName.equalsIgnoreCase(PATH)) {
            pointDto.setPointPath(fieldValue);
            // The point name is the last path segment: "Floor1/Rack2/Temp" gives "Temp", and a
            // path without a slash is its own name. Because String.split drops trailing empty
            // parts, "Floor1/Temp/" also gives "Temp".
            String[] pathValues = fieldValue.split("/");
            pointDto.setName(pathValues[pathValues.length - 1]);
        } else if (StringUtils.isNullOrBlank(fieldValue)) {
            // empty cells leave the setting as it is
            return;
        } else if (fieldName.equalsIgnoreCase(PARENT_TYPE)) {
            // enumLookup gives null for a value that names no constant, and that case is reported
            // with the column name.
            PointParentType parentType = CommonUtils.enumLookup(fieldValue, PointParentType.class);
            if (parentType == null) {
                throw new CsvParseException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, fieldName);
            }
            pointDto.setPointParentType(parentType);
        } else if (fieldName.equalsIgnoreCase(UNITS)) {
            SystemUnits units = CommonUtils.enumLookup(fieldValue, SystemUnits.class);
            if (units == null) {
                // Unlike the parent type, a bad unit is reported with the value itself.
                throw new CsvParseException(MessageKeys.POINT_INVALID_UNIT_NAME, fieldValue);
            }
            pointDto.setUnits(units);
        } else if (fieldName.equalsIgnoreCase(PRECISION)) {
            // A non-integer precision throws NumberFormatException from Integer.parseInt rather
            // than a CsvParseException.
            pointDto.setPrecision(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(ENABLED)) {
            pointDto.setEnabled(parseBoolean(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(ALARM_ENABLED)) {
            getAlarmConfig(pointDto).setEnabled(parseBoolean(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(ALARM_LOW_LIMIT)) {
            // Giving a limit value also turns that limit on. The flag is never turned off here,
            // and a blank cell leaves both flag and limit unset on the DTO.
            getAlarmConfig(pointDto).setLowLimitEnabled(true);
            getAlarmConfig(pointDto).setLowLimit(getDecimalFormula(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(ALARM_HIGH_LIMIT)) {
            getAlarmConfig(pointDto).setHighLimitEnabled(true);
            getAlarmConfig(pointDto).setHighLimit(getDecimalFormula(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(WARNING_ENABLED)) {
            getWarningConfig(pointDto).setEnabled(parseBoolean(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(WARNING_LOW_LIMIT)) {
            getWarningConfig(pointDto).setLowLimitEnabled(true);
            getWarningConfig(pointDto).setLowLimit(getDecimalFormula(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(WARNING_HIGH_LIMIT)) {
            getWarningConfig(pointDto).setHighLimitEnabled(true);
            getWarningConfig(pointDto).setHighLimit(getDecimalFormula(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(HISTORY_ENABLED)) {
            // The history config is made on first use, the same way the helper methods below make
            // theirs.
            if (pointDto.getHistoryConfig() == null) {
                pointDto.setHistoryConfig(new PointDto.HistoryConfig());
            }
            pointDto.getHistoryConfig().setEnabled(parseBoolean(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(NORMAL_RANGE_MIN)) {
            getSnmpConfig(pointDto).setNormalRangeMin(getDecimalFormula(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(NORMAL_RANGE_MAX)) {
            getSnmpConfig(pointDto).setNormalRangeMax(getDecimalFormula(fieldValue, fieldName));
        } else if (fieldName.equalsIgnoreCase(OUT_OF_NORMAL_LIMIT)) {
            // Parsed with Long.parseLong, so a decimal such as "2.5" throws NumberFormatException.
            getSnmpConfig(pointDto).setOutOfNormalLimit(Long.parseLong(fieldValue));
        }
    }

    /**
     * An explicit parent type wins. Otherwise the first linked parent in the order circuit,
     * device, rack, tenant, group decides, so a point linked to both a device and a rack exports
     * as DEVICE. With no link at all the result is null.
     */
    private PointParentType getParentType(PointDto pointDto) {
        if (pointDto.getPointParentType() != null) {
            return pointDto.getPointParentType();
        } else if (pointDto.getCircuit() != null) {
            return PointParentType.CIRCUIT;
        } else if (pointDto.getDevice() != null) {
            return PointParentType.DEVICE;
        } else if (pointDto.getRack() != null) {
            return PointParentType.RACK;
        } else if (pointDto.getTenant() != null) {
            return PointParentType.TENANT;
        } else if (pointDto.getGroup() != null) {
            return PointParentType.GROUP;
        }
        return null;
    }

    /**
     * Only "true" and "false" are accepted, in any letter case: "TRUE" gives true, while "yes" or
     * "1" throws with the column name.
     */
    private Boolean parseBoolean(String value, String fieldName) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new CsvParseException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, fieldName);
    }

    /**
     * Creates the alarm config on first use and returns the same object after that, so the
     * enabled, low and high columns of one row all land on one config.
     */
    private PointDto.AlarmConfig getAlarmConfig(PointDto pointDto) {
        if (pointDto.getAlarmConfig() == null) {
            pointDto.setAlarmConfig(new PointDto.AlarmConfig());
        }
        return pointDto.getAlarmConfig();
    }

    /**
     * Same lazy creation for the SNMP config, which holds the three normal range columns.
     */
    private SnmpPointConfigDto getSnmpConfig(PointDto pointDto) {
        if (pointDto.getSnmpConfig() == null) {
            pointDto.setSnmpConfig(new SnmpPointConfigDto());
        }
        return pointDto.getSnmpConfig();
    }

    /**
     * Warning settings reuse the AlarmConfig type but are kept in the DTO's separate warning
     * config.
     */
    private PointDto.AlarmConfig getWarningConfig(PointDto pointDto) {
        if (pointDto.getWarningConfig() == null) {
            pointDto.setWarningConfig(new PointDto.AlarmConfig());
        }
        return pointDto.getWarningConfig();
    }
}
