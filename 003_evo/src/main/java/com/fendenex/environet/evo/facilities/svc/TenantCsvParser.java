/*
 * Converts tenant records to CSV text and back. convertToCsv writes a header row (the fixed
 * columns, then custom field headers) and one row per tenant in the same column order, then passes
 * the rows to the inherited toCsv. parseCsv hands the work to the inherited CommonCsvParser,
 * giving NAME as the only entry of its header array. For each cell it calls back into setDtoField,
 * which maps the column to a tenant field. Circuits share one cell as location/device/circuit
 * paths, and columns that are not fixed headers go to the custom field service.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class TenantCsvParser extends CommonCsvParser<TenantDto> {

    /**
     * Supplies the custom field headers and values on export, and parses any column that is not
     * one of the fixed headers on import.
     */
    private final CustomFieldService customFieldService;
    /**
     * Builds the numeric system points that hold the allocation values on import.
     */
    private final PointService pointService;

    private static final String NAME = "Name";
    private static final String TENANT_ID = "Tenant ID";
    private static final String ADDRESS_LINE_1 = "Address Line 1";
    private static final String ADDRESS_LINE_2 = "Address Line 2";
    private static final String ADDRESS_LINE_3 = "Address Line 3";
    private static final String CONTACT_NAME = "Contact Name";
    private static final String AMPS_ALLOCATED = "Amps Allocated";
    private static final String KVA_ALLOCATED = "KVA Allocated";
    private static final String KW_ALLOCATED = "KW Allocated";
    private static final String KPI1 = "KPI 1";
    private static final String KPI2 = "KPI 2";
    private static final String KPI3 = "KPI 3";
    private static final String CIRCUITS = "Circuits";
    /**
     * Sets the column order of the fixed headers, and convertToCsv must add row values in this
     * same order. The list is shared and mutable, so callers copy it before adding to it.
     */
    private static final List<String> HEADERS = new ArrayList<>();

    static {
        HEADERS.add(NAME);
        HEADERS.add(TENANT_ID);
        HEADERS.add(ADDRESS_LINE_1);
        HEADERS.add(ADDRESS_LINE_2);
        HEADERS.add(ADDRESS_LINE_3);
        HEADERS.add(CONTACT_NAME);
        HEADERS.add(AMPS_ALLOCATED);
        HEADERS.add(KVA_ALLOCATED);
        HEADERS.add(KW_ALLOCATED);
        HEADERS.add(KPI1);
        HEADERS.add(KPI2);
        HEADERS.add(KPI3);
        HEADERS.add(CIRCUITS);
    }

    public String convertToCsv(List<TenantDto> tenantDtoList, List<String> customFieldNames) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        // The copy keeps custom headers from being appended to the shared HEADERS list, where they
        // would build up over repeated calls.
        List<String> headers = new ArrayList<>(HEADERS);
        customFieldService.addCustomFieldHeadersToCsv(headers, customFieldNames);
        csvRows.add(headers.toArray(new String[0]));
        // A null or empty tenant list still gives a CSV with only the header row.
        if (tenantDtoList != null && tenantDtoList.size() > 0) {
            for (TenantDto tenantDto : tenantDtoList) {
                List<String> row = new ArrayList<>();
                row.add(tenantDto.getName());
                row.add(tenantDto.getTenantId());
                row.add(tenantDto.getAddressLine1());
                row.add(tenantDto.getAddressLine2());
                row.add(tenantDto.getAddressLine3());
                // An empty cell for a missing contact keeps the later columns aligned under their
                // headers.
                String contactName = "";
                if (tenantDto.getContact() != null) {
                    contactName = tenantDto.getContact().getName();
                }
                row.add(contactName);
                // Allocations are exported as the point's live value and KPIs as its point path.
                // On import, allocations are rebuilt as new system points from the value, and KPIs
                // become points holding only the path.
                row.add(tenantDto.getAmpsAllocated() == null ? "" : tenantDto.getAmpsAllocated().getLiveValue());
                row.add(tenantDto.getKvaAllocated() == null ? "" : tenantDto.getKvaAllocated().getLiveValue());
                row.add(tenantDto.getKwAllocated() == null ? "" : tenantDto.getKwAllocated().getLiveValue());
                row.add(tenantDto.getKpi1() == null ? "" : tenantDto.getKpi1().getPointPath());
                row.add(tenantDto.getKpi2() == null ? "" : tenantDto.getKpi2().getPointPath());
                row.add(tenantDto.getKpi3() == null ? "" : tenantDto.getKpi3().getPointPath());
                String circuitPaths = "";
                if (tenantDto.getCircuits() != null) {
                    List<String> circuitPathList = new ArrayList<>();
                    for (CircuitDto circuitDto : tenantDto.getCircuits()) {
                        // A missing device or location drops its segment from the path. For
                        // example, device "D1" with no location and circuit "C2" gives "D1/C2".
                        // Import accepts only paths of exactly three segments.
                        DeviceDto circuitDevice = circuitDto.getDevice() != null ? circuitDto.getDevice() : new DeviceDto();
                        String deviceName = circuitDevice.getName() != null ? circuitDevice.getName() + "/" : "";
                        String locationName = circuitDevice.getLocation() != null ? circuitDevice.getLocation().getName() + "/" : "";
                        circuitPathList.add(locationName + deviceName + circuitDto.getName());
                    }
                    // The inherited helper joins all of this tenant's circuit paths into a single
                    // cell.
                    circuitPaths = createCsvFieldValueFromList(circuitPathList);
                }
                row.add(circuitPaths);
                // Custom values come after the fixed columns, in the order set by
                // customFieldNames, to line up with the headers added in convertToCsv.
                customFieldService.addCustomFieldValuesToCsv(tenantDto.getCustomFields(), row, customFieldNames);
                csvRows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(csvRows);
    }

    public CsvParseResult<TenantDto> parseCsv(String csv, List<String> customFieldNames) throws IOException {
        // The lambda captures customFieldNames so that setDtoField fits the parser's
        // three-argument callback.
        return parseCsv(TenantDto.class, csv, new String[]{NAME}, (dto, fieldName, fieldValue) -> setDtoField(dto, fieldName, fieldValue, customFieldNames));
    }

    /**
     * Header names are matched ignoring case. Any header that does not match a fixed column is
     * treated as a custom field.
     */
    private void setDtoField(TenantDto tenantDto, String fieldName, String fieldValue, List<String> customFieldNames) {
        if (fieldName.equalsIgnoreCase(NAME)) {
            tenantDto.setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(TENANT_ID)) {
            tenantDto.setTenantId(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ADDRESS_LINE_1)) {
            tenantDto.setAddressLine1(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ADDRESS_LINE_2)) {
            tenantDto.setAddressLine2(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ADDRESS_LINE_3)) {
            tenantDto.setAddressLine3(fieldValue);
        } else if (fieldName.equalsIgnoreCase(CONTACT_NAME)) {
            // Each Contact Name cell replaces the contact with a new one that holds only the name.
            tenantDto.setContact(new ContactDto());
            tenantDto.getContact().setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(AMPS_ALLOCATED)) {
            // The cell is passed through getDecimalFormula before it becomes the point value. The
            // point is named with the locale-formatted power enum.
            fieldValue = getDecimalFormula(fieldValue, fieldName);
            PointDto ampsAllocated = pointService.createSystemPointDto(LocaleService.formatEnum(TenantService.TenantPower.AMPS_MAX), fieldValue, PointType.NUMERIC);
            tenantDto.setAmpsAllocated(ampsAllocated);
        } else if (fieldName.equalsIgnoreCase(KVA_ALLOCATED)) {
            fieldValue = getDecimalFormula(fieldValue, fieldName);
            PointDto kvaAllocated = pointService.createSystemPointDto(LocaleService.formatEnum(TenantService.TenantPower.KVA_MAX), fieldValue, PointType.NUMERIC);
            tenantDto.setKvaAllocated(kvaAllocated);
        } else if (fieldName.equalsIgnoreCase(KW_ALLOCATED)) {
            fieldValue = getDecimalFormula(fieldValue, fieldName);
            PointDto kwAllocated = pointService.createSystemPointDto(LocaleService.formatEnum(TenantService.TenantPower.KW_MAX), fieldValue, PointType.NUMERIC);
            tenantDto.setKwAllocated(kwAllocated);
        } else if (fieldName.equalsIgnoreCase(KPI1)) {
            PointDto kpi = new PointDto();
            kpi.setPointPath(fieldValue);
            tenantDto.setKpi1(kpi);
        } else if (fieldName.equalsIgnoreCase(KPI2)) {
            PointDto kpi = new PointDto();
            kpi.setPointPath(fieldValue);
            tenantDto.setKpi2(kpi);
        } else if (fieldName.equalsIgnoreCase(KPI3)) {
            PointDto kpi = new PointDto();
            kpi.setPointPath(fieldValue);
            tenantDto.setKpi3(kpi);
        } else if (fieldName.equalsIgnoreCase(CIRCUITS)) {
            processCircuits(tenantDto, fieldValue);
        } else {
            // The list returned by the custom field service replaces the tenant's current custom
            // fields.
            tenantDto.setCustomFields(customFieldService.processCustomFieldFromCsv(tenantDto.getCustomFields(), fieldName, fieldValue, customFieldNames));
        }
    }

    private void processCircuits(TenantDto tenantDto, String circuitsFieldValue) {
        // Splits the cell back into individual paths. Blank entries are skipped below.
        List<String> circuitPathList = getListValuesFromCsvFieldValue(circuitsFieldValue);
        List<CircuitDto> circuitDtos = new ArrayList<>();
        for (String circuitPath : circuitPathList) {
            if (!circuitPath.trim().isEmpty()) {
                // For example, "Floor1/PanelA/C3" gives location Floor1, device PanelA and circuit
                // C3. Any name that contains "/" yields more than three parts and is rejected.
                String[] circuitPathParts = circuitPath.split("/");
                if (circuitPathParts.length != 3) {
                    throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_CIRCUIT_ASSOCIATION, circuitPath);
                }
                String locationName = circuitPathParts[0];
                String deviceName = circuitPathParts[1];
                String circuitName = circuitPathParts[2];
                LocationDto locationDto = new LocationDto();
                locationDto.setName(locationName);
                DeviceDto deviceDto = new DeviceDto();
                deviceDto.setName(deviceName);
                deviceDto.setLocation(locationDto);
                CircuitDto circuitDto = new CircuitDto();
                circuitDto.setName(circuitName);
                circuitDto.setDevice(deviceDto);
                circuitDtos.add(circuitDto);
            }
        }
        // This runs even when every entry was blank, which leaves the tenant with an empty circuit
        // list.
        tenantDto.setCircuits(circuitDtos);
    }
}
