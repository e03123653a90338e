/*
 * Builds the metadata entries, each a name plus a type, that describe which points a circuit,
 * device, group, rack or tenant exposes as dataset categories. Every entry comes through the
 * addPointEntry overloads. These take their type from getPointEntryType, which combines whether a
 * point is numeric with whether it keeps history. Group, rack and tenant lists put the KPI entries
 * first and then the output points of their collection. Device lists add fixed enclosure entries
 * for BCM devices, then the KPIs, then the points returned by PointService. Circuit lists hold
 * only collection output points.
 */
package com.fendenex.environet.evo.metadata.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.DeviceType;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Lazy))
public class PointMetadataService {
   @Lazy private final CollectionService collectionService;
   @Lazy private final PointService pointService;

    /**
     * Circuits get no KPI entries, only entries for their collection's output points, so the
     * result is empty when the circuit has no collection id.
     */
    List<DataSetCategoryMetadataDto.Entry> buildCircuitPointEntryMetadata(final CircuitDto circuitDto) {
        return buildCollectionPointEntryMetadata(circuitDto.getCollectionId());
    }

    /**
     * The order of the result is fixed: enclosure entries (BCM only), then KPI1 to KPI3 for the
     * KPIs that are set, then the device and circuit points.
     */
    List<DataSetCategoryMetadataDto.Entry> buildDevicePointEntryMetadata(final DeviceDto deviceDto) {
        final List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();
        if (deviceDto.getDeviceType() != null
                && DeviceType.BCM == deviceDto.getDeviceType()) {
            // These three entries are built from category constants, not from points, so they
            // carry whatever type that Entry constructor gives them.
            entryDtoList.add(new DataSetCategoryMetadataDto.Entry(CategoryEntry.CIRCUIT_ENCLOSURE.CIRCUIT_NUMBERING));
            entryDtoList.add(new DataSetCategoryMetadataDto.Entry(CategoryEntry.CIRCUIT_ENCLOSURE.PANEL_SIDES));
            entryDtoList.add(new DataSetCategoryMetadataDto.Entry(CategoryEntry.CIRCUIT_ENCLOSURE.TERMINALS_PER_SIDE));
        }
        entryDtoList.addAll(buildKpiEntryMetadata(deviceDto.getKpi1(), deviceDto.getKpi2(),
                deviceDto.getKpi3()));
        // Each map key becomes the entry name, while the entry type is read from the entity's own
        // type and history flag.
        final Map<String, PointEntity> deviceAndCircuitPointEntryNameMap
                = pointService.getDeviceAndCircuitPointEntryNameMap(deviceDto.getId());
        for (final Map.Entry<String, PointEntity> mapEntry : deviceAndCircuitPointEntryNameMap.entrySet()) {
            addPointEntry(entryDtoList, mapEntry.getValue(), mapEntry.getKey());
        }
        return entryDtoList;
    }

    /**
     * KPI entries come before the collection's output points, and racks and tenants below follow
     * the same order.
     */
    List<DataSetCategoryMetadataDto.Entry> buildGroupPointEntryMetadata(final GroupDto groupDto) {
        final List<DataSetCategoryMetadataDto.Entry> entryDtoList = buildKpiEntryMetadata(groupDto.getKpi1(), groupDto.getKpi2(),
                groupDto.getKpi3());
        entryDtoList.addAll(buildCollectionPointEntryMetadata(groupDto.getCollectionId()));
        return entryDtoList;
    }

    List<DataSetCategoryMetadataDto.Entry> buildRackPointEntryMetadata(final RackDto rackDto) {
        final List<DataSetCategoryMetadataDto.Entry> entryDtoList = buildKpiEntryMetadata(rackDto.getKpi1(), rackDto.getKpi2(),
                rackDto.getKpi3());
        entryDtoList.addAll(buildCollectionPointEntryMetadata(rackDto.getCollectionId()));
        return entryDtoList;
    }

    List<DataSetCategoryMetadataDto.Entry> buildTenantPointEntryMetadata(final TenantDto tenantDto) {
        final List<DataSetCategoryMetadataDto.Entry> entryList = buildKpiEntryMetadata(tenantDto.getKpi1(),
                tenantDto.getKpi2(), tenantDto.getKpi3());
        entryList.addAll(buildCollectionPointEntryMetadata(tenantDto.getCollectionId()));
        return entryList;
    }

    /**
     * A null or blank id, a collection the service does not return, or one with no output points
     * all give an empty, mutable list, so callers can addAll it without null checks.
     */
    private List<DataSetCategoryMetadataDto.Entry> buildCollectionPointEntryMetadata(final String collectionId) {
        final List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();
        if(!StringUtils.isNullOrBlank(collectionId)) {
            final CollectionDto collectionDto = collectionService.getCollection(collectionId, false);
            if(collectionDto != null && CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
                entryDtoList.addAll(buildPointEntryMetadata(collectionDto.getOutputPoints()));
            }
        }
        return entryDtoList;
    }

    /**
     * Entry names here are the points' own names, unlike KPI entries, which use fixed tag names.
     */
    private List<DataSetCategoryMetadataDto.Entry> buildPointEntryMetadata(final List<PointDto> pointDtos) {
        final List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();
        for(final PointDto pointDto : pointDtos) {
            addPointEntry(entryDtoList, pointDto, pointDto.getName());
        }
        return entryDtoList;
    }

    /**
     * Names are the KPI tag constant names, so KPI1, KPI2 and KPI3. A null KPI is skipped, so the
     * list holds zero to three entries and a later KPI keeps its own name even if an earlier one
     * is absent.
     */
    private List<DataSetCategoryMetadataDto.Entry> buildKpiEntryMetadata(final PointDto kpi1, final PointDto kpi2, final PointDto kpi3) {
        final List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();
        addPointEntry(entryDtoList, kpi1, KpiTag.KPI1.name());
        addPointEntry(entryDtoList, kpi2, KpiTag.KPI2.name());
        addPointEntry(entryDtoList, kpi3, KpiTag.KPI3.name());
        return entryDtoList;
    }

    /**
     * Null points add nothing, and history is read from the DTO's nested history config.
     */
    private void addPointEntry(final List<DataSetCategoryMetadataDto.Entry> entryDtoList, final PointDto pointDto, final String entryName) {
        if(pointDto != null) {
            final String entryType = getPointEntryType(pointDto.getType(), isHistorical(pointDto)).name();
            addPointEntry(entryDtoList, entryType, entryName);
        }
    }

    /**
     * The entity variant reads history directly from the entity's history-enabled flag rather than
     * from a nested config.
     */
    private void addPointEntry(final List<DataSetCategoryMetadataDto.Entry> entryDtoList, final PointEntity pointEntity, final String entryName) {
        if(pointEntity != null) {
            final String entryType =
                    getPointEntryType(pointEntity.getType(), pointEntity.getHistoryEnabled()).name();
            addPointEntry(entryDtoList, entryType, entryName);
        }
    }

    /**
     * Every entry the service produces is created here, with only name and type set.
     */
    private void addPointEntry(final List<DataSetCategoryMetadataDto.Entry> entryDtoList, final String entryType,
                               final String entryName) {
        final DataSetCategoryMetadataDto.Entry pointEntry = new DataSetCategoryMetadataDto.Entry();
        pointEntry.setName(entryName);
        pointEntry.setType(entryType);
        entryDtoList.add(pointEntry);
    }

    /**
     * Numeric points are split by history: NUMERIC with history gives NUMERIC_HISTORICAL, and
     * without it gives NUMERIC. Any other type, including a null type, gives HISTORICAL with
     * history and NON_NUMERIC without. For example, a non-numeric point with history disabled maps
     * to NON_NUMERIC.
     */
    private CategoryEntry.EntryType getPointEntryType(final PointType pointType, final boolean isHistorical) {
        final CategoryEntry.EntryType entryType;
        if(PointType.NUMERIC.equals(pointType)) {
            if(isHistorical) {
                entryType = CategoryEntry.EntryType.NUMERIC_HISTORICAL;
            } else {
                entryType = CategoryEntry.EntryType.NUMERIC;
            }
        } else if(isHistorical) {
            entryType = CategoryEntry.EntryType.HISTORICAL;
        } else {
            entryType = CategoryEntry.EntryType.NON_NUMERIC;
        }
        return entryType;
    }

    /**
     * Gives true only when a history config exists and its enabled flag is Boolean TRUE, so a
     * missing config or a null flag counts as not historical.
     */
    private boolean isHistorical(final PointDto pointDto) {
        return pointDto.getHistoryConfig() != null
                && pointDto.getHistoryConfig().getEnabled() != null
                && pointDto.getHistoryConfig().getEnabled();
    }
}
