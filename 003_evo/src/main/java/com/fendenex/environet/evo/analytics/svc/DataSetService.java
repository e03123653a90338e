/*
 * Answers data-set queries. getDataSets first checks the query and edits its entry selectors in
 * place: it fills in missing labels, drops entries whose feature is off, and replaces each
 * wildcard selector with one selector per matching metadata entry. It then sends the query by
 * category either to one of the DTO builders or straight to the Niagara DAO. Several categories
 * then fill non-NOW entries with historical point values. Device and point results can also pick
 * up extra entries from Niagara data sets matched by category id. The results are then
 * de-duplicated, paged through Query.executeQuery, stripped of null values, given calculated
 * entries, ordered to match the selectors, and have hidden entries removed.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.data.NiagaraDataSetDao;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto;
import com.fendenex.environet.evo.metadata.svc.MetadataService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultDto;
import com.fendenex.environet.evo.svc.SystemFeatureService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class DataSetService {

    /**
     * Serves three uses: the ALARM and MAINTENANCE data sets, the Niagara data sets merged into
     * device and point results, and the historical point values written into entries.
     */
    private final NiagaraDataSetDao niagaraDataSetDao;
    /**
     * Checked twice per query: once for the category's feature and once for each entry of that
     * category.
     */
    private final SystemFeatureService systemFeatureService;

    @Lazy
    private final AssetDtoBuilder assetDtoBuilder;
    @Lazy
    private final CircuitDtoBuilder circuitDtoBuilder;
    @Lazy
    private final CollectionService collectionService;
    @Lazy
    private final DeviceDtoBuilder deviceDtoBuilder;
    @Lazy
    private final GroupDtoBuilder groupDtoBuilder;
    @Lazy
    private final LocationDtoBuilder locationDtoBuilder;
    @Lazy
    private final MetadataService metadataService;
    @Lazy
    private final PointDtoBuilder pointDtoBuilder;
    @Lazy
    private final RackDtoBuilder rackDtoBuilder;
    @Lazy
    private final TenantDtoBuilder tenantDtoBuilder;
    @Lazy
    private final ServerDTOBuilder serverDtoBuilder;

    public DataSetService(NiagaraDataSetDao niagaraDataSetDao, SystemFeatureService systemFeatureService,
                          @Lazy AssetDtoBuilder assetDtoBuilder, @Lazy CircuitDtoBuilder circuitDtoBuilder,
                          @Lazy CollectionService collectionService, @Lazy DeviceDtoBuilder deviceDtoBuilder,
                          @Lazy GroupDtoBuilder groupDtoBuilder, @Lazy LocationDtoBuilder locationDtoBuilder,
                          @Lazy MetadataService metadataService, @Lazy PointDtoBuilder pointDtoBuilder,
                          @Lazy RackDtoBuilder rackDtoBuilder, @Lazy TenantDtoBuilder tenantDtoBuilder,
                          @Lazy ServerDTOBuilder serverDtoBuilder) {
        this.niagaraDataSetDao = niagaraDataSetDao;
        this.systemFeatureService = systemFeatureService;
        this.assetDtoBuilder = assetDtoBuilder;
        this.circuitDtoBuilder = circuitDtoBuilder;
        this.collectionService = collectionService;
        this.deviceDtoBuilder = deviceDtoBuilder;
        this.groupDtoBuilder = groupDtoBuilder;
        this.locationDtoBuilder = locationDtoBuilder;
        this.metadataService = metadataService;
        this.pointDtoBuilder = pointDtoBuilder;
        this.rackDtoBuilder = rackDtoBuilder;
        this.tenantDtoBuilder = tenantDtoBuilder;
        this.serverDtoBuilder = serverDtoBuilder;
    }

    /**
     * Validation and selector rewriting must finish before dispatch, because the builders, the
     * historical fetch and the Niagara merge all read the rewritten selector list. The query
     * object is changed as a side effect: its labels, its selector list and its filter.
     */
    public QueryResult<DataSetDto> getDataSets(DataSetQuery dataSetQuery) {
        if (dataSetQuery == null) {
            throw new InvalidParameterException(MessageKeys.ANALYTICS_NULL_DATA_SET_QUERY);
        }
        DataSetQuery.Category category = dataSetQuery.getCategory();
        // A null category, or one whose feature is off, gives the same error.
        if (category == null || !systemFeatureService.isFeatureEnabled(category.getFeature())) {
            throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY);
        }
        // verifyEntries runs before parseEntries so that every selector already has a label when
        // wildcard labels are derived from it. Selectors produced by wildcard expansion are
        // therefore not checked again here.
        verifyEntries(dataSetQuery.getEntrySelectors());
        parseEntries(dataSetQuery);
        List<DataSetDto> dataSetDtoList = new ArrayList<>();

        switch (category) {
            // Both categories read directly from Niagara data and skip the historical expansion
            // that the builder paths perform.
            case ALARM:
            case MAINTENANCE:
                dataSetDtoList = niagaraDataSetDao.getDataSets(dataSetQuery);
                break;
            case ASSET:
                dataSetDtoList = getAssetDataSets(dataSetQuery);
                break;
            case CIRCUIT:
                dataSetDtoList = getCircuitDataSets(dataSetQuery);
                break;
            case DEVICE:
                dataSetDtoList = getDeviceDataSets(dataSetQuery);
                break;
            case GROUP:
                dataSetDtoList = getGroupDataSets(dataSetQuery);
                break;
            case LOCATION:
                dataSetDtoList = getLocationDataSets(dataSetQuery);
                break;
            case POINT:
                dataSetDtoList = getPointDataSets(dataSetQuery);
                break;
            case RACK:
                dataSetDtoList = getRackDataSets(dataSetQuery);
                break;
            case TENANT:
                dataSetDtoList = getTenantDataSets(dataSetQuery);
                break;
            case SERVER:
                dataSetDtoList = getServerDataSets(dataSetQuery);
                break;
            // Any category not listed leaves the empty list, so the query returns no rows rather
            // than an error.
            default:
                break;
        }

        // De-duplication happens before paging, so counts and pages are computed over unique
        // category ids.
        dataSetDtoList = removeDuplicateDataSets(dataSetDtoList);

        // This mutates the caller's query: after this method returns, its filter is null.
        dataSetQuery.setFilter(null);
        QueryResult<DataSetDto> queryResult = Query.executeQuery(dataSetQuery, dataSetDtoList);
        // Null values are stripped after executeQuery has been given the list.
        cleanDataSetValues(dataSetDtoList);

        // Each data set gets its calculated entries before sorting, so the sort also positions the
        // calculated entries.
        for (DataSetDto dataSetDto : dataSetDtoList) {
            DataSetCalculatedEntryHelper.addCalculatedEntriesToDataSet(dataSetDto, dataSetQuery);
            sortDataSetEntries(dataSetDto, dataSetQuery);
        }

        // Hidden selectors are removed only after the calculated-entry and sort step, so their
        // entries are still present while that step runs.
        for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
            if (entrySelector.isNotDisplayed()) {
                String label = entrySelector.getEntryLabel();
                for (DataSetDto dataSetDto : dataSetDtoList) {
                    // Loops over a copy so that removing through removeEntry does not disturb the
                    // iteration. Only the first entry with a matching label is removed per data
                    // set, which is enough because labels are unique.
                    for (DataSetDto.Entry entry : new ArrayList<>(dataSetDto.getEntries())) {
                        if (entry.getLabel().equals(label)) {
                            dataSetDto.removeEntry(entry);
                            break;
                        }
                    }
                }
            }
        }

        return queryResult;
    }

    /**
     * This function removes null value objects from the list associated with the data set.
     */
    private void cleanDataSetValues(List<DataSetDto> dataSetDtoList) {
        if (null != dataSetDtoList) {
            for (DataSetDto dto : dataSetDtoList) {
                List<DataSetDto.Entry> entryList = dto.getEntries();
                if (null != entryList) {
                    for (DataSetDto.Entry entry : entryList) {
                        List<DataSetDto.Entry.Value> originalValuesList = entry.getValues();
                        if (null != originalValuesList) {
                            List<DataSetDto.Entry.Value> tempValuesList = originalValuesList
                                    .stream()
                                    .filter(val -> (null != val.getValue()))
                                    .collect(Collectors.toList());
                            // The list is replaced only when at least one null was dropped, so
                            // lists without nulls keep their original instance.
                            if (originalValuesList.size() != tempValuesList.size()) {
                                entry.setValues(tempValuesList);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null input gives an empty list. The first data set seen for each category id is kept, and
     * later ones are logged and dropped. For example, the ids [A, B, A] keep the first A and B.
     */
    private List<DataSetDto> removeDuplicateDataSets(List<DataSetDto> dataSetDtos) {
        List<DataSetDto> uniqueList = new ArrayList<>();

        if (dataSetDtos != null) {
            Set<String> categoryIdSet = new HashSet<>(dataSetDtos.size());

            for (DataSetDto dataSetDto : dataSetDtos) {
                // HashSet accepts a single null, so among data sets with a null category id only
                // the first survives.
                if (categoryIdSet.add(dataSetDto.getCategoryId())) {
                    uniqueList.add(dataSetDto);
                } else {
                    EvoLogger.warning("Duplicate DataSet Removed: " + dataSetDto.getDisplayName() + " : " + dataSetDto.getCategoryId());
                }
            }
        }

        return uniqueList;
    }

    private void parseEntries(DataSetQuery dataSetQuery) {
        List<DataSetQuery.EntrySelector> entrySelectors = dataSetQuery.getEntrySelectors();

        //Remove entrySelector from list if feature is not enabled
        List<String> disabledEntries = new ArrayList<>();
        // Collects the names of this category's entries whose feature is disabled, for removal
        // from the selectors below.
        for(CategoryEntry.Entry entry : CategoryEntry.getCategoryEntries(dataSetQuery.getCategory())) {
            if(!systemFeatureService.isFeatureEnabled(entry.getFeature())) {
                disabledEntries.add(entry.name());
            }
        }

        if(CollectionUtils.isNotEmpty(disabledEntries)) {
            entrySelectors.removeIf(entrySelector
                    -> {
                // Selector names are trimmed and upper-cased before comparison, so " power " is
                // removed when the disabled entry name is POWER.
                return disabledEntries.contains(entrySelector.getEntryName().trim().toUpperCase());
            });
        }

        // First determine if we even need to fetch any of the Metadata Entries - No point querying the DB if we don't need to
        boolean mustFetchEntryMetadata = false;
        for (DataSetQuery.EntrySelector entrySelector : entrySelectors) {
            if (entrySelector.getEntryName().contains("*")) {
                mustFetchEntryMetadata = true;
                break;
            }
        }

        // Bail if we don't need to do any distribution
        if (!mustFetchEntryMetadata) {
            return;
        }

        // Metadata is fetched only when at least one selector has a '*', which avoids a lookup for
        // plain selectors.
        List<DataSetCategoryMetadataDto.Entry> metadataEntries = metadataService.getDataSetCategoryMetadata(dataSetQuery).getEntries();

        // Walking backwards means that replacing index i with zero or more selectors never shifts
        // an index that is still to be visited. For example, [A, temp*, B] with metadata TempIn
        // and TempOut becomes [A, TempIn, TempOut, B].
        for (int i = entrySelectors.size() - 1; i >= 0; i--) {
            DataSetQuery.EntrySelector entrySelector = entrySelectors.get(i);
            String entryName = entrySelector.getEntryName();
            String entryLabel = entrySelector.getEntryLabel();

            if (!entryName.contains("*")) {
                continue;
            }

            // If nothing in the metadata matches, the wildcard selector simply disappears and
            // contributes no entries.
            entrySelectors.remove(i);
            List<DataSetQuery.EntrySelector> selectorsToAdd = new ArrayList<>();

            for (DataSetCategoryMetadataDto.Entry metadataEntry : metadataEntries) {
                String metadataEntryName = metadataEntry.getName();
                if (matchesEntrySelector(entryName, metadataEntryName)) {
                    DataSetQuery.EntrySelector newSelector = new DataSetQuery.EntrySelector();
                    newSelector.setEntryName(metadataEntryName);
                    // Every copied field except the name and label comes from the wildcard
                    // selector, so the matches share its timeframe, roll-up and hidden flag.
                    newSelector.setEntryLabel(getMatchedEntryLabel(entryLabel, entryName, metadataEntryName));
                    newSelector.setRollUp(entrySelector.getRollUp());
                    newSelector.setRollUpFunction(entrySelector.getRollUpFunction());
                    newSelector.setTimeframe(entrySelector.getTimeframe());
                    newSelector.setUserTimeFrameStart(entrySelector.getUserTimeFrameStart());
                    newSelector.setUserTimeFrameEnd(entrySelector.getUserTimeFrameEnd());
                    newSelector.setNotDisplayed(entrySelector.isNotDisplayed());
                    selectorsToAdd.add(newSelector);
                }
            }
            // Use the Java List addAll function to insert these at the same place in the List
            entrySelectors.addAll(i, selectorsToAdd);
        }

    }

    private boolean matchesEntrySelector(String selectorValue, String entryValue) {
        // Only '*' is translated, and the match is case-insensitive and must cover the whole name.
        // For example, "temp*" becomes "(?i)temp.*", which matches "TemperatureA" but not
        // "AirTemp". Other regex characters in the selector are matched literally.
        String pattern = "(?i)" + Pattern.quote(selectorValue).replace("*", "\\E.*\\Q");
        return entryValue.matches(pattern);
    }

    private String getMatchedEntryLabel(String selectorLabel, String selectorValue, String entryValue) {
        // When the label was defaulted from the name, each match is labelled with its own name.
        // Otherwise the label acts as a prefix, so label "Zone1 " with match "TempIn" gives "Zone1
        // TempIn".
        if (selectorValue.equals(selectorLabel)) {
            return entryValue;
        }

        return selectorLabel + entryValue;
    }

    /**
     * filterOrder holds the final selector labels, which include the expanded wildcard labels.
     */
    private void sortDataSetEntries(DataSetDto dataSetDto, DataSetQuery dataSetQuery) {
        List<String> filterOrder = new ArrayList<>();

        for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
            filterOrder.add(entrySelector.getEntryLabel());
        }

        // Sort the dataset so that the order matches the original query
        dataSetDto.getEntries().sort((e1, e2) -> {
            // A label that is not in filterOrder gets index -1 and sorts ahead of every
            // selector-ordered entry. List.sort is stable, so such entries keep their relative
            // order. For example, order [Power, Temp] with entries [Temp, X, Power] gives [X,
            // Power, Temp].
            int i1 = filterOrder.indexOf(e1.getLabel());
            int i2 = filterOrder.indexOf(e2.getLabel());
            return Integer.compare(i1, i2);
        });
    }

    /**
     * Checks run per selector in this order: missing name, bad label characters, duplicate label,
     * missing timeframe. The first failure throws. An empty list passes.
     */
    private void verifyEntries(List<DataSetQuery.EntrySelector> entrySelectors) {
        List<String> entryLabels = new ArrayList<>();
        for (DataSetQuery.EntrySelector entrySelector : entrySelectors) {
            String entryName = entrySelector.getEntryName();
            if (null == entryName || entryName.trim().length() == 0) {
                throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_MISSING_NAME);
            } else {
                String entryLabel = entrySelector.getEntryLabel();
                // Rejects any label containing '(', ')' or ','. The (?s) flag lets the match span
                // line breaks.
                if (null != entryLabel && entryLabel.matches("(?s).*[)(,].*")) {
                    throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_INVALID_CHARACTERS);
                } else if (null == entryLabel) {
                    // A defaulted label is written back into the selector. Duplicate detection
                    // therefore also catches two selectors with the same name and no label.
                    entryLabel = entrySelector.getEntryName();
                    entrySelector.setEntryLabel(entryLabel);
                }

                // Label uniqueness is what lets later steps key entries and selectors by label.
                if (entryLabels.contains(entryLabel)) {
                    throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_DUPLICATE_LABEL);
                }
                if (entrySelector.getTimeframe() == null) {
                    throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_MISSING_TIMEFRAME);
                }
                entryLabels.add(entryLabel);
            }
        }
    }

    private List<DataSetDto> getAssetDataSets(DataSetQuery dataSetQuery) {
        return assetDtoBuilder.getDataSets(dataSetQuery);
    }

    private List<DataSetDto> getCircuitDataSets(DataSetQuery dataSetQuery) {
        List<DataSetDto> dataSetDtos = circuitDtoBuilder.getDataSets(dataSetQuery);
        expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
        return dataSetDtos;
    }

    private List<DataSetDto> getDeviceDataSets(DataSetQuery dataSetQuery) {
        List<DataSetDto> dataSetDtos = deviceDtoBuilder.getDataSets(dataSetQuery);
        expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
        // Niagara data sets are fetched only when ALARM_COUNT was requested. This check runs after
        // wildcard expansion, so expanded names count.
        if (dataSetQueryHasEntry(dataSetQuery, CategoryEntry.DEVICE.ALARM_COUNT)) {
            dataSetDtos = getAndMergeNiagaraDataSets(dataSetDtos, dataSetQuery);
        }
        return dataSetDtos;
    }

    private List<DataSetDto> getGroupDataSets(DataSetQuery dataSetQuery) {
        List<DataSetDto> dataSetDtos = groupDtoBuilder.getDataSets(dataSetQuery);
        expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
        return dataSetDtos;
    }

    private List<DataSetDto> getLocationDataSets(DataSetQuery dataSetQuery) {
        return locationDtoBuilder.getDataSets(dataSetQuery);
    }

    private List<DataSetDto> getPointDataSets(DataSetQuery dataSetQuery) {
        List<DataSetDto> dataSetDtos = pointDtoBuilder.getDataSets(dataSetQuery);
        expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
        // Either history entry is enough to trigger the Niagara fetch and merge.
        if (dataSetQueryHasEntry(dataSetQuery, CategoryEntry.POINT.HISTORY_STATE)
                || dataSetQueryHasEntry(dataSetQuery, CategoryEntry.POINT.HISTORY_FAULT_CAUSE)) {
            dataSetDtos = getAndMergeNiagaraDataSets(dataSetDtos, dataSetQuery);
        }
        return dataSetDtos;
    }

    private List<DataSetDto> getRackDataSets(DataSetQuery dataSetQuery) {
        List<DataSetDto> dataSetDtos = rackDtoBuilder.getDataSets(dataSetQuery);
        expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
        return dataSetDtos;
    }

    private List<DataSetDto> getTenantDataSets(DataSetQuery dataSetQuery) {
        List<DataSetDto> dataSetDtos = tenantDtoBuilder.getDataSets(dataSetQuery);
        expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
        return dataSetDtos;
    }

    private List<DataSetDto> getServerDataSets(DataSetQuery dataSetQuery) {
        return serverDtoBuilder.getDataSets(dataSetQuery);
    }

    /**
     * Delegates name comparison to equalsName on each selector name and stops at the first hit.
     */
    private boolean dataSetQueryHasEntry(DataSetQuery dataSetQuery, CategoryEntry.Entry entry) {
        List<DataSetQuery.EntrySelector> entrySelectors = dataSetQuery.getEntrySelectors();
        for (DataSetQuery.EntrySelector entrySelector : entrySelectors) {
            if (entry.equalsName(entrySelector.getEntryName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only entries that carry a point id and whose label belongs to a non-NOW selector are
     * refreshed. All of these are fetched in one getPointData call.
     */
    private void expandEntriesWithHistoricalValues(List<DataSetDto> dataSetDtos, DataSetQuery dataSetQuery) {
        // Silly little data structure to make it a bit easier to find the original EntrySelector from a DataSet/Entry
        Map<String, DataSetQuery.EntrySelector> historicalEntrySelectorLabelMap = new HashMap<>();
        for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
            // Labels are unique after verifyEntries, so each label maps to exactly one selector.
            if (!DataSetQuery.TimeFrame.NOW.equals(entrySelector.getTimeframe())) {
                historicalEntrySelectorLabelMap.put(entrySelector.getEntryLabel(), entrySelector);
            }
        }

        // Bail if we don't have any Historical Querying to do
        if (historicalEntrySelectorLabelMap.size() <= 0) return;

        Map<String, DataSetDto.Entry> queryIdToEntryMap = new HashMap<>();
        List<PointDataQueryDto> pointDataQueryDtos = new ArrayList<>();

        // create PointDataQueryDtos so that we can fetch the historical data. Build up a map to know which PointDataQueryDto belongs to which Entry
        for (DataSetDto dataSetDto : dataSetDtos) {
            if (null != dataSetDto.getEntries()) {
                for (DataSetDto.Entry entry : dataSetDto.getEntries()) {
                    // Entries without a point id, or whose selector is NOW, keep the values the
                    // builder gave them.
                    if (null != entry.getPointId() && historicalEntrySelectorLabelMap.containsKey(entry.getLabel())) {
                        DataSetQuery.EntrySelector entrySelector = historicalEntrySelectorLabelMap.get(entry.getLabel());

                        PointDataQueryDto pointDataQueryDto = new PointDataQueryDto();
                        pointDataQueryDto.setPointId(entry.getPointId());
                        pointDataQueryDto.setRollUp(entrySelector.getRollUp());
                        pointDataQueryDto.setRollUpFunction(entrySelector.getRollUpFunction());
                        pointDataQueryDto.setTimeframe(entrySelector.getTimeframe());
                        pointDataQueryDto.setUserTimeFrameEnd(entrySelector.getUserTimeFrameEnd());
                        pointDataQueryDto.setUserTimeFrameStart(entrySelector.getUserTimeFrameStart());

                        pointDataQueryDtos.add(pointDataQueryDto);
                        // The query id read here is the link used to route each result back to its
                        // entry.
                        queryIdToEntryMap.put(pointDataQueryDto.getQueryId(), entry);
                    }
                }
            }
        }

        // Fetch the Point Data
        List<PointDataQueryResultDto> pointDataQueryResultDtos = niagaraDataSetDao.getPointData(pointDataQueryDtos);

        // Super simple to update the Values for the Entries required
        for (PointDataQueryResultDto result : pointDataQueryResultDtos) {
            // Results with an unknown query id are ignored, and entries with no result keep their
            // existing values.
            if (queryIdToEntryMap.containsKey(result.getQueryId())) {
                DataSetDto.Entry entry = queryIdToEntryMap.get(result.getQueryId());
                entry.setValues(result.getValues());
            }
        }
    }

    /**
     * The Niagara query copies the original query but is restricted by a categoryId IN filter to
     * the data sets already built. It shares the same selector list instance.
     */
    private List<DataSetDto> getAndMergeNiagaraDataSets(List<DataSetDto> evoDataSetDtos, DataSetQuery dataSetQuery) {
        DataSetQuery niagaraDataSetQuery = new DataSetQuery(dataSetQuery);
        niagaraDataSetQuery.setCategory(dataSetQuery.getCategory());
        niagaraDataSetQuery.setEntrySelectors(dataSetQuery.getEntrySelectors());
        List<String> categoryIds = new ArrayList<>();

        Map<String, String> translatedCategoryIdMap = new HashMap<>();


        for (DataSetDto dataSetDto : evoDataSetDtos) {
            categoryIds.add(dataSetDto.getCategoryId());
        }

        // Device ids are translated into the ids of the collections whose device.id matches, and
        // the Niagara lookup uses those collection ids. translatedCategoryIdMap records device id
        // to collection id so results can be matched back.
        if (dataSetQuery.getCategory() == DataSetQuery.Category.DEVICE) {
            Query query = new Query();
            query.setFilter(new Query.QueryInFilter("device.id", categoryIds));
            QueryResult<CollectionDto> queryResult = collectionService.getCollections(query, true);
            categoryIds.clear();
            for (CollectionDto collectionDto : queryResult.getResults()) {
                categoryIds.add(collectionDto.getId());
                translatedCategoryIdMap.put(collectionDto.getDevice().getId(), collectionDto.getId());
            }
        }

        // For categories other than DEVICE, the Niagara filter uses the original category ids
        // unchanged.
        Query.QueryInFilter categoryIdFilter = new Query.QueryInFilter("categoryId", categoryIds);
        niagaraDataSetQuery.setFilter(categoryIdFilter);

        List<DataSetDto> niagaraDataSetDtos = niagaraDataSetDao.getDataSets(niagaraDataSetQuery);
        return mergeNiagaraDataSets(evoDataSetDtos, niagaraDataSetDtos, translatedCategoryIdMap);
    }

    /**
     * The result contains every evo data set in its original order. Niagara data sets with no evo
     * counterpart are dropped. Ids that are absent from the translation map are used as they are.
     */
    private List<DataSetDto> mergeNiagaraDataSets(List<DataSetDto> evoDataSetDtos, List<DataSetDto> niagaraDataSetDtos,
                                                  Map<String, String> translatedCategoryIdMap) {

        List<DataSetDto> mergedDataSetDtoList = new ArrayList<>();
        Map<String, DataSetDto> niagaraDataSetMap = new HashMap<>();

        if (niagaraDataSetDtos != null) {
            for (DataSetDto dataSetDto : niagaraDataSetDtos) {
                // If two Niagara data sets share a category id, the later one overwrites the
                // earlier one in this map.
                niagaraDataSetMap.put(dataSetDto.getCategoryId(), dataSetDto);
            }
        }

        if (evoDataSetDtos != null) {
            for (DataSetDto dataSetDto : evoDataSetDtos) {
                String translatedCategoryId = dataSetDto.getCategoryId();
                if (translatedCategoryIdMap.containsKey(translatedCategoryId)) {
                    translatedCategoryId = translatedCategoryIdMap.get(translatedCategoryId);
                }
                if (niagaraDataSetMap.containsKey(translatedCategoryId)) {
                    mergeDataSets(dataSetDto, niagaraDataSetMap.get(translatedCategoryId));
                }
                // Data sets are added whether or not a Niagara match was found, so the merge never
                // shrinks the list.
                mergedDataSetDtoList.add(dataSetDto);
            }
        }
        return mergedDataSetDtoList;
    }


    /**
     * Target entries take priority. A source entry is appended only when its label is new. For
     * example, target [Power] merged with source [Power, AlarmCount] gives [Power, AlarmCount],
     * keeping the target's Power. A source with null entries leaves the target unchanged.
     */
    private void mergeDataSets(DataSetDto target, DataSetDto source) {
        if (source.getEntries() != null) {
            List<DataSetDto.Entry> entries = new ArrayList<>();
            if (target.getEntries() != null) {
                entries.addAll(target.getEntries());
            }
            List<String> entryLabels = new ArrayList<>();
            if (target.getEntries() != null) {
                for (DataSetDto.Entry e : target.getEntries()) {
                    entryLabels.add(e.getLabel());
                }
            }
            for (DataSetDto.Entry e : source.getEntries()) {
                // Labels are compared against the target's original entries only, so two source
                // entries with the same new label are both appended.
                if (!entryLabels.contains(e.getLabel())) {
                    entries.add(e);
                }
            }
            target.setEntries(entries);
        }
    }
}
