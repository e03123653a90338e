/*
 * Creates, reads, updates, deletes, exports and imports tenants inside HibernateTransactionManager
 * transactions. A create validates the DTO, builds the tenant and a collection with one derived
 * point per TenantPower, persists and flushes. It then attaches KPI tags and circuits and finally
 * creates the station component; an update follows the same steps on the stored entity. Create,
 * update, export and import hold this service's monitor, and create and update return the tenant
 * read again by getTenantById after the lock is released. Batch methods and the CSV import reuse
 * the single-tenant methods and record each failure in a BatchResultDto.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateTenantDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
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
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Tenants: each tenant owns a collection (a component in the station) whose output points are its
 * power allocations, named by the localised TenantPower labels, and whose KPI tags point at any
 * points. Circuits are assigned to a tenant through CircuitEntity.tenant, and the tenant's
 * locations are inferred from the devices and racks of its circuits.
 */
@Service
public class TenantService {

    /**
     * The power allocation points of a tenant; the localised label is the point name.
     */
    public enum TenantPower {
        /**
         * getAllocationPoints searches in this declaration order, while createTenant and
         * updateAllocations follow the order set in getAllocations.
         */
        AMPS_MAX,
        KVA_MAX,
        KW_MAX
    }

    private final HibernateTenantDao hibernateTenantDao;
    private final NiagaraComponentService niagaraComponentService;
    private final CollectionService collectionService;
    private final PointService pointService;
    private final CircuitService circuitService;
    private final LocationService locationService;
    private final ContactService contactService;
    private final CustomFieldService customFieldService;
    private final CustomFieldDomainService customFieldDomainService;
    private final TenantCsvParser tenantCsvParser;
    private final DashboardService dashboardService;
    private final TemplateChangesService templateChangesSvc;
    /**
     * Taken from the shared CachedValueService instance rather than injected. It supplies
     * component status and cached values when DTOs are built.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();

    public TenantService(HibernateTenantDao hibernateTenantDao, NiagaraComponentService niagaraComponentService,
                         @Lazy CollectionService collectionService, @Lazy PointService pointService,
                         @Lazy CircuitService circuitService, @Lazy LocationService locationService,
                         @Lazy ContactService contactService, @Lazy CustomFieldService customFieldService,
                         @Lazy CustomFieldDomainService customFieldDomainService, @Lazy TenantCsvParser tenantCsvParser,
                         @Lazy DashboardService dashboardService, TemplateChangesService templateChangesSvc) {
        this.hibernateTenantDao = hibernateTenantDao;
        this.niagaraComponentService = niagaraComponentService;
        this.collectionService = collectionService;
        this.pointService = pointService;
        this.circuitService = circuitService;
        this.locationService = locationService;
        this.contactService = contactService;
        this.customFieldService = customFieldService;
        this.customFieldDomainService = customFieldDomainService;
        this.tenantCsvParser = tenantCsvParser;
        this.dashboardService = dashboardService;
        this.templateChangesSvc = templateChangesSvc;
    }

    public boolean tenantExists(String tenantId) {
        // Opens its own transaction; callers already inside one use tenantExistsInTransaction.
        return HibernateTransactionManager.executeAndReturn(em -> tenantExistsInTransaction(tenantId, em));
    }

    public boolean tenantExistsInTransaction(String tenantId, EntityManager em) {
        return hibernateTenantDao.existsById(tenantId, em);
    }

    public TenantDto createTenant(TenantDto tenantDto) {
        String id;
        // The lock covers validation and insert together. Within this service, two creates, or a
        // create and an import, therefore cannot both pass the name check for the same name.
        synchronized (this) {
            id = HibernateTransactionManager.executeAndReturn(em -> {
                // With no existing entity passed, any stored tenant with the same name or tenant
                // id is a conflict.
                validateCreateUpdate(tenantDto, null, em);
                // Allocations are required only here; an update may leave them out.
                validateAllocations(tenantDto);

                TenantEntity tenantEntity = new TenantEntity();
                convertToExistingEntity(tenantDto, tenantEntity);
                // The created fields are set after convertToExistingEntity, which has already set
                // the updated fields.
                BeanMappingUtils.setDefaultCreatedFields(tenantEntity);

                // The collection starts with the three allocation points.
                CollectionEntity collectionEntity = new CollectionEntity();
                BeanMappingUtils.setDefaultCreatedFields(collectionEntity);
                BeanMappingUtils.setDefaultUpdatedFields(collectionEntity);
                collectionEntity.setOutputPoints(new ArrayList<>());
                // Adds one NUMERIC point per allocation, in the order AMPS_MAX, KVA_MAX, KW_MAX.
                // Each is named by its localised label and holds the formula getFormulaWithDefault
                // gives for the DTO's point.
                for (Map.Entry<TenantPower, PointDto> allocation : getAllocations(tenantDto).entrySet()) {
                    collectionEntity.getOutputPoints().add(pointService.createSystemPointEntity(
                            LocaleService.formatEnum(allocation.getKey()), pointService.getFormulaWithDefault(allocation.getValue()),
                            PointType.NUMERIC, collectionEntity));
                }
                // Both sides of the tenant-collection link are set before the single create call.
                collectionEntity.setTenant(tenantEntity);
                tenantEntity.setCollection(collectionEntity);
                hibernateTenantDao.create(tenantEntity, em);
                // The tenant and its collection are written out before KPI tags and circuit links
                // are attached to them.
                em.flush();

                collectionService.convertPointDtosToCollectionKpiEntities(collectionEntity,
                        tenantDto.getKpi1(), tenantDto.getKpi2(), tenantDto.getKpi3());
                // A missing circuit, or one held by another tenant, throws here. The exception
                // leaves the transaction lambda, so no component is created.
                assignCircuits(tenantEntity, tenantDto.getCircuits(), em);
                em.flush();

                // The component is built from the entity after the second flush, so it reflects
                // the points, KPIs and circuits just added.
                niagaraComponentService.createNiagaraComponent(convertToNiagaraComponent(tenantEntity));
                return tenantEntity.getId();
            });
        }
        // Read back in a new transaction outside the lock, so the result carries cached values and
        // any fields set while storing.
        return getTenantById(id);
    }

    public TenantDto getTenantById(String tenantId) {
        // A null entity from findById converts to null, so an unknown id returns null rather than
        // throwing.
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDtoUsingCachedValues(hibernateTenantDao.findById(tenantId, em), false, null));
    }

    public QueryResult<TenantDto> getTenants(Query query) {
        // Every tenant is loaded and converted with full data before Query.executeQuery is applied
        // to the list.
        List<TenantDto> tenantDtos = HibernateTransactionManager.executeAndReturn(em -> getTenantsInTransaction(em, false));
        return Query.executeQuery(query, tenantDtos);
    }

    public List<TenantDto> getTenantsInTransaction(EntityManager em, boolean getMinimalData) {
        List<TenantEntity> tenantEntities = hibernateTenantDao.find(em);
        // Cached values are fetched once and shared by all tenants converted in this call.
        CachedValuesDto cachedValues = cachedValueService.getCachedValues();
        List<TenantDto> tenantDtos = new ArrayList<>();
        if (tenantEntities != null) {
            for (TenantEntity tenantEntity : tenantEntities) {
                tenantDtos.add(convertToDtoUsingCachedValues(tenantEntity, getMinimalData, cachedValues));
            }
        }
        return tenantDtos;
    }

    /**
     * Names of the tenants with a circuit on a device or in a rack at the location, in name order.
     */
    public List<String> getTenantNamesByLocation(String locationId) {
        return HibernateTransactionManager.executeAndReturn(em -> hibernateTenantDao.findNamesByLocation(locationId, em));
    }

    public TenantDto updateTenant(TenantDto tenantDto) {
        synchronized (this) {
            HibernateTransactionManager.execute(em -> {
                // The entity is loaded first so the validation can tell the tenant's own name and
                // tenant id from another tenant's.
                TenantEntity tenantEntity = hibernateTenantDao.findById(tenantDto.getId(), em);
                if (tenantEntity == null) {
                    throw new InvalidParameterException(MessageKeys.TENANT_ID_NOT_FOUND, tenantDto.getId());
                }
                validateCreateUpdate(tenantDto, tenantEntity, em);
                // convertToExistingEntity checks the DTO version against the entity before it
                // changes any field.
                convertToExistingEntity(tenantDto, tenantEntity);
                // Only allocations given in the DTO are rewritten.
                updateAllocations(tenantEntity, tenantDto);
                collectionService.convertPointDtosToCollectionKpiEntities(tenantEntity.getCollection(),
                        tenantDto.getKpi1(), tenantDto.getKpi2(), tenantDto.getKpi3());
                // Circuits are reassigned only when the update lists them.
                if (tenantDto.getCircuits() != null) {
                    assignCircuits(tenantEntity, tenantDto.getCircuits(), em);
                }
                // The flush writes the changes before the station component is rebuilt from the
                // entity.
                hibernateTenantDao.update(tenantEntity, em);
                em.flush();
                niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponent(tenantEntity));
            });
        }
        // Read back in a new transaction after the lock is released.
        return getTenantById(tenantDto.getId());
    }

    /**
     * Applies the template's non-null fields to every tenant the query matches; a query without a
     * filter is refused. Each tenant is updated on its own, so one failure does not stop the rest.
     */
    public BatchResultDto updateTenants(TenantDto template, Query query) {
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResultDto = new BatchResultDto();
        // numberMatched is the query's total count, while only the returned results are updated.
        QueryResult<TenantDto> queryResult = getTenants(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (TenantDto tenantDto : queryResult.getResults()) {
            try {
                // The template is applied to the tenant as just read. Fields the template leaves
                // null keep their stored values, and the DTO carries the stored version for the
                // optimistic check.
                applyTemplateChanges(tenantDto, template);
                // Each updateTenant runs in its own transaction, so tenants updated before a
                // failure stay updated.
                updateTenant(tenantDto);
                batchResultDto.increaseNumberProcessed();
            } catch (Exception e) {
                batchResultDto.addErrorMessage(tenantDto.getId(), tenantDto.getName(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    /**
     * The tenant's circuits are unassigned, and it is taken out of its groups; its dashboards, its
     * collection and the station component go with it. An unknown id does nothing.
     */
    public void deleteTenant(String tenantId) {
        HibernateTransactionManager.execute(em -> {
            TenantEntity tenantEntity = hibernateTenantDao.findById(tenantId, em);
            if (tenantEntity == null) {
                return;
            }
            // Circuits are unassigned before the tenant is deleted, so no circuit keeps pointing
            // at it.
            for (CircuitEntity circuitEntity : findCircuits(tenantId, em)) {
                circuitEntity.setTenant(null);
            }
            // Each group that holds the tenant drops it from its tenant list by id. The groups
            // come from a query in this transaction's EntityManager, so they are managed entities.
            em.createQuery("SELECT g FROM GroupEntity g JOIN g.tenants t WHERE t.id = :tenantId", GroupEntity.class)
                    .setParameter("tenantId", tenantId).getResultList()
                    .forEach(group -> group.getTenants().removeIf(tenant -> tenantId.equals(tenant.getId())));
            // The tenant's dashboards are deleted in the same transaction through
            // DashboardService.
            em.createQuery("SELECT d.id FROM DashboardEntity d WHERE d.tenant.id = :tenantId", String.class)
                    .setParameter("tenantId", tenantId).getResultList()
                    .forEach(dashboardId -> dashboardService.deleteDashboardInTransaction(dashboardId, em));
            // The collection id is read before the delete, because it names the station component
            // deleted afterwards.
            String collectionId = tenantEntity.getCollection() != null ? tenantEntity.getCollection().getId() : null;
            hibernateTenantDao.delete(tenantId, em);
            if (collectionId != null) {
                // A tenant without a collection has no component to delete.
                niagaraComponentService.deleteNiagaraComponent(collectionId);
            }
        });
    }

    /**
     * Deletes every tenant the query matches; a query without a filter is refused, so that no call
     * removes all tenants by accident.
     */
    public BatchResultDto deleteTenants(Query query) {
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResultDto = new BatchResultDto();
        QueryResult<TenantDto> queryResult = getTenants(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (TenantDto tenantDto : queryResult.getResults()) {
            try {
                // Each delete runs in its own transaction, so one failure does not undo the
                // others.
                deleteTenant(tenantDto.getId());
                batchResultDto.increaseNumberProcessed();
            } catch (Exception e) {
                batchResultDto.addErrorMessage(tenantDto.getId(), tenantDto.getName(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    public String exportToCsv(Query query) throws IOException {
        List<TenantDto> tenantDtos;
        // Only the read holds the lock, so it does not run while a create, update or import in
        // this service holds it. Building the CSV text happens outside the lock.
        synchronized (this) {
            tenantDtos = getTenants(query).getResults();
        }
        // The custom field domain names of TENANT are passed so the parser can write those
        // columns.
        return tenantCsvParser.convertToCsv(tenantDtos, customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT));
    }

    /**
     * Rows are matched to existing tenants by name; a match is updated only with updateExisting,
     * otherwise it is reported as a duplicate. Every parsed row counts as matched; failed rows are
     * reported with their row number and the rest of the file still imports.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        CommonCsvParser.CsvParseResult<TenantDto> parseResult = tenantCsvParser.parseCsv(csv,
                customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT));
        // Every row counts as matched, including rows that failed to parse.
        batchResultDto.setNumberMatched(parseResult.getRows().size());
        int numProcessed = 0;
        // The lock is held for the whole import. createTenant and updateTenant take the same
        // monitor again, which Java allows because intrinsic locks are reentrant.
        synchronized (this) {
            if (!parseResult.getRows().isEmpty()) {
                // The contact and point path lookups are built once per import, and only when
                // there are rows.
                CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
                CaseInsensitiveMap<String, String> pointPathToIdMap = pointService.getPointPathToIdMap();
                for (CommonCsvParser.CsvParseResult.Row<TenantDto> row : parseResult.getRows()) {
                    TenantDto tenantDto = row.getDto();
                    try {
                        if (row.failed()) {
                            // A row that failed to parse is reported with its row label and the
                            // parser's message and is not counted as processed.
                            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                            continue;
                        }
                        if (tenantDto == null) {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }
                        if (StringUtils.isNullOrBlank(tenantDto.getName())) {
                            throw new InvalidParameterException(MessageKeys.TENANT_MISSING_NAME);
                        }
                        // Contact names read from the file are turned into ids before the tenant
                        // is validated.
                        contactService.setContactIdFromNameLookup(tenantDto.getContact(), contactNameToIdMap);
                        // KPI paths are resolved to ids, and an unknown path drops that KPI.
                        tenantDto.setKpi1(resolveKpiPointPath(tenantDto.getKpi1(), pointPathToIdMap));
                        tenantDto.setKpi2(resolveKpiPointPath(tenantDto.getKpi2(), pointPathToIdMap));
                        tenantDto.setKpi3(resolveKpiPointPath(tenantDto.getKpi3(), pointPathToIdMap));

                        // Looked up by name in its own transaction, apart from the create or
                        // update that follows.
                        String existingId = HibernateTransactionManager.executeAndReturn(em -> {
                            TenantEntity existing = hibernateTenantDao.findByName(tenantDto.getName(), em);
                            return existing == null ? null : existing.getId();
                        });
                        if (existingId != null) {
                            if (!updateExisting) {
                                // With updateExisting false, a row whose name already exists is
                                // reported as a duplicate.
                                throw new InvalidParameterException(MessageKeys.TENANT_ALREADY_EXISTS);
                            }
                            // The stored tenant is read and the row is applied to it as a
                            // template. Empty CSV values therefore keep the stored ones, and the
                            // version comes from the stored tenant.
                            TenantDto existing = getTenantById(existingId);
                            applyTemplateChanges(existing, tenantDto);
                            updateTenant(existing);
                        } else {
                            // A new tenant is created straight from the row, so the row must give
                            // all three allocations.
                            createTenant(tenantDto);
                        }
                        numProcessed++;
                    } catch (Exception ex) {
                        // Falls back to a generic message when the exception has no localised
                        // message.
                        String errorMessage = ex.getLocalizedMessage() == null ?
                                LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
        }
        // numberProcessed counts only rows that were created or updated.
        batchResultDto.setNumberProcessed(numProcessed);
        return batchResultDto;
    }

    /**
     * The station component of the tenant's collection, named after the tenant.
     */
    public NiagaraComponentDto convertToNiagaraComponent(TenantEntity tenantEntity) {
        // The collection is converted and handed to the builder with the tenant's name. The
        // component is enabled and also carries the tenant's name and tenant id.
        CollectionDto collectionDto = collectionService.convertToDto(tenantEntity.getCollection(), false);
        NiagaraComponentDto niagaraComponentDto = new NiagaraComponentBuilder(collectionDto, tenantEntity.getName(), "", tenantEntity.getName())
                .enabled(true)
                .build();
        niagaraComponentDto.setTenantName(tenantEntity.getName());
        niagaraComponentDto.setTenantId(tenantEntity.getTenantId());
        return niagaraComponentDto;
    }

    /**
     * With getMinimalData, only identity, path, collection id and status are filled in.
     */
    public TenantDto convertToDtoUsingCachedValues(TenantEntity tenantEntity, boolean getMinimalData, CachedValuesDto cachedValues) {
        if (tenantEntity == null) {
            return null;
        }
        TenantDto tenantDto = new TenantDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(tenantEntity, tenantDto);
        tenantDto.setName(tenantEntity.getName());
        tenantDto.setTenantId(tenantEntity.getTenantId());
        // The path is set to the tenant's name.
        tenantDto.setPath(tenantEntity.getName());
        CollectionEntity collectionEntity = tenantEntity.getCollection();
        if (collectionEntity != null) {
            tenantDto.setCollectionId(collectionEntity.getId());
            // Status is the cached component status of the tenant's collection.
            tenantDto.setStatus(cachedValueService.getComponentStatus(collectionEntity.getId(), cachedValues));
        }
        // The minimal form stops here, before contact, custom fields, allocations, KPIs and
        // circuits.
        if (getMinimalData) {
            return tenantDto;
        }
        tenantDto.setAddressLine1(tenantEntity.getAddressLine1());
        tenantDto.setAddressLine2(tenantEntity.getAddressLine2());
        tenantDto.setAddressLine3(tenantEntity.getAddressLine3());
        tenantDto.setContact(contactService.convertToDto(tenantEntity.getContact()));
        tenantDto.setCustomFields(customFieldService.convertCustomFieldsToDtoMap(tenantEntity.getCustomFields()));

        if (collectionEntity != null) {
            // Allocation points are matched by localised name, and one that is not found leaves
            // that allocation null.
            Map<TenantPower, PointEntity> allocationPoints = getAllocationPoints(collectionEntity);
            tenantDto.setAmpsAllocated(convertPoint(allocationPoints.get(TenantPower.AMPS_MAX), cachedValues));
            tenantDto.setKvaAllocated(convertPoint(allocationPoints.get(TenantPower.KVA_MAX), cachedValues));
            tenantDto.setKwAllocated(convertPoint(allocationPoints.get(TenantPower.KW_MAX), cachedValues));

            // KPI tags are keyed by KpiTag name, KPI1 to KPI3.
            Map<String, PointDto> kpis = collectionService.getCollectionTagPointMap(collectionEntity, CollectionTagType.KPI, true, cachedValues);
            tenantDto.setKpi1(kpis.get(KpiTag.KPI1.name()));
            tenantDto.setKpi2(kpis.get(KpiTag.KPI2.name()));
            tenantDto.setKpi3(kpis.get(KpiTag.KPI3.name()));
        }

        List<CircuitDto> circuitDtos = new ArrayList<>();
        Map<String, LocationDto> locations = new LinkedHashMap<>();
        List<String> rackIds = new ArrayList<>();
        if (tenantEntity.getCircuits() != null) {
            for (CircuitEntity circuitEntity : tenantEntity.getCircuits()) {
                circuitDtos.add(circuitService.convertToDtoUsingCachedValues(circuitEntity, true, null));
                // A circuit's location comes from its device, else from its rack. A circuit on a
                // device at location A inside a rack at location B counts for A only.
                LocationEntity location = null;
                if (circuitEntity.getDevice() != null) {
                    location = circuitEntity.getDevice().getLocation();
                }
                if (circuitEntity.getRack() != null) {
                    // Each rack id is kept once, so rackCount is the number of distinct racks, not
                    // of circuits.
                    if (!rackIds.contains(circuitEntity.getRack().getId())) {
                        rackIds.add(circuitEntity.getRack().getId());
                    }
                    if (location == null) {
                        location = circuitEntity.getRack().getLocation();
                    }
                }
                // Each location is kept once per id, in the order its first circuit is met.
                if (location != null && !locations.containsKey(location.getId())) {
                    locations.put(location.getId(), locationService.convertToDto(location, true));
                }
            }
        }
        tenantDto.setCircuits(circuitDtos);
        tenantDto.setCircuitCount(circuitDtos.size());
        tenantDto.setRackCount(rackIds.size());
        tenantDto.setLocationsInferred(new ArrayList<>(locations.values()));
        return tenantDto;
    }

    private PointDto convertPoint(PointEntity pointEntity, CachedValuesDto cachedValues) {
        // A missing allocation point gives null instead of a DTO.
        return pointEntity == null ? null : pointService.convertToDtoUsingCachedValues(pointEntity, false, null, cachedValues, false);
    }

    /**
     * The allocation points among the collection's output points, found by their names.
     */
    private Map<TenantPower, PointEntity> getAllocationPoints(CollectionEntity collectionEntity) {
        // For each TenantPower, the first output point whose name equals the current localised
        // label is taken. A point whose stored name differs from that label is not found, and
        // updateAllocations then adds a new one.
        Map<TenantPower, PointEntity> allocationPoints = new LinkedHashMap<>();
        if (collectionEntity.getOutputPoints() != null) {
            for (TenantPower tenantPower : TenantPower.values()) {
                String pointName = LocaleService.formatEnum(tenantPower);
                for (PointEntity pointEntity : collectionEntity.getOutputPoints()) {
                    if (pointName.equals(pointEntity.getName())) {
                        allocationPoints.put(tenantPower, pointEntity);
                        break;
                    }
                }
            }
        }
        return allocationPoints;
    }

    private Map<TenantPower, PointDto> getAllocations(TenantDto tenantDto) {
        // Null allocations are kept as null values; validateAllocations rejects them and
        // updateAllocations skips them.
        Map<TenantPower, PointDto> allocations = new LinkedHashMap<>();
        allocations.put(TenantPower.AMPS_MAX, tenantDto.getAmpsAllocated());
        allocations.put(TenantPower.KVA_MAX, tenantDto.getKvaAllocated());
        allocations.put(TenantPower.KW_MAX, tenantDto.getKwAllocated());
        return allocations;
    }

    /**
     * A new tenant needs all three allocations.
     */
    private void validateAllocations(TenantDto tenantDto) {
        // Checked in the order amps, kVA, kW, and the first missing one is reported.
        if (tenantDto.getAmpsAllocated() == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_MISSING_MAX_AMPS);
        }
        if (tenantDto.getKvaAllocated() == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_MISSING_MAX_KVA);
        }
        if (tenantDto.getKwAllocated() == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_MISSING_MAX_KW);
        }
    }

    /**
     * Rewrites the formula of each allocation the update gives; a missing allocation point is
     * added.
     */
    private void updateAllocations(TenantEntity tenantEntity, TenantDto tenantDto) {
        CollectionEntity collectionEntity = tenantEntity.getCollection();
        Map<TenantPower, PointEntity> allocationPoints = getAllocationPoints(collectionEntity);
        for (Map.Entry<TenantPower, PointDto> allocation : getAllocations(tenantDto).entrySet()) {
            // A null allocation keeps the stored point and formula unchanged.
            if (allocation.getValue() == null) {
                continue;
            }
            String formula = pointService.getFormulaWithDefault(allocation.getValue());
            PointEntity pointEntity = allocationPoints.get(allocation.getKey());
            if (pointEntity != null) {
                // An existing point only gets its new formula; its id and name stay.
                pointEntity.setDerivedFormula(formula);
            } else {
                // A missing allocation point is added, and the list is created first if the
                // collection has none.
                if (collectionEntity.getOutputPoints() == null) {
                    collectionEntity.setOutputPoints(new ArrayList<>());
                }
                collectionEntity.getOutputPoints().add(pointService.createSystemPointEntity(
                        LocaleService.formatEnum(allocation.getKey()), formula, PointType.NUMERIC, collectionEntity));
            }
        }
    }

    /**
     * Makes the given circuits (by id, or by location, device and circuit name as read from a CSV
     * file) the tenant's circuits; circuits of the tenant that are not listed are unassigned. A
     * circuit that is not found, or that belongs to another tenant, is refused.
     */
    private void assignCircuits(TenantEntity tenantEntity, List<CircuitDto> circuitDtos, EntityManager em) {
        List<CircuitEntity> assigned = new ArrayList<>();
        // Every listed circuit is checked before any link changes, so one bad entry refuses the
        // whole list.
        if (circuitDtos != null) {
            for (CircuitDto circuitDto : circuitDtos) {
                CircuitEntity circuitEntity = findCircuit(circuitDto, em);
                // Refused when not found or when another tenant holds it; a circuit already on
                // this tenant passes.
                if (circuitEntity == null || (circuitEntity.getTenant() != null
                        && !circuitEntity.getTenant().getId().equals(tenantEntity.getId()))) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_LINK_TENANT_ASSOCIATION);
                }
                assigned.add(circuitEntity);
            }
        }
        // With no tenant id there is nothing to look up for unassigning.
        if (tenantEntity.getId() != null) {
            for (CircuitEntity circuitEntity : findCircuits(tenantEntity.getId(), em)) {
                // contains relies on entity equality. Stored circuits of the tenant that are not
                // in the new list lose their tenant.
                if (!assigned.contains(circuitEntity)) {
                    circuitEntity.setTenant(null);
                }
            }
        }
        // Links are set after the unassign pass, so a circuit in both the old and the new list
        // keeps the tenant. An empty list leaves the tenant with no circuits.
        for (CircuitEntity circuitEntity : assigned) {
            circuitEntity.setTenant(tenantEntity);
        }
        tenantEntity.setCircuits(assigned);
    }

    private CircuitEntity findCircuit(CircuitDto circuitDto, EntityManager em) {
        if (circuitDto == null) {
            return null;
        }
        // An id wins over names. EntityManager.find gives null for an unknown id, which
        // assignCircuits refuses.
        if (!StringUtils.isNullOrBlank(circuitDto.getId())) {
            return em.find(CircuitEntity.class, circuitDto.getId());
        }
        // Without an id, the circuit can only be found by name through its device and that
        // device's location.
        if (circuitDto.getDevice() == null || circuitDto.getDevice().getLocation() == null) {
            return null;
        }
        // Matches circuit, device and location names exactly. With several matches and no ORDER
        // BY, which one comes back is not defined.
        List<CircuitEntity> circuits = em.createQuery("SELECT c FROM CircuitEntity c WHERE c.name = :name "
                        + "AND c.device.name = :deviceName AND c.device.location.name = :locationName", CircuitEntity.class)
                .setParameter("name", circuitDto.getName())
                .setParameter("deviceName", circuitDto.getDevice().getName())
                .setParameter("locationName", circuitDto.getDevice().getLocation().getName())
                .setMaxResults(1)
                .getResultList();
        return circuits.isEmpty() ? null : circuits.get(0);
    }

    private List<CircuitEntity> findCircuits(String tenantId, EntityManager em) {
        return em.createQuery("SELECT c FROM CircuitEntity c WHERE c.tenant.id = :tenantId", CircuitEntity.class)
                .setParameter("tenantId", tenantId)
                .getResultList();
    }

    /**
     * KPI points given by path only (from a CSV file) are looked up; a path that is not found
     * drops the KPI.
     */
    private PointDto resolveKpiPointPath(PointDto kpiPoint, CaseInsensitiveMap<String, String> pointPathToIdMap) {
        // A KPI that has an id, or no KPI at all, is returned as given.
        if (kpiPoint == null || !StringUtils.isNullOrBlank(kpiPoint.getId())) {
            return kpiPoint;
        }
        if (StringUtils.isNullOrBlank(kpiPoint.getPointPath())) {
            // A KPI with neither id nor path is dropped.
            return null;
        }
        // The map ignores case, so a path "site/rack1/temp" matches a stored "Site/Rack1/Temp".
        // The result carries only the id.
        String id = pointPathToIdMap.get(kpiPoint.getPointPath());
        if (id == null) {
            return null;
        }
        PointDto resolved = new PointDto();
        resolved.setId(id);
        return resolved;
    }

    private void convertToExistingEntity(TenantDto tenantDto, TenantEntity tenantEntity) {
        // The version check comes before any field is changed, so a stale DTO changes nothing.
        OptimisticLockingHelper.validateVersion(tenantDto, tenantEntity);
        BeanMappingUtils.setDefaultUpdatedFields(tenantEntity);
        tenantEntity.setName(tenantDto.getName());
        tenantEntity.setTenantId(tenantDto.getTenantId());
        tenantEntity.setAddressLine1(tenantDto.getAddressLine1());
        tenantEntity.setAddressLine2(tenantDto.getAddressLine2());
        tenantEntity.setAddressLine3(tenantDto.getAddressLine3());
        // The contact is referred to by id only; validateCreateUpdate has checked that it exists.
        tenantEntity.setContact(tenantDto.getContact() == null ? null :
                BeanMappingUtils.getTransientEntity(ContactEntity.class, tenantDto.getContact().getId()));
        // Custom fields are validated before they are merged into the entity's present ones.
        customFieldService.validateCustomFields(tenantDto.getCustomFields(), CustomFieldDomainType.TENANT);
        tenantEntity.setCustomFields(customFieldService.processCustomFields(tenantDto.getCustomFields(), tenantEntity.getCustomFields(),
                CustomFieldDomainType.TENANT, TenantEntity.TenantCustomField::new));
    }

    /**
     * The name is required and unique; a tenant id, when given, is unique too; the contact must
     * exist.
     */
    private void validateCreateUpdate(TenantDto tenantDto, TenantEntity existingEntity, EntityManager em) {
        if (tenantDto == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }
        // A blank name is refused before the lookup, so findByName is never called with it.
        if (StringUtils.isNullOrBlank(tenantDto.getName())) {
            throw new InvalidParameterException(MessageKeys.TENANT_MISSING_NAME);
        }
        TenantEntity sameName = hibernateTenantDao.findByName(tenantDto.getName(), em);
        // A tenant with the same name is a conflict unless it is the one being updated.
        if (sameName != null && (existingEntity == null || !sameName.getId().equals(existingEntity.getId()))) {
            throw new InvalidParameterException(MessageKeys.TENANT_NAME_EXISTS);
        }
        // A blank tenant id is not checked, so several tenants may leave it empty.
        if (!StringUtils.isNullOrBlank(tenantDto.getTenantId())) {
            TenantEntity sameTenantId = hibernateTenantDao.findByTenantId(tenantDto.getTenantId(), em);
            if (sameTenantId != null && (existingEntity == null || !sameTenantId.getId().equals(existingEntity.getId()))) {
                throw new InvalidParameterException(MessageKeys.TENANT_DUPLICATE_FIELD);
            }
        }
        contactService.validateExists(tenantDto.getContact());
    }

    /**
     * Copies the template's given values onto the stored tenant; the contact follows
     * BeanMappingUtils.getUpdatedDtoAssociation (an empty contact clears it).
     */
    private void applyTemplateChanges(TenantDto tenantDto, TenantDto template) {
        templateChangesSvc.setValue(template.getName(), tenantDto::setName);
        templateChangesSvc.setValue(template.getTenantId(), tenantDto::setTenantId);
        templateChangesSvc.setValue(template.getAddressLine1(), tenantDto::setAddressLine1);
        templateChangesSvc.setValue(template.getAddressLine2(), tenantDto::setAddressLine2);
        templateChangesSvc.setValue(template.getAddressLine3(), tenantDto::setAddressLine3);
        tenantDto.setContact(BeanMappingUtils.getUpdatedDtoAssociation(tenantDto.getContact(), template.getContact()));
        templateChangesSvc.setValue(template.getAmpsAllocated(), tenantDto::setAmpsAllocated);
        templateChangesSvc.setValue(template.getKvaAllocated(), tenantDto::setKvaAllocated);
        templateChangesSvc.setValue(template.getKwAllocated(), tenantDto::setKwAllocated);
        templateChangesSvc.setValue(template.getKpi1(), tenantDto::setKpi1);
        templateChangesSvc.setValue(template.getKpi2(), tenantDto::setKpi2);
        templateChangesSvc.setValue(template.getKpi3(), tenantDto::setKpi3);
        // When the template gives circuits, the list replaces the tenant's whole list, and
        // updateTenant then reassigns it.
        templateChangesSvc.setValue(template.getCircuits(), tenantDto::setCircuits);
        // Custom fields are merged by CustomFieldService rather than replaced.
        tenantDto.setCustomFields(customFieldService.applyTemplateChangesToCustomFields(tenantDto.getCustomFields(), template.getCustomFields()));
    }
}
