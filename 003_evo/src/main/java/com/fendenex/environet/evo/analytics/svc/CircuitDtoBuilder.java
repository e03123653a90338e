/*
 * Fits circuits into the DtoBuilder template for the CIRCUIT category. getAllInstances fetches
 * every circuit, and createDataSet fills a data set's descriptive fields from one circuit.
 * buildEntry answers each entry selector either with a single text value or, for readings, with a
 * point's live value. The category id and the display name are the circuit's id and its name.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Supplies dataset rows for the CIRCUIT category: one row per circuit, with its device, rack,
 * feed and tenant, and its readings as live values.
 */
@Service
public class CircuitDtoBuilder extends DtoBuilder<CircuitDto> {

    private final CircuitService circuitService;
    private final CollectionService collectionService;

    public CircuitDtoBuilder(@Lazy CircuitService circuitService, @Lazy CollectionService collectionService) {
        this.circuitService = circuitService;
        this.collectionService = collectionService;
    }

    @Override
    protected DataSetDto createDataSet(CircuitDto circuit) {
        DataSetDto dataSet = new DataSetDto();
        dataSet.setPath(circuit.getPath());
        dataSet.setCircuitName(circuit.getName());
        // A circuit without a device leaves both the device name and the site name unset; the site
        // is taken from the device's location.
        if (circuit.getDevice() != null) {
            dataSet.setDeviceName(circuit.getDevice().getName());
            if (circuit.getDevice().getLocation() != null) {
                dataSet.setSiteName(circuit.getDevice().getLocation().getName());
            }
        }
        if (circuit.getRack() != null) {
            dataSet.setRackName(circuit.getRack().getName());
        }
        // The data set holds tenants as lists, so the circuit's one tenant becomes a one-element
        // id list and a matching one-element name list.
        if (circuit.getTenant() != null) {
            List<String> tenantIds = new ArrayList<>();
            tenantIds.add(circuit.getTenant().getTenantId());
            List<String> tenantNames = new ArrayList<>();
            tenantNames.add(circuit.getTenant().getName());
            dataSet.setTenantIds(tenantIds);
            dataSet.setTenantNames(tenantNames);
        }
        dataSet.setStatus(circuit.getStatus());
        return dataSet;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.CIRCUIT;
    }

    @Override
    public String getCategoryId(CircuitDto circuit) {
        return circuit.getId();
    }

    @Override
    public String getDisplayName(CircuitDto circuit) {
        return circuit.getName();
    }

    /**
     * Every circuit; the query is applied to the data sets afterwards.
     */
    @Override
    public List<CircuitDto> getAllInstances(Query query) {
        // The circuit service is called with a null argument; a null result becomes an empty list,
        // so callers always get a list to iterate.
        QueryResult<CircuitDto> results = circuitService.getCircuits(null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, CircuitDto circuit, DataSetQuery.EntrySelector entrySelector) {
        // values stays null when no branch matches, and pointDto stays null unless a reading or a
        // collection point is found.
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();
        PointDto pointDto = null;
        // The branches are tried in order and the first name that matches wins, so each entry name
        // leads to exactly one source.
        if (CategoryEntry.CIRCUIT.NAME.equalsName(entryName)) {
            values = createSingleValueList(circuit.getName());
        } else if (CategoryEntry.CIRCUIT.STATUS.equalsName(entryName)) {
            // The overall status is formatted through LocaleService.formatEnum; a circuit without
            // a status gets an empty string.
            values = createSingleValueList(circuit.getStatus() != null ? LocaleService.formatEnum(circuit.getStatus().getOverall()) : "");
        } else if (CategoryEntry.CIRCUIT.LOCATION.equalsName(entryName)) {
            values = createSingleValueList(circuit.getDevice() != null && circuit.getDevice().getLocation() != null ?
                    circuit.getDevice().getLocation().getName() : "");
        } else if (CategoryEntry.CIRCUIT.DEVICE.equalsName(entryName)) {
            // Device and rack give their paths here, while createDataSet uses their names.
            values = createSingleValueList(circuit.getDevice() != null ? circuit.getDevice().getPath() : "");
        } else if (CategoryEntry.CIRCUIT.RACK.equalsName(entryName)) {
            values = createSingleValueList(circuit.getRack() != null ? circuit.getRack().getPath() : "");
        } else if (CategoryEntry.CIRCUIT.FEED.equalsName(entryName)) {
            values = createSingleValueList(circuit.getRackFeed() != null ? circuit.getRackFeed().getName() : "");
        } else if (CategoryEntry.CIRCUIT.TENANT_NAME.equalsName(entryName)) {
            values = createSingleValueList(circuit.getTenant() != null ? circuit.getTenant().getName() : "");
        } else if (CategoryEntry.CIRCUIT.TENANT_ID.equalsName(entryName)) {
            values = createSingleValueList(circuit.getTenant() != null ? circuit.getTenant().getTenantId() : "");
        } else if (CategoryEntry.CIRCUIT.CIRCUIT_TYPE.equalsName(entryName)) {
            // The type and the phase give the raw enum constant name, with no localisation, unlike
            // the status.
            values = createSingleValueList(circuit.getCircuitType() != null ? circuit.getCircuitType().name() : "");
        } else if (CategoryEntry.CIRCUIT.PHASE.equalsName(entryName)) {
            values = createSingleValueList(circuit.getPhase() != null ? circuit.getPhase().name() : "");
        } else if (CategoryEntry.CIRCUIT.DIRECTION.equalsName(entryName)) {
            // A null isInput gives "", true gives "Input" and false gives "Output"; these English
            // words are fixed.
            values = createSingleValueList(circuit.getIsInput() == null ? "" : (circuit.getIsInput() ? "Input" : "Output"));
        } else if (CategoryEntry.CIRCUIT.CHANNEL.equalsName(entryName)) {
            values = createSingleValueList(circuit.getPositionLabel() != null ? circuit.getPositionLabel() : "");
        } else if (CategoryEntry.CIRCUIT.POLES.equalsName(entryName)) {
            // The pole count comes from the circuit type, so a type with getPoles 3 yields "3".
            values = createSingleValueList(circuit.getCircuitType() != null ? String.valueOf(circuit.getCircuitType().getPoles()) : "");
        } else if (CategoryEntry.CIRCUIT.AMPS.equalsName(entryName)) {
            // Readings set only pointDto; values stays null for them.
            pointDto = circuit.getAmps();
        } else if (CategoryEntry.CIRCUIT.VOLTS_LN.equalsName(entryName)) {
            pointDto = circuit.getVoltsLn();
        } else if (CategoryEntry.CIRCUIT.VOLTS_LL.equalsName(entryName)) {
            pointDto = circuit.getVoltsLl();
        } else if (CategoryEntry.CIRCUIT.BREAKER_SIZE.equalsName(entryName)) {
            pointDto = circuit.getBreakerSize();
        } else if (CategoryEntry.CIRCUIT.KW.equalsName(entryName)) {
            pointDto = circuit.getKw();
        } else if (CategoryEntry.CIRCUIT.KWH.equalsName(entryName)) {
            pointDto = circuit.getKwh();
        } else if (CategoryEntry.CIRCUIT.KVA.equalsName(entryName)) {
            pointDto = circuit.getKva();
        } else if (CategoryEntry.CIRCUIT.POWER_FACTOR.equalsName(entryName)) {
            pointDto = circuit.getPf();
        } else if (CategoryEntry.CIRCUIT.LOAD.equalsName(entryName)) {
            pointDto = circuit.getLoadPercent();
        } else if (isValidPointEntry(entrySelector)) {
            pointDto = collectionService.findPointInCollection(circuit.getCollectionId(), entryName);
        }

        // A found point replaces the plain values; otherwise the entry gets the values list.
        if (pointDto != null) {
            // The live value is built from the point and the entry selector.
            buildLiveValueEntryFromPointDto(entry, pointDto, entrySelector);
        } else {
            // When a reading's getter or the collection lookup returns null, values is still null
            // here, so the entry is left with no values.
            entry.setValues(values);
        }
    }
}
