/*
 * Creates, updates, deletes, lists, exports and imports racks, and keeps three things in step for
 * each rack: the stored entity, its collection of derived points, and the station component built
 * from that collection. Writes run inside HibernateTransactionManager transactions. Create, update
 * and CSV import also hold this service's lock, so that a duplicate-name check and the write it
 * guards are not interleaved with another such write. Group membership is added once the
 * transaction has returned. The rack space formulas are worked out here from the rack units and
 * the assets, while the capacity formula refers to the total kW point that the circuit association
 * service adds. Reads convert entities to DTOs and then apply the query to them in memory.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.ControlGroupEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CachedValueService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.facilities.svc.CustomFieldService;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentBuilder;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.RackCircuitAssociationService;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Racks: each rack owns a collection whose output points are its rack space points (tag
 * RACK_SPACE), its circuit totals (RACK_CIRCUIT_TOTAL, kept by RackCircuitAssociationService), its
 * kW capacity percentage (RACK_CAPACITY) and its KPI tags. The collection is a component in the
 * station, which computes the derived points.
 */
@Service
public class RackService {

    /**
     * The rack space and capacity points; the constant name is the tag, and the localised enum
     * label the point name.
     */
    public enum RackTotalPointName {
        /**
         * RU_FRONT and RU_REAR hold the rack unit counts as given; the free and contiguous-free
         * constants hold numbers worked out here from the assets.
         */
        RU_FRONT,
        RU_REAR,
        RU_FREE_FRONT,
        RU_FREE_REAR,
        MAX_CONT_FREE_RU_FRONT,
        MAX_CONT_FREE_RU_REAR,
        /**
         * Tagged RACK_SPACE like the rack unit points, although it holds the summed faceplate
         * power of the assets rather than a count of units.
         */
        TOTAL_FACEPLATE_POWER,
        /**
         * The only constant tagged RACK_CAPACITY; createCapacityPercentPoint adds it once the
         * collection exists, and getRackSpaceFormulas never produces it.
         */
        KW_CAPACITY_PERCENT
    }

    private final HibernateRackDao hibernateRackDao;
    private final NiagaraComponentService niagaraComponentService;
    private final CollectionService collectionService;
    private final PointService pointService;
    private final LocationService locationService;
    private final ContactService contactService;
    private final CustomFieldService customFieldService;
    private final CustomFieldDomainService customFieldDomainService;
    private final RackCircuitAssociationService rackCircuitAssociationService;
    private final RackCsvParser rackCsvParser;
    private final GroupService groupService;
    private final DashboardService dashboardService;
    private final AssetService assetService;
    /**
     * Taken from the CachedValueService singleton rather than injected; it supplies the component
     * status shown on each rack DTO.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();

    public RackService(HibernateRackDao hibernateRackDao, NiagaraComponentService niagaraComponentService,
                       @Lazy CollectionService collectionService, @Lazy PointService pointService,
                       @Lazy LocationService locationService, @Lazy ContactService contactService,
                       @Lazy CustomFieldService customFieldService, @Lazy CustomFieldDomainService customFieldDomainService,
                       @Lazy RackCircuitAssociationService rackCircuitAssociationService, @Lazy RackCsvParser rackCsvParser,
                       @Lazy GroupService groupService, @Lazy DashboardService dashboardService,
                       @Lazy AssetService assetService) {
        this.hibernateRackDao = hibernateRackDao;
        this.niagaraComponentService = niagaraComponentService;
        this.collectionService = collectionService;
        this.pointService = pointService;
        this.locationService = locationService;
        this.contactService = contactService;
        this.customFieldService = customFieldService;
        this.customFieldDomainService = customFieldDomainService;
        this.rackCircuitAssociationService = rackCircuitAssociationService;
        this.rackCsvParser = rackCsvParser;
        this.groupService = groupService;
        this.dashboardService = dashboardService;
        this.assetService = assetService;
    }

    /**
     * Opens a transaction of its own; callers already inside one use rackExistsInTransaction with
     * their EntityManager.
     */
    public boolean rackExists(String rackId) {
        return HibernateTransactionManager.executeAndReturn(em -> rackExistsInTransaction(rackId, em));
    }

    public boolean rackExistsInTransaction(String rackId, EntityManager em) {
        return hibernateRackDao.existsById(rackId, em);
    }

    public RackDto createRack(RackDto rackDto) {
        String rackId;
        // The lock covers both the name check in validateCreateUpdate and the insert, so two
        // creates through this service cannot both pass the check for the same name and site.
        synchronized (this) {
            rackId = HibernateTransactionManager.executeAndReturn(em -> {
                LocationEntity locationEntity = validateCreateUpdate(rackDto, null, em);

                RackEntity rackEntity = new RackEntity();
                // Copies the DTO fields onto the new entity, including the rack units parsed from
                // the RU points and the kW capacity that the capacity formula reads later.
                convertToExistingEntity(rackDto, rackEntity, locationEntity);
                BeanMappingUtils.setDefaultCreatedFields(rackEntity);

                // The collection starts with the rack space points and the circuit totals; the
                // capacity point refers to the total kW point, so it is added once that exists.
                CollectionEntity collectionEntity = new CollectionEntity();
                BeanMappingUtils.setDefaultCreatedFields(collectionEntity);
                CollectionDto collectionDto = new CollectionDto();
                collectionDto.setOutputPoints(new ArrayList<>());
                // Each RU formula is the derived formula of the RU point, or else its live value;
                // the assets in the DTO supply the counts of free units.
                collectionDto.getOutputPoints().addAll(createDefaultPointList(rackDto, collectionDto,
                        getRuFormula(rackDto.getRackUnitsFront()), getRuFormula(rackDto.getRackUnitsRear())));
                rackCircuitAssociationService.setTotalOutputs(collectionDto, null);
                // Maps the points and tags gathered in the DTO onto the new collection entity; the
                // rack and the collection are then linked both ways before the rack is stored.
                collectionService.convertToExistingEntity(collectionDto, collectionEntity);
                collectionEntity.setRack(rackEntity);
                rackEntity.setCollection(collectionEntity);
                hibernateRackDao.create(rackEntity, em);
                // The flush writes the rack, the collection and the points, so the total kW point
                // has an id; getCapacityPercentFormula then refers to that point by id instead of
                // by name.
                em.flush();

                createCapacityPercentPoint(rackEntity);
                // Writes the capacity point, so that the component built next from the collection
                // includes it.
                em.flush();

                // The station component is built last, once every output point of the collection
                // exists.
                niagaraComponentService.createNiagaraComponent(convertToNiagaraComponentDto(rackEntity));
                return rackEntity.getId();
            });
        }
        // Groups are added outside the lock, after the transaction has returned the new id; a null
        // groupIds list adds no groups.
        addToGroups(rackId, rackDto.getGroupIds());
        // The rack is read back, so the returned DTO carries the generated ids, the status and the
        // point values rather than the input.
        return getRackById(rackId);
    }

    public RackDto getRackById(String rackId) {
        // An unknown id gives null, because convertToDto passes a null entity straight through.
        return HibernateTransactionManager.executeAndReturn(em -> convertToDto(hibernateRackDao.findById(rackId, em), false));
    }

    public QueryResult<RackDto> getRacks(Query query) {
        // Every allowed rack is converted first; Query.executeQuery then applies the query to the
        // DTO list in memory.
        List<RackDto> rackDtos = HibernateTransactionManager.executeAndReturn(em -> getRacksInTransaction(query, em, false));
        return Query.executeQuery(query, rackDtos);
    }

    /**
     * Converts the racks the query's id prefilter allows, or all racks; the query itself is not
     * applied here.
     */
    public List<RackDto> getRacksInTransaction(Query query, EntityManager em, boolean getMinimalData) {
        // An id prefilter narrows the database read; a null or empty list of allowed ids falls
        // back to reading every rack.
        List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
        List<RackEntity> rackEntities = CollectionUtils.isNotEmpty(filterIds) ?
                hibernateRackDao.findByIdList(filterIds, em) : hibernateRackDao.find(em);
        // Statuses are fetched once for the whole list and handed to each conversion, instead of
        // being looked up rack by rack.
        CachedValuesDto cachedValues = cachedValueService.getCachedValues(CachedValueService.CacheType.COMPONENT_STATUS);
        List<RackDto> rackDtos = new ArrayList<>();
        if (rackEntities != null) {
            for (RackEntity rackEntity : rackEntities) {
                rackDtos.add(convertToDtoUsingCachedValues(rackEntity, getMinimalData, cachedValues));
            }
        }
        return rackDtos;
    }

    /**
     * Racks fed by a circuit of the device.
     */
    public QueryResult<RackDto> getRacksByDeviceId(String deviceId, Query query) {
        List<RackDto> rackDtos = HibernateTransactionManager.executeAndReturn(em ->
                convertToDtoList(hibernateRackDao.findByDevice(deviceId, em), false));
        return Query.executeQuery(query, rackDtos);
    }

    public List<RackEntity> getAllRackEntities(EntityManager em) {
        return hibernateRackDao.find(em);
    }

    public RackDto updateRack(RackDto rackDto) {
        // The lock keeps the name check and the write together with respect to other writes
        // through this service.
        synchronized (this) {
            HibernateTransactionManager.execute(em -> {
                RackEntity rackEntity = hibernateRackDao.findById(rackDto.getId(), em);
                if (rackEntity == null) {
                    throw new InvalidParameterException(MessageKeys.RACK_NOT_FOUND, rackDto.getId());
                }
                // Passing the existing entity lets the duplicate-name check ignore the rack
                // itself.
                LocationEntity locationEntity = validateCreateUpdate(rackDto, rackEntity, em);
                // The fields are copied first because the two formula updates below read the new
                // rack units and kW capacity from the entity, not from the DTO; this step also
                // checks the DTO's version against the entity's.
                convertToExistingEntity(rackDto, rackEntity, locationEntity);
                // Space points are recomputed from the entity's rack units and its stored assets;
                // the DTO's asset list is not used here.
                updateRackSpacePoints(rackEntity, rackDto);
                // The KPI tags are replaced from the three KPI points of the DTO.
                collectionService.convertPointDtosToCollectionKpiEntities(rackEntity.getCollection(),
                        rackDto.getKpi1(), rackDto.getKpi2(), rackDto.getKpi3());
                updateCapacityPercentFormula(rackEntity);
                hibernateRackDao.update(rackEntity, em);
                // The component is rebuilt from the updated collection, so its name, site and
                // points follow the changes.
                niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(rackEntity));
            });
        }
        addToGroups(rackDto.getId(), rackDto.getGroupIds());
        return getRackById(rackDto.getId());
    }

    /**
     * A rack that still has circuits or assets keeps them unlinked; its dashboard goes with it.
     * An unknown id does nothing.
     */
    public void deleteRack(String rackId) {
        HibernateTransactionManager.execute(em -> {
            RackEntity rackEntity = hibernateRackDao.findById(rackId, em);
            if (rackEntity == null) {
                return;
            }
            // Circuits are found by query and detached, with both their rack and their feed
            // cleared, before the rack row is removed.
            List<CircuitEntity> circuits = em.createQuery("SELECT c FROM CircuitEntity c WHERE c.rack.id = :rackId", CircuitEntity.class)
                    .setParameter("rackId", rackId).getResultList();
            for (CircuitEntity circuit : circuits) {
                circuit.setRack(null);
                circuit.setRackFeed(null);
            }
            // Assets are detached through the rack's own asset list; they are not deleted.
            if (rackEntity.getAssets() != null) {
                for (AssetEntity asset : rackEntity.getAssets()) {
                    asset.setRack(null);
                }
            }
            // Each control group that lists the rack has it removed from its rack list, matched by
            // id.
            em.createQuery("SELECT c FROM ControlGroupEntity c JOIN c.racks r WHERE r.id = :rackId", ControlGroupEntity.class)
                    .setParameter("rackId", rackId).getResultList()
                    .forEach(controlGroup -> controlGroup.getRacks().removeIf(r -> rackId.equals(r.getId())));
            // The rack's dashboard, if one is associated, is deleted in the same transaction
            // through this EntityManager.
            DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(DashboardService.DashboardAssociationType.RACK, rackId);
            if (dashboardDto != null) {
                dashboardService.deleteDashboardInTransaction(dashboardDto.getId(), em);
            }
            // The collection id is read before the delete because it is still needed afterwards,
            // to remove the matching station component.
            String collectionId = rackEntity.getCollection() != null ? rackEntity.getCollection().getId() : null;
            hibernateRackDao.delete(rackId, em);
            if (collectionId != null) {
                // A component is removed only when the rack had a collection.
                niagaraComponentService.deleteNiagaraComponent(collectionId);
            }
        });
    }

    /**
     * Deletes every rack the query matches; a query without a filter is refused, so that no call
     * removes all racks by accident.
     */
    public BatchResultDto deleteRacks(Query query) {
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResultDto = new BatchResultDto();
        QueryResult<RackDto> queryResult = getRacks(query);
        // numberMatched comes from the query's total count, while numberProcessed counts only the
        // deletes that returned normally.
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        // Each rack is deleted in its own transaction, so a failure is recorded against that rack
        // and the loop goes on; racks already deleted stay deleted.
        for (RackDto rackDto : queryResult.getResults()) {
            try {
                deleteRack(rackDto.getId());
                batchResultDto.increaseNumberProcessed();
            } catch (Exception e) {
                batchResultDto.addErrorMessage(rackDto.getId(), rackDto.getName(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    public BatchResultDto copyRackDashboard(Query query, String sourceId) {
        // The checks run in this order: the source id is present, the source rack exists, then the
        // filter is present; only after that are the destination racks read.
        if (StringUtils.isNullOrBlank(sourceId)) {
            throw new InvalidParameterException(MessageKeys.RACK_MISSING_ID);
        }
        if (!rackExists(sourceId)) {
            throw new InvalidParameterException(MessageKeys.RACK_NOT_FOUND, sourceId);
        }
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        Map<String, String> destinationRackIdToNameMap = new HashMap<>();
        // Destinations are all racks the query returns, keyed by id with their names; the map
        // includes the source rack whenever the query matches it.
        getRacks(query).getResults().forEach(rackDto -> destinationRackIdToNameMap.put(rackDto.getId(), rackDto.getName()));
        return dashboardService.copyDashboard(DashboardService.DashboardAssociationType.RACK, sourceId, destinationRackIdToNameMap);
    }

    public String exportToCsv(Query query) throws IOException {
        QueryResult<RackDto> racks;
        Map<String, List<String>> rackGroupPathMap;
        // Racks and the group path map are read under the lock, so both come from the same side of
        // a concurrent create, update or import.
        synchronized (this) {
            racks = getRacks(query);
            rackGroupPathMap = groupService.getRackIdToGroupPathMap();
        }
        return rackCsvParser.convertToCsv(racks.getResults(), customFieldDomainService.getDomainNames(CustomFieldDomainType.RACK), rackGroupPathMap);
    }

    /**
     * Rows are matched to existing racks by name and site; a match is updated only with
     * updateExisting, otherwise it is reported as a duplicate.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        CommonCsvParser.CsvParseResult<RackDto> parseResult = rackCsvParser.parseCsv(csv,
                customFieldDomainService.getDomainNames(CustomFieldDomainType.RACK), groupService.getGroupPathMap());
        // Every parsed row counts as matched, including rows that failed to parse; numberProcessed
        // counts only rows that created or updated a rack.
        batchResultDto.setNumberMatched(parseResult.getRows().size());
        int numProcessed = 0;
        // The lock is held for the whole import. createRack and updateRack take the same lock
        // again, which Java's reentrant monitors allow on the same thread.
        synchronized (this) {
            if (!parseResult.getRows().isEmpty()) {
                // The name-to-id maps for sites and contacts are loaded once and reused for every
                // row.
                CaseInsensitiveMap<String, String> locationNameToIdMap = locationService.getLocationNameToIdMap();
                CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
                for (CommonCsvParser.CsvParseResult.Row<RackDto> row : parseResult.getRows()) {
                    RackDto rackDto = row.getDto();
                    try {
                        // A row that failed to parse is reported under its row label and skipped,
                        // without counting as processed.
                        if (row.failed()) {
                            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                            continue;
                        }
                        if (rackDto == null) {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }
                        if (StringUtils.isNullOrBlank(rackDto.getName())) {
                            throw new InvalidParameterException(MessageKeys.RACK_MISSING_NAME);
                        }
                        if (rackDto.getLocation() == null || StringUtils.isNullOrBlank(rackDto.getLocation().getName())) {
                            throw new InvalidParameterException(MessageKeys.RACK_MISSING_SITE);
                        }
                        // Fills in the site, contact and owner ids from the names in the row,
                        // matched without regard to case.
                        locationService.setLocationIdFromNameLookup(rackDto.getLocation(), locationNameToIdMap);
                        contactService.setContactIdFromNameLookup(rackDto.getContact(), contactNameToIdMap);
                        contactService.setContactIdFromNameLookup(rackDto.getOwner(), contactNameToIdMap);

                        // The lookup for a rack of this name at this site runs in a transaction of
                        // its own, so createRack or updateRack can open theirs afterwards.
                        String existingId = HibernateTransactionManager.executeAndReturn(em -> {
                            RackEntity existing = hibernateRackDao.findByNameAndLocation(rackDto.getName(), rackDto.getLocation().getId(), em);
                            return existing == null ? null : existing.getId();
                        });
                        if (existingId != null) {
                            if (!updateExisting) {
                                throw new InvalidParameterException(MessageKeys.RACK_NAME_ALREADY_EXISTS, rackDto.getName());
                            }
                            // The stored rack is read in full and the row's values are merged onto
                            // it, so empty CSV cells keep the stored values.
                            RackDto existing = getRackById(existingId);
                            applyCsvChanges(existing, rackDto);
                            updateRack(existing);
                            batchResultDto.addInfoMessage(existingId, rackDto.getName(), "Rack successfully updated.");
                        } else {
                            // A new rack has no collection yet, so any KPI given only by name
                            // resolves to null and the rack is created without it.
                            resolveKpiPointNames(rackDto, null);
                            // This check comes after the duplicate lookup, so a missing front rack
                            // unit count fails only rows that would create a rack.
                            if (rackDto.getRackUnitsFront() == null) {
                                throw new InvalidParameterException(MessageKeys.RACK_MISSING_RU_FRONT);
                            }
                            RackDto created = createRack(rackDto);
                            batchResultDto.addInfoMessage(created.getId(), created.getName(), "Rack successfully created.");
                        }
                        numProcessed++;
                    } catch (Exception ex) {
                        String errorMessage = ex.getLocalizedMessage() == null ?
                                LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
        }
        batchResultDto.setNumberProcessed(numProcessed);
        return batchResultDto;
    }

    /**
     * Keys are "site/rack" paths, matched case-insensitively.
     */
    public CaseInsensitiveMap<String, String> getRackPathToIdMap() {
        CaseInsensitiveMap<String, String> rackPathToIdMap = new CaseInsensitiveMap<>();
        HibernateTransactionManager.execute(em -> {
            List<RackEntity> rackEntities = hibernateRackDao.find(em);
            if (rackEntities != null) {
                // Keys come from buildRackPath; if two racks give paths that differ only in case,
                // the later one in the DAO's list wins.
                rackEntities.forEach(rackEntity -> rackPathToIdMap.put(buildRackPath(rackEntity), rackEntity.getId()));
            }
        });
        return rackPathToIdMap;
    }

    /**
     * The path is "location/rack", or just the rack name when there is no location.
     */
    public String buildRackPath(RackEntity rackEntity) {
        // Example: rack A1 at site North gives North/A1, and a rack with no location gives just
        // A1.
        StringBuilder pathBuilder = new StringBuilder();
        if (rackEntity.getLocation() != null) {
            pathBuilder.append(rackEntity.getLocation().getName()).append("/");
        }
        pathBuilder.append(rackEntity.getName());
        return pathBuilder.toString();
    }

    public List<NiagaraComponentDto> getNiagaraComponentDtosInLocation(String locationId, EntityManager em) {
        List<NiagaraComponentDto> niagaraComponentDtos = new ArrayList<>();
        // Uses the caller's EntityManager, so it must be called inside a transaction; each rack's
        // component DTO comes from convertToNiagaraComponentDto.
        List<RackEntity> rackEntities = hibernateRackDao.findByLocation(locationId, em);
        if (rackEntities != null) {
            rackEntities.forEach(rackEntity -> niagaraComponentDtos.add(convertToNiagaraComponentDto(rackEntity)));
        }
        return niagaraComponentDtos;
    }

    public NiagaraComponentDto convertToNiagaraComponentDto(RackEntity rackEntity) {
        CollectionDto collectionDto = collectionService.convertToDto(rackEntity.getCollection(), false);
        // The site name is empty when the rack has none. The display name joins site and rack with
        // a space, so North and A1 give North A1, or just A1 without a site; the component is
        // always enabled.
        String locationName = rackEntity.getLocation() != null ? rackEntity.getLocation().getName() : "";
        return new NiagaraComponentBuilder(collectionDto, rackEntity.getName(), locationName,
                (locationName.isEmpty() ? "" : locationName + " ") + rackEntity.getName())
                .enabled(true)
                .rackName(rackEntity.getName())
                .build();
    }

    /**
     * The rack space points of a rack, tagged RACK_SPACE in the collection DTO's tags: the rack
     * units front and rear (from the given formulas) and the free and largest contiguous free
     * rack units, worked out from the rack's assets. The points are returned, not added to the
     * collection's output points.
     */
    public List<PointDto> createDefaultPointList(RackDto rackDto, CollectionDto collectionDto, String ruFrontFormula, String ruRearFormula) {
        // Creates the tag list if it is missing, so createTaggedSystemPoint can append the
        // RACK_SPACE tags to it.
        if (collectionDto.getTaggedPoints() == null) {
            collectionDto.setTaggedPoints(new ArrayList<>());
        }
        List<CollectionDto.CollectionTagDto> tags = collectionDto.getTaggedPoints();
        List<PointDto> points = new ArrayList<>();
        // The map keeps insertion order, so points and tags are created in the order RU_FRONT
        // through TOTAL_FACEPLATE_POWER.
        Map<RackTotalPointName, String> formulas = getRackSpaceFormulas(rackDto.getAssets(), ruFrontFormula, ruRearFormula);
        for (Map.Entry<RackTotalPointName, String> entry : formulas.entrySet()) {
            // The localised enum label becomes the point name, and the constant name becomes the
            // tag.
            collectionService.createTaggedSystemPoint(entry.getValue(), LocaleService.formatEnum(entry.getKey()),
                    entry.getKey().name(), tags, points, CollectionTagType.RACK_SPACE);
        }
        return points;
    }

    /**
     * Adds the kW capacity percentage point (tag KW_CAPACITY_PERCENT) to the rack's collection:
     * the total kW point as a percentage of the rack's total kW capacity.
     */
    public void createCapacityPercentPoint(RackEntity rackEntity) {
        // The caller must flush the collection first if the formula is to refer to the total kW
        // point by id; otherwise the formula falls back to that point's name.
        CollectionEntity collectionEntity = rackEntity.getCollection();
        PointEntity pointEntity = pointService.createSystemPointEntity(
                LocaleService.formatEnum(RackTotalPointName.KW_CAPACITY_PERCENT), getCapacityPercentFormula(rackEntity),
                PointType.NUMERIC, collectionEntity);
        if (collectionEntity.getOutputPoints() == null) {
            collectionEntity.setOutputPoints(new ArrayList<>());
        }
        collectionEntity.getOutputPoints().add(pointEntity);
        // The point is both an output point and a tagged point, so convertToDto and
        // updateCapacityPercentFormula can find it by the RACK_CAPACITY tag.
        CollectionEntity.CollectionTag tag = new CollectionEntity.CollectionTag();
        tag.setTagType(CollectionTagType.RACK_CAPACITY);
        tag.setTag(RackTotalPointName.KW_CAPACITY_PERCENT.name());
        tag.setPoint(pointEntity);
        if (collectionEntity.getTaggedPoints() == null) {
            collectionEntity.setTaggedPoints(new ArrayList<>());
        }
        collectionEntity.getTaggedPoints().add(tag);
    }

    public RackDto convertToDto(RackEntity rackEntity, boolean getMinimalData) {
        return convertToDtoUsingCachedValues(rackEntity, getMinimalData, null);
    }

    public List<RackDto> convertToDtoList(List<RackEntity> rackEntities, boolean getMinimalData) {
        List<RackDto> rackDtos = new ArrayList<>();
        if (rackEntities != null) {
            for (RackEntity rackEntity : rackEntities) {
                rackDtos.add(convertToDto(rackEntity, getMinimalData));
            }
        }
        return rackDtos;
    }

    /**
     * With getMinimalData, only identity, status, location, path and type are filled in.
     */
    public RackDto convertToDtoUsingCachedValues(RackEntity rackEntity, boolean getMinimalData, CachedValuesDto cachedValues) {
        if (rackEntity == null) {
            return null;
        }
        RackDto rackDto = new RackDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(rackEntity, rackDto);
        rackDto.setName(rackEntity.getName());
        rackDto.setPath(buildRackPath(rackEntity));
        rackDto.setLocation(locationService.convertToDto(rackEntity.getLocation(), true));
        // A rack without a collection gets no collection id or status. cachedValues is null when
        // this is reached through convertToDto.
        if (rackEntity.getCollection() != null) {
            rackDto.setCollectionId(rackEntity.getCollection().getId());
            rackDto.setStatus(cachedValueService.getComponentStatus(rackEntity.getCollection().getId(), cachedValues));
        }
        // Minimal data stops here, before contacts, custom fields, assets and the tagged points
        // are converted.
        if (getMinimalData) {
            return rackDto;
        }
        rackDto.setDescription(rackEntity.getDescription());
        rackDto.setMake(rackEntity.getMake());
        rackDto.setModel(rackEntity.getModel());
        rackDto.setSerialNumber(rackEntity.getSerialNumber());
        rackDto.setAssetTag(rackEntity.getAssetTag());
        rackDto.setLocationDetail(rackEntity.getLocationDetail());
        rackDto.setContact(contactService.convertToDto(rackEntity.getContact()));
        rackDto.setOwner(contactService.convertToDto(rackEntity.getOwner()));
        rackDto.setHeight(rackEntity.getHeight());
        rackDto.setWidth(rackEntity.getWidth());
        rackDto.setDepth(rackEntity.getDepth());
        rackDto.setWeight(rackEntity.getWeight());
        rackDto.setWeightCapacity(rackEntity.getWeightCapacity());
        rackDto.setTotalKwCapacity(rackEntity.getTotalKwCapacity());
        // An install date of 0 means none was set and becomes null; any other value is read as
        // milliseconds since the epoch.
        rackDto.setInstallDate(rackEntity.getInstallDate() != 0 ? new Date(rackEntity.getInstallDate()) : null);
        rackDto.setNotes(rackEntity.getNotes());
        rackDto.setCustomFields(customFieldService.convertCustomFieldsToDtoMap(rackEntity.getCustomFields()));
        rackDto.setAssets(assetService.convertToDtoList(rackEntity.getAssets()));

        CollectionEntity collectionEntity = rackEntity.getCollection();
        if (collectionEntity != null) {
            // Each tag type gives a map from tag to point DTO; a tag missing from the collection
            // leaves the matching DTO field null.
            Map<String, PointDto> kpis = collectionService.getCollectionTagPointMap(collectionEntity, CollectionTagType.KPI, true, cachedValues);
            rackDto.setKpi1(kpis.get(KpiTag.KPI1.name()));
            rackDto.setKpi2(kpis.get(KpiTag.KPI2.name()));
            rackDto.setKpi3(kpis.get(KpiTag.KPI3.name()));

            Map<String, PointDto> space = collectionService.getCollectionTagPointMap(collectionEntity, CollectionTagType.RACK_SPACE, true, cachedValues);
            rackDto.setRackUnitsFront(space.get(RackTotalPointName.RU_FRONT.name()));
            rackDto.setRackUnitsRear(space.get(RackTotalPointName.RU_REAR.name()));
            rackDto.setRackUnitsFreeFront(space.get(RackTotalPointName.RU_FREE_FRONT.name()));
            rackDto.setRackUnitsFreeRear(space.get(RackTotalPointName.RU_FREE_REAR.name()));
            rackDto.setMaxContiguousFreeRUFront(space.get(RackTotalPointName.MAX_CONT_FREE_RU_FRONT.name()));
            rackDto.setMaxContiguousFreeRURear(space.get(RackTotalPointName.MAX_CONT_FREE_RU_REAR.name()));
            rackDto.setTotalFaceplatePower(space.get(RackTotalPointName.TOTAL_FACEPLATE_POWER.name()));

            Map<String, PointDto> capacity = collectionService.getCollectionTagPointMap(collectionEntity, CollectionTagType.RACK_CAPACITY, true, cachedValues);
            rackDto.setKwCapacityPercent(capacity.get(RackTotalPointName.KW_CAPACITY_PERCENT.name()));

            // The circuit totals hold the rack-wide amps, kVA and kW points, plus the per-feed
            // points that getFeedTotals picks out by key.
            Map<String, PointDto> totals = collectionService.getCollectionTagPointMap(collectionEntity, CollectionTagType.RACK_CIRCUIT_TOTAL, true, cachedValues);
            rackDto.setTotalAmps(totals.get(RackCircuitAssociationService.TOTAL_AMPS));
            rackDto.setTotalKva(totals.get(RackCircuitAssociationService.TOTAL_KVA));
            rackDto.setTotalKw(totals.get(RackCircuitAssociationService.TOTAL_KW));
            rackDto.setFeedTotals(getFeedTotals(totals));
        }
        return rackDto;
    }

    /**
     * Per-feed totals are tagged "feed name|AMPS", "feed name|KVA" and "feed name|KW".
     */
    private List<RackDto.RackFeedTotal> getFeedTotals(Map<String, PointDto> totals) {
        Map<String, RackDto.RackFeedTotal> feedTotals = new HashMap<>();
        for (Map.Entry<String, PointDto> total : totals.entrySet()) {
            // The key is split at its last separator, so a feed name that itself contains the
            // separator stays whole; "Feed A|KW" gives feed Feed A and property KW. Keys without a
            // separator are skipped.
            int separator = total.getKey().lastIndexOf(RackCircuitAssociationService.FEED_TAG_SEPARATOR);
            if (separator < 0) {
                continue;
            }
            String feedName = total.getKey().substring(0, separator);
            String property = total.getKey().substring(separator + 1);
            // One total per feed name, created the first time the name is seen, collects the amps,
            // kVA and kW points; any other property is ignored.
            RackDto.RackFeedTotal feedTotal = feedTotals.computeIfAbsent(feedName, name -> {
                RackDto.RackFeedTotal newTotal = new RackDto.RackFeedTotal();
                newTotal.setFeedName(name);
                return newTotal;
            });
            if ("AMPS".equals(property)) {
                feedTotal.setAmps(total.getValue());
            } else if ("KVA".equals(property)) {
                feedTotal.setKva(total.getValue());
            } else if ("KW".equals(property)) {
                feedTotal.setKw(total.getValue());
            }
        }
        List<RackDto.RackFeedTotal> feedTotalList = new ArrayList<>(feedTotals.values());
        // Feeds are sorted by name without regard to case, and an empty list is returned as null.
        feedTotalList.sort((a, b) -> a.getFeedName().compareToIgnoreCase(b.getFeedName()));
        return feedTotalList.isEmpty() ? null : feedTotalList;
    }

    private void convertToExistingEntity(RackDto rackDto, RackEntity rackEntity, LocationEntity locationEntity) {
        // The version check comes before any field is copied onto the entity.
        OptimisticLockingHelper.validateVersion(rackDto, rackEntity);
        BeanMappingUtils.setDefaultUpdatedFields(rackEntity);
        rackEntity.setName(rackDto.getName());
        rackEntity.setDescription(rackDto.getDescription());
        rackEntity.setMake(rackDto.getMake());
        rackEntity.setModel(rackDto.getModel());
        rackEntity.setSerialNumber(rackDto.getSerialNumber());
        rackEntity.setAssetTag(rackDto.getAssetTag());
        rackEntity.setLocation(locationEntity);
        rackEntity.setLocationDetail(rackDto.getLocationDetail());
        // Contact and owner are set as references by id, without loading them; a null contact or a
        // blank id clears the link. validateCreateUpdate has already checked that the ids exist.
        rackEntity.setContact(rackDto.getContact() == null || StringUtils.isNullOrBlank(rackDto.getContact().getId()) ? null :
                BeanMappingUtils.getTransientEntity(ContactEntity.class, rackDto.getContact().getId()));
        rackEntity.setOwner(rackDto.getOwner() == null || StringUtils.isNullOrBlank(rackDto.getOwner().getId()) ? null :
                BeanMappingUtils.getTransientEntity(ContactEntity.class, rackDto.getOwner().getId()));
        // Rack units that cannot be read from the point keep the entity's present value.
        rackEntity.setRackUnitsFront(parseRackUnits(rackDto.getRackUnitsFront(), rackEntity.getRackUnitsFront()));
        rackEntity.setRackUnitsRear(parseRackUnits(rackDto.getRackUnitsRear(), rackEntity.getRackUnitsRear()));
        rackEntity.setHeight(BeanMappingUtils.toDouble(rackDto.getHeight()));
        rackEntity.setWidth(BeanMappingUtils.toDouble(rackDto.getWidth()));
        rackEntity.setDepth(BeanMappingUtils.toDouble(rackDto.getDepth()));
        rackEntity.setWeight(BeanMappingUtils.toDouble(rackDto.getWeight()));
        rackEntity.setWeightCapacity(BeanMappingUtils.toDouble(rackDto.getWeightCapacity()));
        rackEntity.setTotalKwCapacity(BeanMappingUtils.toDouble(rackDto.getTotalKwCapacity()));
        rackEntity.setInstallDate(BeanMappingUtils.toTime(rackDto.getInstallDate()));
        rackEntity.setNotes(rackDto.getNotes());
        // Custom fields are validated against the RACK domain, then merged with the entity's
        // existing ones; each new field is built as a RackCustomField.
        customFieldService.validateCustomFields(rackDto.getCustomFields(), CustomFieldDomainType.RACK);
        rackEntity.setCustomFields(customFieldService.processCustomFields(rackDto.getCustomFields(), rackEntity.getCustomFields(),
                CustomFieldDomainType.RACK, RackEntity.RackCustomField::new));
    }

    /**
     * Name and site are required, and a site holds only one rack of a name. Returns the rack's
     * location entity.
     */
    private LocationEntity validateCreateUpdate(RackDto rackDto, RackEntity existingEntity, EntityManager em) {
        if (rackDto == null) {
            throw new InvalidParameterException(MessageKeys.RACK_NULL_DEFINITION);
        }
        if (StringUtils.isNullOrBlank(rackDto.getName())) {
            throw new InvalidParameterException(MessageKeys.RACK_MISSING_NAME);
        }
        if (rackDto.getLocation() == null || StringUtils.isNullOrBlank(rackDto.getLocation().getId())) {
            throw new InvalidParameterException(MessageKeys.RACK_MISSING_SITE);
        }
        // The site must exist under the given id; names are not resolved here.
        LocationEntity locationEntity = locationService.getLocationEntityById(rackDto.getLocation().getId(), em);
        if (locationEntity == null) {
            throw new InvalidParameterException(MessageKeys.SITE_ID_NOT_FOUND, rackDto.getLocation().getId());
        }
        RackEntity sameName = hibernateRackDao.findByNameAndLocation(rackDto.getName(), locationEntity.getId(), em);
        // A rack of the same name at the site counts as a duplicate unless it is the rack being
        // updated.
        if (sameName != null && (existingEntity == null || !sameName.getId().equals(existingEntity.getId()))) {
            throw new InvalidParameterException(MessageKeys.RACK_NAME_ALREADY_EXISTS, rackDto.getName());
        }
        // Contact and owner are checked only when an id is given.
        if (rackDto.getContact() != null && !StringUtils.isNullOrBlank(rackDto.getContact().getId())) {
            contactService.validateExists(rackDto.getContact().getId());
        }
        if (rackDto.getOwner() != null && !StringUtils.isNullOrBlank(rackDto.getOwner().getId())) {
            contactService.validateExists(rackDto.getOwner().getId());
        }
        return locationEntity;
    }

    /**
     * The rack units are the numeric formula of the RU point; a point without one keeps the
     * present value.
     */
    private int parseRackUnits(PointDto ruPoint, int current) {
        String formula = getRuFormula(ruPoint);
        if (formula == null) {
            return current;
        }
        try {
            // Decimals are cut off, so "42.7" gives 42; a formula that is not a plain number keeps
            // the present value.
            return (int) Double.parseDouble(formula.trim());
        } catch (NumberFormatException e) {
            return current;
        }
    }

    private String getRuFormula(PointDto ruPoint) {
        if (ruPoint == null) {
            return null;
        }
        // A non-blank derived formula in the point's proxy config wins over the live value; when
        // both are blank the result is null.
        if (ruPoint.getProxyConfig() != null && !StringUtils.isNullOrBlank(ruPoint.getProxyConfig().getDerivedFormula())) {
            return ruPoint.getProxyConfig().getDerivedFormula();
        }
        return StringUtils.isNullOrBlank(ruPoint.getLiveValue()) ? null : ruPoint.getLiveValue();
    }

    /**
     * Rewrites the formulas of the rack space points from the rack units and the rack's assets.
     */
    private void updateRackSpacePoints(RackEntity rackEntity, RackDto rackDto) {
        Map<String, PointEntity> spacePoints = collectionService.getCollectionTagPointEntityMap(rackEntity.getCollection(), CollectionTagType.RACK_SPACE);
        List<AssetDto> assets = assetService.convertToDtoList(rackEntity.getAssets());
        // The formulas are built from the entity's rack units, which convertToExistingEntity has
        // just set, written out as plain numbers.
        Map<RackTotalPointName, String> formulas = getRackSpaceFormulas(assets,
                String.valueOf(rackEntity.getRackUnitsFront()), String.valueOf(rackEntity.getRackUnitsRear()));
        for (Map.Entry<RackTotalPointName, String> entry : formulas.entrySet()) {
            PointEntity pointEntity = spacePoints.get(entry.getKey().name());
            // Only points that already carry a RACK_SPACE tag are rewritten; a missing tag is
            // skipped, not created.
            if (pointEntity != null) {
                pointEntity.setDerivedFormula(entry.getValue());
            }
        }
    }

    private void updateCapacityPercentFormula(RackEntity rackEntity) {
        PointEntity capacityPoint = collectionService.getCollectionTagPointEntityMap(rackEntity.getCollection(), CollectionTagType.RACK_CAPACITY)
                .get(RackTotalPointName.KW_CAPACITY_PERCENT.name());
        // Does nothing when the rack has no RACK_CAPACITY point.
        if (capacityPoint != null) {
            capacityPoint.setDerivedFormula(getCapacityPercentFormula(rackEntity));
        }
    }

    /**
     * Total kW as a percentage of the rack's kW capacity; "0" for a rack without a capacity.
     */
    private String getCapacityPercentFormula(RackEntity rackEntity) {
        // A capacity of zero or less gives the constant "0", so the formula never divides by it.
        if (rackEntity.getTotalKwCapacity() <= 0) {
            return "0";
        }
        PointEntity totalKw = rackEntity.getCollection() == null ? null :
                collectionService.getCollectionTagPointEntityMap(rackEntity.getCollection(), CollectionTagType.RACK_CIRCUIT_TOTAL)
                        .get(RackCircuitAssociationService.TOTAL_KW);
        // A stored total kW point is referenced by its id in braces; otherwise its name, or the
        // text Total kW, goes in square brackets.
        String totalKwReference = (totalKw != null && totalKw.getId() != null) ?
                "{" + totalKw.getId() + "}" : "[" + (totalKw != null ? totalKw.getName() : "Total kW") + "]";
        // With point id p1 and a capacity of 10.0, the result is {p1} / 10.0 * 100, with the
        // capacity written as Java prints the double.
        return totalKwReference + " / " + rackEntity.getTotalKwCapacity() + " * 100";
    }

    /**
     * Rack units front and rear as given; free units are the rack units less the heights of the
     * assets on that side, and the largest contiguous free run is counted over the positions
     * (1-based from the bottom) the assets take up.
     */
    private Map<RackTotalPointName, String> getRackSpaceFormulas(List<AssetDto> assets,
                                                                 String ruFrontFormula, String ruRearFormula) {
        // Rack units that are null or not numeric count as 0; a negative count gives an empty
        // position array.
        int ruFront = toInt(ruFrontFormula);
        int ruRear = toInt(ruRearFormula);
        boolean[] usedFront = new boolean[Math.max(ruFront, 0)];
        boolean[] usedRear = new boolean[Math.max(ruRear, 0)];
        double faceplatePower = 0;
        if (assets != null) {
            for (AssetDto asset : assets) {
                // Any orientation other than REAR, including none at all, counts as front.
                boolean rear = AssetOrientation.REAR.name().equalsIgnoreCase(asset.getOrientation());
                boolean[] used = rear ? usedRear : usedFront;
                // Marks positions from the asset's position upward, one per unit of height.
                // Positions outside 1 to the rack height are ignored, so in a 42-unit rack an
                // asset at 41 with height 4 marks 41 and 42. Overlapping assets share positions.
                for (int u = asset.getPosition(); u < asset.getPosition() + Math.max(asset.getUHeight(), 0); u++) {
                    if (u >= 1 && u <= used.length) {
                        used[u - 1] = true;
                    }
                }
                // Faceplate power is summed over all assets, whatever their position or
                // orientation.
                faceplatePower += asset.getFacePlatePower();
            }
        }
        // Example: 42 front units with front assets at 1 (height 2) and at 10 (height 4) use six
        // positions, so free front is 36 and the largest free run is 29, covering 14 to 42.
        Map<RackTotalPointName, String> formulas = new LinkedHashMap<>();
        // The RU points keep the formula text as given, or "0" when there is none.
        formulas.put(RackTotalPointName.RU_FRONT, ruFrontFormula == null ? "0" : ruFrontFormula);
        formulas.put(RackTotalPointName.RU_REAR, ruRearFormula == null ? "0" : ruRearFormula);
        formulas.put(RackTotalPointName.RU_FREE_FRONT, String.valueOf(countFree(usedFront)));
        formulas.put(RackTotalPointName.RU_FREE_REAR, String.valueOf(countFree(usedRear)));
        formulas.put(RackTotalPointName.MAX_CONT_FREE_RU_FRONT, String.valueOf(maxContiguousFree(usedFront)));
        formulas.put(RackTotalPointName.MAX_CONT_FREE_RU_REAR, String.valueOf(maxContiguousFree(usedRear)));
        formulas.put(RackTotalPointName.TOTAL_FACEPLATE_POWER, String.valueOf(faceplatePower));
        return formulas;
    }

    private int toInt(String formula) {
        try {
            // Parses the same way as parseRackUnits, but a missing or unreadable value gives 0.
            return formula == null ? 0 : (int) Double.parseDouble(formula.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private int countFree(boolean[] used) {
        int free = 0;
        for (boolean u : used) {
            if (!u) {
                free++;
            }
        }
        return free;
    }

    private int maxContiguousFree(boolean[] used) {
        int max = 0;
        int run = 0;
        for (boolean u : used) {
            // A used position resets the run to zero; free, used, free, free gives 2.
            run = u ? 0 : run + 1;
            max = Math.max(max, run);
        }
        return max;
    }

    /**
     * A CSV row updates only the fields it has values for.
     */
    private void applyCsvChanges(RackDto existing, RackDto template) {
        existing.setDescription(template.getDescription() != null ? template.getDescription() : existing.getDescription());
        existing.setMake(template.getMake() != null ? template.getMake() : existing.getMake());
        existing.setModel(template.getModel() != null ? template.getModel() : existing.getModel());
        existing.setSerialNumber(template.getSerialNumber() != null ? template.getSerialNumber() : existing.getSerialNumber());
        existing.setAssetTag(template.getAssetTag() != null ? template.getAssetTag() : existing.getAssetTag());
        existing.setLocationDetail(template.getLocationDetail() != null ? template.getLocationDetail() : existing.getLocationDetail());
        existing.setRackUnitsFront(template.getRackUnitsFront() != null ? template.getRackUnitsFront() : existing.getRackUnitsFront());
        existing.setRackUnitsRear(template.getRackUnitsRear() != null ? template.getRackUnitsRear() : existing.getRackUnitsRear());
        existing.setHeight(template.getHeight() != null ? template.getHeight() : existing.getHeight());
        existing.setWidth(template.getWidth() != null ? template.getWidth() : existing.getWidth());
        existing.setDepth(template.getDepth() != null ? template.getDepth() : existing.getDepth());
        existing.setWeight(template.getWeight() != null ? template.getWeight() : existing.getWeight());
        existing.setWeightCapacity(template.getWeightCapacity() != null ? template.getWeightCapacity() : existing.getWeightCapacity());
        existing.setTotalKwCapacity(template.getTotalKwCapacity() != null ? template.getTotalKwCapacity() : existing.getTotalKwCapacity());
        existing.setInstallDate(template.getInstallDate() != null ? template.getInstallDate() : existing.getInstallDate());
        // Owner and contact follow BeanMappingUtils' rule for merging an association from the row.
        existing.setOwner(BeanMappingUtils.getUpdatedDtoAssociation(existing.getOwner(), template.getOwner()));
        existing.setContact(BeanMappingUtils.getUpdatedDtoAssociation(existing.getContact(), template.getContact()));
        existing.setNotes(template.getNotes() != null ? template.getNotes() : existing.getNotes());
        existing.setCustomFields(customFieldService.applyTemplateChangesToCustomFields(existing.getCustomFields(), template.getCustomFields()));
        // Group ids are taken from the row as they stand; null adds no groups, and a list only
        // adds the rack, since addToGroups never removes it from a group.
        existing.setGroupIds(template.getGroupIds());
        existing.setKpi1(template.getKpi1() != null ? template.getKpi1() : existing.getKpi1());
        existing.setKpi2(template.getKpi2() != null ? template.getKpi2() : existing.getKpi2());
        existing.setKpi3(template.getKpi3() != null ? template.getKpi3() : existing.getKpi3());
        // KPIs given only by name are resolved against the existing rack's collection.
        resolveKpiPointNames(existing, existing.getCollectionId());
    }

    /**
     * KPI points given by name only (from a CSV) are looked up among the rack's points; a name
     * that is not found drops the KPI.
     */
    private void resolveKpiPointNames(RackDto rackDto, String collectionId) {
        // Without a collection id the map is empty, so every KPI given only by name resolves to
        // null.
        CaseInsensitiveMap<String, String> nameToId = collectionId == null ? new CaseInsensitiveMap<>() : pointService.getPointNameToIdMapForCollection(collectionId);
        rackDto.setKpi1(resolveKpiPoint(rackDto.getKpi1(), nameToId));
        rackDto.setKpi2(resolveKpiPoint(rackDto.getKpi2(), nameToId));
        rackDto.setKpi3(resolveKpiPoint(rackDto.getKpi3(), nameToId));
    }

    private PointDto resolveKpiPoint(PointDto kpiPoint, CaseInsensitiveMap<String, String> nameToId) {
        // A KPI that has an id is kept as is; only KPIs given by name alone are looked up.
        if (kpiPoint == null || !StringUtils.isNullOrBlank(kpiPoint.getId())) {
            return kpiPoint;
        }
        if (StringUtils.isNullOrBlank(kpiPoint.getName())) {
            return null;
        }
        String id = nameToId.get(kpiPoint.getName());
        if (id == null) {
            return null;
        }
        // The resolved point carries only the id.
        PointDto resolved = new PointDto();
        resolved.setId(id);
        return resolved;
    }

    private void addToGroups(String rackId, List<String> groupIds) {
        // Makes one call per listed group; groups that are not listed are left as they are, and an
        // empty or null list does nothing.
        if (groupIds != null) {
            GroupItemDto groupItemDto = new GroupItemDto();
            groupItemDto.setId(rackId);
            groupItemDto.setType(GroupItemType.RACK);
            List<GroupItemDto> groupItemList = new ArrayList<>();
            groupItemList.add(groupItemDto);
            for (String groupId : groupIds) {
                groupService.addGroupItemsToGroup(groupId, groupItemList);
            }
        }
    }
}
