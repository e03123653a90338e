/*
 * Turns circuit DTOs into CSV rows and back. On export each circuit is flattened into one row: its
 * device and rack become site and name text, and its feed and tenant become their names. On
 * import, CommonCsvParser calls setDtoField once per cell, and that builds stub device, rack, feed
 * and tenant DTOs that carry only names. CircuitService then looks up the ids behind those names
 * before saving. Enum columns are checked while parsing, so a bad phase or type fails that row
 * early.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * CSV export and import of circuits. A circuit names its device by site and device name, and its
 * rack by rack site and rack name; the points of a circuit are not part of the CSV.
 */
@Service
public class CircuitCsvParser extends CommonCsvParser<CircuitDto> {

    /**
     * Column headers; parsing compares them with the CSV headers ignoring case.
     */
    private static final String NAME = "Name";
    private static final String SITE = "Site";
    private static final String DEVICE = "Device";
    private static final String PHASE = "Phase";
    private static final String CIRCUIT_TYPE = "Circuit Type";
    private static final String POSITION = "Position";
    private static final String DIRECTION = "Direction";
    private static final String RACK_SITE = "Rack Site";
    private static final String RACK_NAME = "Rack Name";
    private static final String RACK_FEED = "Rack Feed";
    private static final String TENANT = "Tenant";

    /**
     * Text values of the Direction column, for isInput true and false.
     */
    private static final String INPUT = "Input";
    private static final String OUTPUT = "Output";

    /**
     * Export column order; convertToCsv adds the row values in this order.
     */
    private static final String[] HEADERS = {NAME, SITE, DEVICE, PHASE, CIRCUIT_TYPE, POSITION, DIRECTION,
            RACK_SITE, RACK_NAME, RACK_FEED, TENANT};

    /**
     * A null list yields a CSV that holds only the header row. Every value on a row is written as
     * text, and a missing device, rack, location, feed or tenant leaves an empty cell instead of
     * failing.
     */
    public String convertToCsv(List<CircuitDto> circuitDtoList) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        csvRows.add(HEADERS);
        if (circuitDtoList != null) {
            for (CircuitDto circuitDto : circuitDtoList) {
                List<String> row = new ArrayList<>();
                DeviceDto deviceDto = circuitDto.getDevice();
                RackDto rackDto = circuitDto.getRack();
                row.add(circuitDto.getName());
                row.add(deviceDto != null && deviceDto.getLocation() != null ? deviceDto.getLocation().getName() : "");
                row.add(deviceDto != null ? deviceDto.getName() : "");
                row.add(getCsvValue(circuitDto.getPhase()));
                row.add(getCsvValue(circuitDto.getCircuitType()));
                row.add(getCsvValue(circuitDto.getPosition()));
                // Null direction exports as an empty cell, true as "Input" and false as "Output".
                row.add(circuitDto.getIsInput() == null ? "" : (circuitDto.getIsInput() ? INPUT : OUTPUT));
                row.add(rackDto != null && rackDto.getLocation() != null ? rackDto.getLocation().getName() : "");
                row.add(rackDto != null ? rackDto.getName() : "");
                row.add(circuitDto.getRackFeed() != null ? circuitDto.getRackFeed().getName() : "");
                row.add(circuitDto.getTenant() != null ? circuitDto.getTenant().getName() : "");
                csvRows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(csvRows);
    }

    /**
     * Name, Site and Device are required columns.
     */
    public CsvParseResult<CircuitDto> parseCsv(String csv) throws IOException {
        // The required headers and this::setDtoField go to the shared parser, which builds each
        // row's CircuitDto and reports failures per row.
        return parseCsv(CircuitDto.class, csv, new String[]{NAME, SITE, DEVICE}, this::setDtoField);
    }

    /**
     * Header names that match no column here are ignored.
     */
    private void setDtoField(CircuitDto circuitDto, String fieldName, String fieldValue) {
        // Name, Site and Device are handled before the blank check, so a blank required cell is
        // still stored and later checks can reject it.
        if (fieldName.equalsIgnoreCase(NAME)) {
            circuitDto.setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(SITE)) {
            LocationDto locationDto = new LocationDto();
            locationDto.setName(fieldValue);
            getDevice(circuitDto).setLocation(locationDto);
        } else if (fieldName.equalsIgnoreCase(DEVICE)) {
            getDevice(circuitDto).setName(fieldValue);
        } else if (StringUtils.isNullOrBlank(fieldValue)) {
            // the other columns are optional
            return;
        } else if (fieldName.equalsIgnoreCase(PHASE)) {
            // A value that enumLookup cannot match to a Phase makes the row fail with the
            // unknown-phase key.
            Phase phase = CommonUtils.enumLookup(fieldValue, Phase.class);
            if (phase == null) {
                throw new CsvParseException(MessageKeys.CIRCUIT_LINK_UNKNOWN_PHASE, fieldValue);
            }
            circuitDto.setPhase(phase);
        } else if (fieldName.equalsIgnoreCase(CIRCUIT_TYPE)) {
            CircuitType circuitType = CommonUtils.enumLookup(fieldValue, CircuitType.class);
            if (circuitType == null) {
                throw new CsvParseException(MessageKeys.CIRCUIT_LINK_INVALID_TYPE, fieldValue);
            }
            circuitDto.setCircuitType(circuitType);
        } else if (fieldName.equalsIgnoreCase(POSITION)) {
            // Text that is not a whole number makes Integer.parseInt throw NumberFormatException,
            // not a CsvParseException.
            circuitDto.setPosition(Integer.parseInt(fieldValue));
        } else if (fieldName.equalsIgnoreCase(DIRECTION)) {
            // Matched ignoring case, so "input" and "OUTPUT" are accepted; any other non-blank
            // text fails the row.
            if (INPUT.equalsIgnoreCase(fieldValue)) {
                circuitDto.setIsInput(true);
            } else if (OUTPUT.equalsIgnoreCase(fieldValue)) {
                circuitDto.setIsInput(false);
            } else {
                throw new CsvParseException(MessageKeys.CIRCUIT_MISSING_DIRECTION);
            }
        } else if (fieldName.equalsIgnoreCase(RACK_SITE)) {
            // Rack Site and Rack Name can come in either order, because getRack creates the rack
            // on first use and the second column fills the same object.
            LocationDto locationDto = new LocationDto();
            locationDto.setName(fieldValue);
            getRack(circuitDto).setLocation(locationDto);
        } else if (fieldName.equalsIgnoreCase(RACK_NAME)) {
            getRack(circuitDto).setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(RACK_FEED)) {
            // The feed carries only its name here; CircuitService.resolveRackFeed finds it or
            // creates it later.
            RackFeedDto rackFeedDto = new RackFeedDto();
            rackFeedDto.setName(fieldValue);
            circuitDto.setRackFeed(rackFeedDto);
        } else if (fieldName.equalsIgnoreCase(TENANT)) {
            // The tenant carries only its name; CircuitService.resolveCsvReferences turns it into
            // an id.
            TenantDto tenantDto = new TenantDto();
            tenantDto.setName(fieldValue);
            circuitDto.setTenant(tenantDto);
        }
    }

    /**
     * Creates the device on first use, so the Site and Device cells of one row fill one DeviceDto
     * whatever the column order.
     */
    private DeviceDto getDevice(CircuitDto circuitDto) {
        if (circuitDto.getDevice() == null) {
            circuitDto.setDevice(new DeviceDto());
        }
        return circuitDto.getDevice();
    }

    private RackDto getRack(CircuitDto circuitDto) {
        if (circuitDto.getRack() == null) {
            circuitDto.setRack(new RackDto());
        }
        return circuitDto.getRack();
    }
}
