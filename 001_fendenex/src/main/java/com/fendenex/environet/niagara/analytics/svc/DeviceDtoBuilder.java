/*
 * Builds analytics data sets for the device category from Niagara components. Devices are chosen
 * using the category IDs found in the query. Each device is identified by the UUID of its device
 * data and named by its display name in the builder's context. The only entry this builder fills
 * is the device's alarm count.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.DeviceUtils;

import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public class DeviceDtoBuilder extends NiagaraDtoBuilder<BComponent>
{
    DeviceDtoBuilder(Context cx)
    {
        super(cx);
    }

    @Override
    protected DataSetDto createDataSet(BComponent device)
    {
        // Starts from an empty data set with no names or paths copied from the component.
        return(new DataSetDto());
    }

    @Override
    protected DataSetQuery.Category getCategory()
    {
        return(DataSetQuery.Category.DEVICE);
    }

    @Override
    public String getCategoryId(BComponent device)
    {
        // Returns null when the component has no device data, so such a device has no category ID.
        BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
        if(deviceData != null) {
            return deviceData.getUuid();
        }
        return null;
    }

    @Override
    public String getDisplayName(BComponent device)
    {
        return(device.getDisplayName(cx));
    }

    @Override
    public List<BComponent> getAllInstances(Query dataSetQuery)
    {
        // Category IDs taken from the query decide which devices DeviceUtils returns.
        List<String> categoryIds = getCategoryIdsFromQuery(dataSetQuery);
        return DeviceUtils.getAllDevices(categoryIds);
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entryDto, BComponent device, DataSetQuery.EntrySelector entrySelector)
    {
        // Only ALARM_COUNT is handled; any other entry name leaves the values null.
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();

        if (CategoryEntry.DEVICE.ALARM_COUNT.equalsName(entryName))
        {
            values = getAlarmCountValues(device);
        }

        entryDto.setValues(values);
    }

    private List<DataSetDto.Entry.Value> getAlarmCountValues(BComponent device)
    {
        // The count is the size of the alarm list for this device, so three alarms give the single
        // value "3".
        int alarmCount = AlarmUtils.getAlarmsForDevice(device).size();

        return createSingleValueList(Integer.toString(alarmCount));
    }
}
