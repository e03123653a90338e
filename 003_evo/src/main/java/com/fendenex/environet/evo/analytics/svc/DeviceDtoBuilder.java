/*
 * Turns devices into analytics data-set rows. getAllInstances loads devices from DeviceService.
 * When the query carries categoryId prefilter values, only those devices are loaded. createDataSet
 * fills each row's header fields. buildEntry fills one cell per requested entry name, using either
 * plain device attributes or the live value of a point. Rack entries call RackService each time
 * they are built, so the RACKS and RACK_COUNT cells each cost a separate rack query.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DeviceDtoBuilder extends DtoBuilder<DeviceDto> {

    @Lazy private final RackService rackService;
    @Lazy private final DeviceService deviceService;
    @Lazy private final PointService pointService;


    /**
     * The device name comes from getDisplayName, so changing that method also changes this header.
     * The device's location must be non-null, because its name is read without a check.
     */
    @Override
    protected DataSetDto createDataSet(DeviceDto device) {
        DataSetDto dataSet = new DataSetDto();
        String name = getDisplayName(device);
        dataSet.setDeviceName(name);
        dataSet.setSiteName(device.getLocation().getName());
        dataSet.setPath(device.getPath());
        dataSet.setStatus(device.getStatus());
        return dataSet;
    }

    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.DEVICE;
    }

    @Override
    public String getCategoryId(DeviceDto device) {
        return device.getId();
    }

    @Override
    public String getDisplayName(DeviceDto device) {
        return device.getName();
    }

    /**
     * The prefilter values are device ids, the same values getCategoryId returns, so they become
     * an IN filter on "id". With a null query, or no allowed ids, the filter is never set and
     * every device is requested. A null result gives an empty list.
     */
    public List<DeviceDto> getAllInstances(Query dataSetQuery) {
        Query deviceQuery = new Query();
        if (dataSetQuery != null) {
            List<String> ids = dataSetQuery.getAllowedPrefilterValues("categoryId", String.class);
            if (CollectionUtils.isNotEmpty(ids)) {
                Query.QueryInFilter filter = new Query.QueryInFilter("id", ids);
                deviceQuery.setFilter(filter);
            }
        }
        QueryResult<DeviceDto> results = deviceService.getDevices(deviceQuery);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    /**
     * Branches are tested in order and the first match wins. Category entries are matched through
     * equalsName, and KPI tags by case-insensitive comparison after trimming. A found point takes
     * priority. Otherwise the computed values are stored, which stay null when no branch matched.
     */
    @Override
    protected void buildEntry(DataSetDto.Entry entry, DeviceDto device, DataSetQuery.EntrySelector entrySelector) {
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();
        PointDto pointDto = null;
        if (CategoryEntry.DEVICE.NAME.equalsName(entryName)) {
            values = createSingleValueList(device.getName());
        } else if (CategoryEntry.DEVICE.LOCATION.equalsName(entryName)) {
            values = createSingleValueList(device.getLocation().getName());
        } else if (CategoryEntry.DEVICE.STATUS.equalsName(entryName)) {
            values = createSingleValueList(LocaleService.formatEnum(device.getStatus().getOverall()));
        } else if (CategoryEntry.DEVICE.DEVICE_TYPE.equalsName(entryName)) {
            values = createSingleValueList(LocaleService.formatEnum(device.getDeviceType()));
        } else if (CategoryEntry.DEVICE.IP_ADDRESS.equalsName(entryName)) {
            // Devices with no network configuration report an empty string rather than no value.
            values = createSingleValueList(device.getNetworkConfig() != null ? device.getNetworkConfig().getIpAddress() : "");
        } else if (CategoryEntry.CIRCUIT_ENCLOSURE.PANEL_SIDES.equalsName(entryName)) {
            values = createSingleValueList(String.valueOf(device.getEnclosureColumns()));
        } else if (CategoryEntry.DEVICE.RACKS.equalsName(entryName)) {
            values = getRacksValues(device);
        } else if (CategoryEntry.DEVICE.RACK_COUNT.equalsName(entryName)) {
            values = getRackCountValues(device);
        } else if (CategoryEntry.CIRCUIT_ENCLOSURE.TERMINALS_PER_SIDE.equalsName(entryName)) {
            values = getTerminalsPerSideValues(device);
        } else if (CategoryEntry.CIRCUIT_ENCLOSURE.CIRCUIT_NUMBERING.equalsName(entryName)) {
            values = createSingleValueList(device.getEnclosureLayout());
        } else if(KpiTag.KPI1.name().equalsIgnoreCase(entryName.trim())) {
            pointDto = device.getKpi1();
        } else if(KpiTag.KPI2.name().equalsIgnoreCase(entryName.trim())) {
            pointDto = device.getKpi2();
        } else if(KpiTag.KPI3.name().equalsIgnoreCase(entryName.trim())) {
            pointDto = device.getKpi3();
        } else if (isValidPointEntry(entrySelector)) {
            pointDto = pointService.getDeviceEntryPoint(device.getId(), entrySelector.getEntryName());
        }

        if (pointDto != null) {
            buildLiveValueEntryFromPointDto(entry, pointDto, entrySelector);
        } else {
            entry.setValues(values);
        }
    }

    /**
     * Terminals per side is positions divided by columns, using integer division. For example, 42
     * positions over 2 columns gives 21, and 43 over 2 also gives 21. If either count is missing,
     * or columns is 0, the result is an empty string, which also avoids dividing by zero.
     */
    private List<DataSetDto.Entry.Value> getTerminalsPerSideValues(DeviceDto device) {
        Integer enclosureColumns = device.getEnclosureColumns();
        Integer enclosurePositions = device.getEnclosurePositions();
        if (enclosureColumns != null && enclosurePositions != null && enclosureColumns > 0) {
            return createSingleValueList(String.valueOf(enclosurePositions/enclosureColumns));
        }
        return createSingleValueList("");
    }

    /**
     * Collects the path of every rack RackService links to this device id, and returns them as one
     * collection value list.
     */
    private List<DataSetDto.Entry.Value> getRacksValues(DeviceDto device) {
        List<String> associatedRackPaths = new ArrayList<>();
        QueryResult<RackDto> queryResult = rackService.getRacksByDeviceId(device.getId(), null);
        for(RackDto rackDto : queryResult.getResults()) {
            associatedRackPaths.add(rackDto.getPath());
        }
        return createCollectionValueList(associatedRackPaths);
    }

    /**
     * The count is the size of the list getRacksValues returns, so building it runs the rack query
     * again.
     */
    private List<DataSetDto.Entry.Value> getRackCountValues(DeviceDto device) {
        int associatedRackCount = getRacksValues(device).size();
        return createSingleValueList(Integer.toString(associatedRackCount));
    }

}
