/*
 * Turns locations into analytics data-set rows. getAllInstances returns every location from
 * LocationService. buildEntry answers each requested entry from the location itself or from
 * related records. Racks and devices are found by querying for an equal "location.id". Tenant
 * names come from TenantService. Each count entry rebuilds the matching list and reports its size
 * as text. Unlike the device and group builders, no points or live values are involved.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LocationDtoBuilder extends DtoBuilder<LocationDto> {

    private final DeviceService deviceService;
    private final LocationService locationService;
    private final RackService rackService;
    private final TenantService tenantService;


    /**
     * Both the site name and the path are set to the location's display name. So a location row's
     * path is its name, not a hierarchy path.
     */
    @Override
    protected DataSetDto createDataSet(LocationDto location) {
        DataSetDto dataSet = new DataSetDto();
        String name = getDisplayName(location);
        dataSet.setSiteName(name);
        dataSet.setPath(name);
        return dataSet;
    }

    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.LOCATION;
    }

    @Override
    public String getCategoryId(LocationDto location) {
        return location.getId();
    }

    @Override
    public String getDisplayName(LocationDto location) {
        return location.getName();
    }

    /**
     * The query argument is ignored, so every location is returned. A null result becomes an empty
     * list.
     */
    public List<LocationDto> getAllInstances(Query dataSetQuery) {
        QueryResult<LocationDto> results = locationService.getLocations(null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    /**
     * Only the seven location entry names are recognised. Any other name leaves the entry with
     * null values.
     */
    @Override
    protected void buildEntry(DataSetDto.Entry entry, LocationDto location, DataSetQuery.EntrySelector entrySelector) {
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();
        if (CategoryEntry.LOCATION.NAME.equalsName(entryName)) {
            values = createSingleValueList(location.getName());
        } else if (CategoryEntry.LOCATION.RACKS.equalsName(entryName)) {
            values = getRacksValues(location);
        } else if (CategoryEntry.LOCATION.DEVICES.equalsName(entryName)) {
            values = getDevicesValues(location);
        } else if (CategoryEntry.LOCATION.TENANTS.equalsName(entryName)) {
            values = getTenantsValues(location);
        } else if (CategoryEntry.LOCATION.RACK_COUNT.equalsName(entryName)) {
            values = getRackCountValues(location);
        } else if (CategoryEntry.LOCATION.DEVICE_COUNT.equalsName(entryName)) {
            values = getDeviceCountValues(location);
        } else if (CategoryEntry.LOCATION.TENANT_COUNT.equalsName(entryName)) {
            values = getTenantCountValues(location);
        }
        entry.setValues(values);
    }

    /**
     * Racks belong to the location when their "location.id" equals this location's id. Their paths
     * are returned as one collection value.
     */
    private List<DataSetDto.Entry.Value> getRacksValues(LocationDto location) {
        List<String> rackPaths = new ArrayList<>();
        Query query = new Query();
        query.setFilter(new Query.QueryEQFilter("location.id", location.getId()));
        QueryResult<RackDto> queryResult = rackService.getRacks(query);
        for (RackDto rackDto : queryResult.getResults()) {
            rackPaths.add(rackDto.getPath());
        }
        return createCollectionValueList(rackPaths);
    }

    /**
     * Counting runs the rack query again and uses the size of the resulting value list.
     */
    private List<DataSetDto.Entry.Value> getRackCountValues(LocationDto location) {
        return createSingleValueList(Integer.toString(getRacksValues(location).size()));
    }

    /**
     * Devices are selected with the same "location.id" equality filter as racks. Their paths are
     * returned as one collection value.
     */
    private List<DataSetDto.Entry.Value> getDevicesValues(LocationDto location) {
        List<String> devicePaths = new ArrayList<>();
        Query query = new Query();
        query.setFilter(new Query.QueryEQFilter("location.id", location.getId()));
        QueryResult<DeviceDto> queryResult = deviceService.getDevices(query);
        for (DeviceDto deviceDto : queryResult.getResults()) {
            devicePaths.add(deviceDto.getPath());
        }
        return createCollectionValueList(devicePaths);
    }

    /**
     * The device count repeats the device query and converts the list size to text.
     */
    private List<DataSetDto.Entry.Value> getDeviceCountValues(LocationDto location) {
        return createSingleValueList(Integer.toString(getDevicesValues(location).size()));
    }

    /**
     * Tenant names are returned as one collection value list.
     */
    private List<DataSetDto.Entry.Value> getTenantsValues(LocationDto location) {
        List<String> tenantNames = tenantService.getTenantNamesByLocation(location.getId());
        return createCollectionValueList(tenantNames);
    }

    /**
     * The tenant count calls TenantService again and reports the size of the value list as text.
     */
    private List<DataSetDto.Entry.Value> getTenantCountValues(LocationDto location) {
        return createSingleValueList(Integer.toString(getTenantsValues(location).size()));
    }


}
