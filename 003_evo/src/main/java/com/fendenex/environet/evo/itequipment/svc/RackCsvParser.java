/*
 * Exports rack DTOs to CSV and imports CSV text back into rack DTOs, relying on inherited
 * CommonCsvParser helpers for CSV handling, number formatting, formulas and group parsing. On
 * export each row follows the HEADERS order: rack units come from the live values of the front and
 * rear points, KPIs are written as point names, and groups are the rack's paths from
 * rackGroupPathMap, joined with ";". On import, parseCsv receives the Name and Site column names
 * in their own array, and setDtoField fills one field per cell. Rack units become new numeric
 * system points through PointService, Groups are resolved through groupPathMap, and every header
 * that is not matched goes to CustomFieldService, empty values included.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CustomFieldService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RackCsvParser extends CommonCsvParser<RackDto> {

    /**
     * Supplies custom field headers and values on export and handles unmatched columns on import.
     */
    private final CustomFieldService customFieldService;
    /**
     * Builds the system points that hold the front and rear rack unit totals on import.
     */
    private final PointService pointService;

    /**
     * Labels serve both as exported headers and as import keys, which are compared
     * case-insensitively.
     */
    private static final String NAME = "Name";
    private static final String DESCRIPTION = "Description";
    private static final String MAKE = "Make";
    private static final String MODEL = "Model";
    private static final String SERIAL_NUMBER = "Serial Number";
    private static final String ASSET_TAG = "Asset Tag";
    private static final String SITE = "Site";
    private static final String LOCATION_DETAIL = "Location Detail";
    private static final String RU_FRONT = "Rack Units (Front)";
    private static final String RU_FREE_FRONT = "Rack Units Free (Front)";
    private static final String MAX_RU_FREE_FRONT = "Max Contiguous Free RU (Front)";
    private static final String RU_REAR = "Rack Units (Rear)";
    private static final String RU_FREE_REAR = "Rack Units Free (Rear)";
    private static final String MAX_RU_FREE_REAR = "Max Contiguous Free RU (Rear)";
    private static final String HEIGHT = "Height";
    private static final String WIDTH = "Width";
    private static final String DEPTH = "Depth";
    private static final String WEIGHT = "Weight";
    private static final String WEIGHT_CAPACITY = "Weight Capacity";
    private static final String TOTAL_KW_CAPACITY = "Total KW Capacity";
    /**
     * Accepted on import as another name for Total KW Capacity; it is never written on export.
     */
    private static final String SUPPORTED_HEAT_LOAD = "Supported Heat Load";
    private static final String INSTALL_DATE = "Install Date";
    private static final String OWNER = "Owner";
    private static final String CONTACT_NAME = "Contact Name";
    private static final String NOTES = "Notes";
    private static final String KPI1 = "KPI 1";
    private static final String KPI2 = "KPI 2";
    private static final String KPI3 = "KPI 3";
    private static final String GROUPS = "Groups";

    /**
     * Export column order, which each row in convertToCsv follows cell by cell.
     */
    private static final List<String> HEADERS = new ArrayList<>();

    static {
        HEADERS.add(NAME);
        HEADERS.add(DESCRIPTION);
        HEADERS.add(MAKE);
        HEADERS.add(MODEL);
        HEADERS.add(SERIAL_NUMBER);
        HEADERS.add(ASSET_TAG);
        HEADERS.add(SITE);
        HEADERS.add(LOCATION_DETAIL);
        HEADERS.add(RU_FRONT);
        HEADERS.add(RU_REAR);
        HEADERS.add(HEIGHT);
        HEADERS.add(WIDTH);
        HEADERS.add(DEPTH);
        HEADERS.add(WEIGHT);
        HEADERS.add(WEIGHT_CAPACITY);
        HEADERS.add(TOTAL_KW_CAPACITY);
        HEADERS.add(INSTALL_DATE);
        HEADERS.add(OWNER);
        HEADERS.add(CONTACT_NAME);
        HEADERS.add(NOTES);
        HEADERS.add(KPI1);
        HEADERS.add(KPI2);
        HEADERS.add(KPI3);
        HEADERS.add(GROUPS);
    }

    /**
     * Converts rack DTOs into CSV format so it can be exported.
     *
     * @param rackDtoList      rack DTOs
     * @param customFieldNames list of global custom field names
     * @return CSV formatted rack DTOs.
     */
    public String convertToCsv(List<RackDto> rackDtoList, List<String> customFieldNames, Map<String, List<String>> rackGroupPathMap) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        // A copy per call, so custom headers never accumulate in the shared static list.
        List<String> headers = new ArrayList<>(HEADERS);
        customFieldService.addCustomFieldHeadersToCsv(headers, customFieldNames);
        csvRows.add(headers.toArray(new String[0]));
        // A null or empty list yields only the header row.
        if (rackDtoList != null && rackDtoList.size() > 0) {
            for (final RackDto rackDto : rackDtoList) {
                List<String> row = new ArrayList<>();
                row.add(rackDto.getName());
                row.add(rackDto.getDescription());
                row.add(rackDto.getMake());
                row.add(rackDto.getModel());
                row.add(rackDto.getSerialNumber());
                row.add(rackDto.getAssetTag());
                row.add(rackDto.getLocation().getName());
                row.add(rackDto.getLocationDetail());
                // The live value of the point is exported, while import builds a new point from
                // the cell as its formula. A rack without the point gets an empty cell.
                row.add(rackDto.getRackUnitsFront() == null ? "" : rackDto.getRackUnitsFront().getLiveValue());
                row.add(rackDto.getRackUnitsRear() == null ? "" : rackDto.getRackUnitsRear().getLiveValue());
                row.add(getCsvValue(rackDto.getHeight()));
                row.add(getCsvValue(rackDto.getWidth()));
                row.add(getCsvValue(rackDto.getDepth()));
                row.add(getCsvValue(rackDto.getWeight()));
                row.add(getCsvValue(rackDto.getWeightCapacity()));
                row.add(getCsvValue(rackDto.getTotalKwCapacity()));
                row.add(DateTimeUtils.getIso8601TimeStamp(rackDto.getInstallDate()));
                // Owner and contact names fall back to empty strings when absent.
                String ownerName = "";
                if (rackDto.getOwner() != null) {
                    ownerName = rackDto.getOwner().getName();
                }
                row.add(ownerName);
                String contactName = "";
                if (rackDto.getContact() != null) {
                    contactName = rackDto.getContact().getName();
                }
                row.add(contactName);
                row.add(rackDto.getNotes());
                // KPIs are exported by point name only; import rebuilds them as PointDtos that
                // carry just that name.
                row.add(rackDto.getKpi1() != null ? rackDto.getKpi1().getName() : "");
                row.add(rackDto.getKpi2() != null ? rackDto.getKpi2().getName() : "");
                row.add(rackDto.getKpi3() != null ? rackDto.getKpi3().getName() : "");

                // Join the rack's group paths, if it has any
                if (rackGroupPathMap.containsKey(rackDto.getId())) {
                    String groups = String.join(";", rackGroupPathMap.get(rackDto.getId()));
                    row.add(groups);
                } else {
                    row.add("");
                }

                // Values are appended in customFieldNames order to match the headers added
                // earlier.
                customFieldService.addCustomFieldValuesToCsv(rackDto.getCustomFields(), row, customFieldNames);
                csvRows.add(row.toArray(new String[0]));
            }
        }

        return toCsv(csvRows);
    }

    /**
     * Parse the supplied CSV into {@link RackDto}s.
     */
    public CsvParseResult<RackDto> parseCsv(String csv, List<String> customFieldNames, Map<String, String> groupPathMap) throws IOException {

        // The lambda captures customFieldNames and groupPathMap so the three-argument callback can
        // reach them.
        return parseCsv(RackDto.class, csv,
                new String[]{NAME, SITE},
                (RackDto dto, String fieldName, String fieldValue) -> setDtoField(dto, fieldName, fieldValue, customFieldNames, groupPathMap)
        );
    }

    /**
     * Called once per cell. Unlike the asset parser, the final else forwards empty values too, and
     * only Install Date and Groups skip blank cells, which then also reach that else.
     */
    private void setDtoField(RackDto rackDto, String fieldName, String fieldValue, List<String> customFieldNames, Map<String, String> groupPathMap) {
        if (fieldName.equalsIgnoreCase(NAME)) {
            rackDto.setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(DESCRIPTION)) {
            rackDto.setDescription(fieldValue);
        } else if (fieldName.equalsIgnoreCase(MAKE)) {
            rackDto.setMake(fieldValue);
        } else if (fieldName.equalsIgnoreCase(MODEL)) {
            rackDto.setModel(fieldValue);
        } else if (fieldName.equalsIgnoreCase(SERIAL_NUMBER)) {
            rackDto.setSerialNumber(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ASSET_TAG)) {
            rackDto.setAssetTag(fieldValue);
        } else if (fieldName.equalsIgnoreCase(SITE)) {
            // The location carries only the site name.
            LocationDto locationDto = new LocationDto();
            locationDto.setName(fieldValue);
            rackDto.setLocation(locationDto);
        } else if (fieldName.equalsIgnoreCase(LOCATION_DETAIL)) {
            rackDto.setLocationDetail(fieldValue);
        } else if (fieldName.equalsIgnoreCase(RU_FRONT)) {
            // The cell is first passed through getNumericFormula with its header name. The result
            // becomes the formula of a numeric system point named by the localized RU_FRONT label.
            fieldValue = getNumericFormula(fieldValue, fieldName);
            PointDto ruFront = pointService.createSystemPointDto(LocaleService.formatEnum(RackService.RackTotalPointName.RU_FRONT), fieldValue, PointType.NUMERIC);
            rackDto.setRackUnitsFront(ruFront);
        } else if (fieldName.equalsIgnoreCase(RU_REAR)) {
            // Same as the front case, using the RU_REAR label.
            fieldValue = getNumericFormula(fieldValue, fieldName);
            PointDto ruRear = pointService.createSystemPointDto(LocaleService.formatEnum(RackService.RackTotalPointName.RU_REAR), fieldValue, PointType.NUMERIC);
            rackDto.setRackUnitsRear(ruRear);
        } else if (fieldName.equalsIgnoreCase(HEIGHT)) {
            // The measurement columns need a parseable number; parseDouble throws
            // NumberFormatException on empty or non-numeric text.
            rackDto.setHeight(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(WIDTH)) {
            rackDto.setWidth(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(DEPTH)) {
            rackDto.setDepth(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(WEIGHT)) {
            rackDto.setWeight(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(WEIGHT_CAPACITY)) {
            rackDto.setWeightCapacity(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(TOTAL_KW_CAPACITY) || fieldName.equalsIgnoreCase(SUPPORTED_HEAT_LOAD)) {
            rackDto.setTotalKwCapacity(Double.parseDouble(fieldValue));
        } else if (fieldName.equalsIgnoreCase(INSTALL_DATE) && !fieldValue.trim().isEmpty()) {
            Date date = DateTimeUtils.getDateFromIso8601String(fieldValue);
            // A null result means the text is not a readable ISO-8601 date; the error carries both
            // the value and the header.
            if (date == null) {
                throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_DATE, fieldValue, fieldName);
            }

            rackDto.setInstallDate(date);
        } else if (fieldName.equalsIgnoreCase(OWNER)) {
            //since the contact is an embedded dto on the rack, we need to explicitly create it and populate the field.
            rackDto.setOwner(new ContactDto());
            rackDto.getOwner().setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(CONTACT_NAME)) {
            //since the contact is an embedded dto on the rack, we need to explicitly create it and populate the field.
            rackDto.setContact(new ContactDto());
            rackDto.getContact().setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(NOTES)) {
            rackDto.setNotes(fieldValue);
        } else if (fieldName.equalsIgnoreCase(KPI1)) {
            // Each KPI column creates a PointDto with only its name set.
            PointDto pointDto = new PointDto();
            pointDto.setName(fieldValue);
            rackDto.setKpi1(pointDto);
        } else if (fieldName.equalsIgnoreCase(KPI2)) {
            PointDto pointDto = new PointDto();
            pointDto.setName(fieldValue);
            rackDto.setKpi2(pointDto);
        } else if (fieldName.equalsIgnoreCase(KPI3)) {
            PointDto pointDto = new PointDto();
            pointDto.setName(fieldValue);
            rackDto.setKpi3(pointDto);
        } else if (fieldName.equalsIgnoreCase(GROUPS) && !StringUtils.isNullOrBlank(fieldValue)) {
            // parseGroups turns the cell into a list of group ids using groupPathMap, and that
            // list replaces the rack's group ids.
            List<String> groupIdList = parseGroups(fieldValue, groupPathMap);
            rackDto.setGroupIds(groupIdList);
        } else {
            // Unrecognised headers, and blank Install Date or Groups cells, go to the custom field
            // service, which returns the collection that replaces the rack's current one.
            rackDto.setCustomFields(customFieldService.processCustomFieldFromCsv(rackDto.getCustomFields(), fieldName, fieldValue, customFieldNames));
        }
    }

}
