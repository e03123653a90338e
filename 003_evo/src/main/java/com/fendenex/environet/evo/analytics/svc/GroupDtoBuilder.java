/*
 * Turns groups into analytics data-set rows. getAllInstances always returns every group from
 * GroupService, because the query argument is ignored. createDataSet sets the row's path fields
 * from the group path. buildEntry answers each requested entry with either a plain group attribute
 * or the live value of a point. Those points are the group's own KPI points or points found in the
 * group's collection.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GroupDtoBuilder extends DtoBuilder<GroupDto> {

    private final CollectionService collectionService;
    private final GroupService groupService;

    /**
     * Both groupPath and path get the group path. No site or device name is set for groups.
     */
    @Override
    protected DataSetDto createDataSet(GroupDto group) {
        DataSetDto dataSet = new DataSetDto();
        dataSet.setGroupPath(group.getPath());
        dataSet.setPath(group.getPath());
        dataSet.setStatus(group.getStatus());
        return dataSet;
    }

    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.GROUP;
    }

    @Override
    public String getCategoryId(GroupDto group) {
        return group.getId();
    }

    @Override
    public String getDisplayName(GroupDto group) {
        return group.getName();
    }

    /**
     * dataSetQuery is not used, so prefilters never narrow the groups. A null result becomes an
     * empty list.
     */
    public List<GroupDto> getAllInstances(Query dataSetQuery) {
        QueryResult<GroupDto> results = groupService.getGroups(null);
        return results != null ? results.getResults() : new ArrayList<>();
    }

    /**
     * Branches are tested in order and the first match wins. A found point becomes a live value
     * entry. Otherwise the attribute values are stored, which are null when nothing matched.
     */
    @Override
    protected void buildEntry(DataSetDto.Entry entry, GroupDto group, DataSetQuery.EntrySelector entrySelector) {
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();
        PointDto pointDto = null;
        if (CategoryEntry.GROUP.NAME.equalsName(entryName)) {
            values = createSingleValueList(group.getName());
        } else if (CategoryEntry.GROUP.PATH.equalsName(entryName)) {
            values = createSingleValueList(group.getPath());
        } else if (CategoryEntry.GROUP.STATUS.equalsName(entryName)) {
            values = createSingleValueList(LocaleService.formatEnum(group.getStatus().getOverall()));
        } else if (CategoryEntry.GROUP.LOCATION.equalsName(entryName)) {
            // A group without a location reports an empty string.
            values = createSingleValueList(group.getLocation() != null ? group.getLocation().getName() : "");
        } else if(KpiTag.KPI1.name().equalsIgnoreCase(entryName.trim())) {
            pointDto = group.getKpi1();
        } else if(KpiTag.KPI2.name().equalsIgnoreCase(entryName.trim())) {
            pointDto = group.getKpi2();
        } else if(KpiTag.KPI3.name().equalsIgnoreCase(entryName.trim())) {
            pointDto = group.getKpi3();
        } else if (isValidPointEntry(entrySelector)) {
            pointDto = collectionService.findPointInCollection(group.getCollectionId(), entrySelector.getEntryName());
        }

        if (pointDto != null) {
            buildLiveValueEntryFromPointDto(entry, pointDto, entrySelector);
        } else {
            entry.setValues(values);
        }
    }
}
