/*
 * Builds analytics data-set DTOs from domain instances of type T that a subclass supplies. Every
 * instance that is non-null and has a category id becomes a DataSetDto and is remembered under
 * that id. The query then filters the DTOs, and each surviving DTO is paired again with its
 * instance by category id. For each pair, the query's entry selectors are turned into entries
 * through the subclass's buildEntry. getDataSetInstancesByQuery runs the same fetch-and-filter
 * path but returns the instances instead of the DTOs, and the protected and package-level helpers
 * give subclasses ready-made value lists and live point entries.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public abstract class DtoBuilder<T> {

    /**
     * Entries are built only after filtering, so buildEntry runs only for instances whose DTO the
     * query kept.
     */
    public List<DataSetDto> getDataSets(DataSetQuery dataSetQuery) {
        List<T> instances = getAllInstances(dataSetQuery);
        return getDataSetsFromInstances(instances, dataSetQuery);
    }

    private List<DataSetDto> getDataSetsFromInstances(List<T> instances, DataSetQuery dataSetQuery) {

        List<DataSetWrapper<T>> dataSetWrappers = getDataDtoWrappersFromInstances(instances, dataSetQuery);

        List<DataSetDto> dataSetDtos = new ArrayList<>();
        for (DataSetWrapper<T> dsWrapper : dataSetWrappers) {
            DataSetDto dataSetDto = dsWrapper.getDataSet();
            // The DTO held by the wrapper is changed in place and then returned, so its category
            // fields and its entries end up on one object.
            dataSetDto.setEntries(getDataSetEntriesFromInstance(dsWrapper.getInstance(), dataSetQuery));
            dataSetDtos.add(dataSetDto);
        }
        return dataSetDtos;
    }

    /**
     * createDataSet makes the subclass-specific DTO first; the category name, category id and
     * display name are then always set here, after it.
     */
    private DataSetDto getDataSetFromInstance(T instance) {
        DataSetDto dataSetDto = createDataSet(instance);
        dataSetDto.setCategory(getCategory().name());
        dataSetDto.setCategoryId(getCategoryId(instance));
        dataSetDto.setDisplayName(getDisplayName(instance));

        return dataSetDto;
    }

    /**
     * With no selectors the result is an empty list, not null; selectors for which buildEntry
     * leaves the values null give no entry at all.
     */
    private List<DataSetDto.Entry> getDataSetEntriesFromInstance(T instance, DataSetQuery dataSetQuery) {
        List<DataSetQuery.EntrySelector> entrySelectors = dataSetQuery.getEntrySelectors();
        List<DataSetDto.Entry> dataSetEntryDtoList = new ArrayList<>();
        if (entrySelectors != null) {
            DataSetQuery.Category category = dataSetQuery.getCategory();
            dataSetEntryDtoList = entrySelectors
                                  .stream()
                                  .map(es -> createEntry(instance, es, category))
                                  .filter(e -> e != null)
                                  .collect(Collectors.toList());
        }
        return dataSetEntryDtoList;
    }

    protected abstract DataSetDto createDataSet(T instance);

    protected abstract DataSetQuery.Category getCategory();

    public abstract String getCategoryId(T instance);

    public abstract String getDisplayName(T instance);

    /**
     * Runs the same filtering as getDataSets but discards the DTOs, so callers get the instances
     * in the order filterList returns them.
     */
    public List<T> getDataSetInstancesByQuery(Query query) {
        List<T> filteredInstances = new ArrayList<>();

        List<T> instances = getAllInstances(query);
        List<DataSetWrapper<T>> dataSetWrappers = getDataDtoWrappersFromInstances(instances, query);

        for (DataSetWrapper<T> dataSetWrapper : dataSetWrappers) {
            filteredInstances.add(dataSetWrapper.getInstance());
        }
        return filteredInstances;
    }

    /**
     * The map is keyed by category id, and a later instance with the same id overwrites an earlier
     * one. For example, A and B both with id "7" yield two DTOs, but both wrappers then carry B.
     * Instances with a null id are skipped before the map is touched, because ConcurrentHashMap
     * rejects null keys.
     */
    private List<DataSetWrapper<T>> getDataDtoWrappersFromInstances(List<T> instances, Query query) {
        List<DataSetWrapper<T>> dataSetWrappers = new ArrayList<>();
        List<DataSetDto> dataSetDtoList = new ArrayList<>();
        Map<String, T> instanceMap = new ConcurrentHashMap<>();
        if (instances != null) {
            dataSetDtoList.addAll(instances
                                  .stream()
                                  .filter(inst -> inst != null && getCategoryId(inst) != null)
                                  .map(inst -> {
                                      DataSetDto dataSetDto = getDataSetFromInstance(inst);
                                      instanceMap.put(dataSetDto.getCategoryId(), inst);
                                      return dataSetDto;
                                  })
                                  .collect(Collectors.toList()));
        }
        // The query decides which DTOs remain and in what order; instances are re-attached
        // afterwards purely by category id.
        dataSetDtoList = query.filterList(dataSetDtoList);

        for (DataSetDto dataSetDto : dataSetDtoList) {

            DataSetWrapper<T> wrapper = new DataSetWrapper<>();
            wrapper.setDataSet(dataSetDto);
            wrapper.setInstance(instanceMap.get(dataSetDto.getCategoryId()));
            dataSetWrappers.add(wrapper);
        }
        return dataSetWrappers;
    }

    public abstract List<T> getAllInstances(Query query);

    /**
     * Pairs a DTO with the instance it came from, so the instance is still reachable after the
     * query has filtered the DTOs.
     */
    protected static class DataSetWrapper<T> {
        private DataSetDto dataSetDto;
        private T instance;

        DataSetDto getDataSet() {
            return dataSetDto;
        }

        void setDataSet(DataSetDto dataSetDto) {
            this.dataSetDto = dataSetDto;
        }

        public T getInstance() {
            return instance;
        }

        public void setInstance(T instance) {
            this.instance = instance;
        }
    }

    /**
     * A null values list signals "no data", and the caller's stream drops the null; an empty list
     * still counts as an entry.
     */
    private DataSetDto.Entry createEntry(T instance, DataSetQuery.EntrySelector entrySelector, DataSetQuery.Category category) {
        DataSetDto.Entry dataEntryDto = new DataSetDto.Entry(entrySelector, category);
        buildEntry(dataEntryDto, instance, entrySelector);
        if (dataEntryDto.getValues() != null) {
            return dataEntryDto;
        } else {
            return null;
        }
    }

    protected abstract void buildEntry(DataSetDto.Entry entryDto,
                                       T instance,
                                       DataSetQuery.EntrySelector entrySelector);

    /**
     * Wraps one value with an explicit timestamp in a new mutable list.
     */
    protected List<DataSetDto.Entry.Value> createSingleValueList(String stringValue, String timestamp) {
        List<DataSetDto.Entry.Value> values = new ArrayList<>();
        DataSetDto.Entry.Value value = new DataSetDto.Entry.Value(stringValue, timestamp);

        values.add(value);

        return values;
    }

    /**
     * Stamps the value with the current time in ISO 8601 form.
     */
    protected List<DataSetDto.Entry.Value> createSingleValueList(String stringValue) {
        String now = DateTimeUtils.getIso8601TimeStamp(System.currentTimeMillis());
        return createSingleValueList(stringValue, now);
    }

    /**
     * A null or empty collection gives an empty list rather than null, so createEntry keeps the
     * entry. Every value shares one timestamp taken before the loop.
     */
    protected List<DataSetDto.Entry.Value> createCollectionValueList(List<String> collection) {
        List<DataSetDto.Entry.Value> values = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(collection)) {
            String timestamp = DateTimeUtils.getIso8601TimeStamp(System.currentTimeMillis());
            for (String stringValue : collection) {
                DataSetDto.Entry.Value value = new DataSetDto.Entry.Value(stringValue, timestamp);
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Accepts a selector only when it names an entry, that name is not one of the current
     * category's own entries, and no function is requested.
     */
    boolean isValidPointEntry(DataSetQuery.EntrySelector entrySelector) {
        return entrySelector.getEntryName() != null
                && !CategoryEntry.categoryHasEntry(entrySelector.getEntryName(), getCategory())
                && entrySelector.getFunction() == null;
    }

    /**
     * Does nothing for a null point.
     */
    void buildLiveValueEntryFromPointDto(DataSetDto.Entry entryDto, PointDto pointDto, DataSetQuery.EntrySelector entrySelector) {
        if (pointDto != null) {
            PointDto sourcePointDto = pointDto;
            // When the value source is PROXY and a proxy point is set, the live value, status, id
            // and limits come from the proxy point, while the units still come from the original
            // point.
            if (PointValueSource.PROXY == pointDto.getProxyConfig().getValueSource() &&
                    pointDto.getProxyConfig().getProxyPoint() != null) {
                sourcePointDto = pointDto.getProxyConfig().getProxyPoint();
            }

            entryDto.setUnits(pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null);

            // Values are set only for the NOW timeframe; otherwise they keep what the entry
            // already held, and if that is null, createEntry drops the entry.
            if (entrySelector.getTimeframe().equals(DataSetQuery.TimeFrame.NOW)) {
                entryDto.setValues(createSingleValueList(sourcePointDto.getLiveValue()));
            }

            entryDto.setStatus(sourcePointDto.getStatus());
            entryDto.setPointId(sourcePointDto.getId());

            PointDto.AlarmConfig alarmConfig = sourcePointDto.getAlarmConfig();
            PointDto.AlarmConfig warningConfig = sourcePointDto.getWarningConfig();
            // Each limit is copied only when its enabled flag is set; otherwise that field on the
            // entry is left untouched.
            if (alarmConfig != null) {
                if (alarmConfig.getLowLimitEnabled()) {
                    entryDto.setAlarmLowLimit(alarmConfig.getLowLimit());
                }
                if (alarmConfig.getHighLimitEnabled()) {
                    entryDto.setAlarmHighLimit(alarmConfig.getHighLimit());
                }
            }

            // Warning limits follow the same enabled-flag rule, read from the separate warning
            // config.
            if (warningConfig != null) {
                if (warningConfig.getLowLimitEnabled()) {
                    entryDto.setWarnLowLimit(warningConfig.getLowLimit());
                }
                if (warningConfig.getHighLimitEnabled()) {
                    entryDto.setWarnHighLimit(warningConfig.getHighLimit());
                }
            }
        }
    }
}
