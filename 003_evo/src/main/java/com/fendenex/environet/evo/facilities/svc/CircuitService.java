/*
 * Creates, reads, updates, deletes, exports and imports circuits. Every write keeps three things
 * in step: the database rows, the circuit's station component, and the circuit totals of each rack
 * it feeds. A write validates the DTO and where the circuit sits on its device, maps it onto the
 * entity and its collection, and flushes. It then pushes the component and recomputes the totals
 * of each rack affected. Create, update, export and import hold this instance's monitor, so the
 * same-name check and the write it guards are not interleaved with another such call.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCircuitDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.itequipment.svc.RackFeedService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Circuits of power devices. A circuit owns a collection whose output points are its electrical
 * readings (each marked with its ElectricalProperty); it is a child component of its device's
 * component in the station. A circuit may feed a rack through a rack feed, whose circuit totals
 * RackCircuitAssociationService keeps, and may be allocated to a tenant.
 */
@Service
public class CircuitService {

    private final HibernateCircuitDao hibernateCircuitDao;
    private final NiagaraComponentService niagaraComponentService;
    private final CircuitCsvParser circuitCsvParser;
    private final CollectionService collectionService;
    private final DeviceService deviceService;
    private final PointService pointService;
    private final RackService rackService;
    private final RackFeedService rackFeedService;
    private final TenantService tenantService;
    private final RackCircuitAssociationService rackCircuitAssociationService;
    /**
     * Process-wide cache that supplies component status when entities are converted.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();

    public CircuitService(HibernateCircuitDao hibernateCircuitDao, NiagaraComponentService niagaraComponentService,
                          @Lazy CircuitCsvParser circuitCsvParser, @Lazy CollectionService collectionService,
                          @Lazy DeviceService deviceService, @Lazy PointService pointService,
                          @Lazy RackService rackService, @Lazy RackFeedService rackFeedService,
                          @Lazy TenantService tenantService, @Lazy RackCircuitAssociationService rackCircuitAssociationService) {
        this.hibernateCircuitDao = hibernateCircuitDao;
        this.niagaraComponentService = niagaraComponentService;
        this.circuitCsvParser = circuitCsvParser;
        this.collectionService = collectionService;
        this.deviceService = deviceService;
        this.pointService = pointService;
        this.rackService = rackService;
        this.rackFeedService = rackFeedService;
        this.tenantService = tenantService;
        this.rackCircuitAssociationService = rackCircuitAssociationService;
    }

    public CircuitDto createCircuit(CircuitDto circuitDto) {
        // Only the id leaves the transaction; the DTO is read again after the commit.
        String circuitId;
        // Runs before the lock and before the circuit's transaction, so the feed is committed
        // first.
        resolveRackFeed(circuitDto);
        synchronized (this) {
            circuitId = HibernateTransactionManager.executeAndReturn(em -> {
                // Throws before anything is created if the DTO or its placement is invalid.
                DeviceEntity deviceEntity = validateCreateUpdate(circuitDto, null, em);
                CircuitEntity circuitEntity = new CircuitEntity();
                // Every circuit gets its own collection, linked in both directions, to hold its
                // reading points.
                CollectionEntity collectionEntity = new CollectionEntity();
                BeanMappingUtils.setDefaultCreatedFields(collectionEntity);
                collectionEntity.setCircuit(circuitEntity);
                circuitEntity.setCollection(collectionEntity);
                convertToExistingEntity(circuitDto, circuitEntity, deviceEntity, em);
                BeanMappingUtils.setDefaultCreatedFields(circuitEntity);
                hibernateCircuitDao.create(circuitEntity, em);
                // Writes the new rows, so the component built next and the rack query in
                // updateRackTotals work from stored data.
                em.flush();

                niagaraComponentService.createNiagaraComponent(convertToNiagaraComponentDto(circuitEntity));
                updateRackTotals(circuitEntity.getRack(), em);
                return circuitEntity.getId();
            });
        }
        // Read in a fresh transaction so the result shows the committed state, cached values
        // included.
        return getCircuit(circuitId);
    }

    /**
     * Returns null for an unknown id.
     */
    public CircuitDto getCircuit(String circuitId) {
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDtoUsingCachedValues(hibernateCircuitDao.findById(circuitId, em), false, null));
    }

    public QueryResult<CircuitDto> getCircuits(Query query) {
        List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(em -> {
            // When the query's prefilter allows only certain ids, just those circuits are loaded;
            // otherwise all of them are. Query.executeQuery then applies the whole query to the
            // converted list.
            List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
            return convertToDtoList(CollectionUtils.isNotEmpty(filterIds) ?
                    hibernateCircuitDao.findByIdList(filterIds, em) : hibernateCircuitDao.find(em));
        });
        return Query.executeQuery(query, circuitDtos);
    }

    public QueryResult<CircuitDto> getCircuitsByDeviceId(String deviceId, Query query) {
        List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(em ->
                convertToDtoList(hibernateCircuitDao.findByDevice(deviceId, em)));
        return Query.executeQuery(query, circuitDtos);
    }

    public QueryResult<CircuitDto> getCircuitsByRackId(String rackId, Query query) {
        List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(em ->
                convertToDtoList(hibernateCircuitDao.findByRack(rackId, em)));
        return Query.executeQuery(query, circuitDtos);
    }

    public QueryResult<CircuitDto> getCircuitsByTenantId(String tenantId, Query query) {
        List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(em ->
                convertToDtoList(hibernateCircuitDao.findByTenant(tenantId, em)));
        return Query.executeQuery(query, circuitDtos);
    }

    /**
     * Returns null when no circuit has the DTO's id. The circuit's device cannot change.
     */
    public CircuitDto updateCircuit(CircuitDto circuitDto) {
        boolean found;
        resolveRackFeed(circuitDto);
        synchronized (this) {
            found = HibernateTransactionManager.executeAndReturn(em -> {
                // The existing entity's version is compared with the DTO's in
                // convertToExistingEntity.
                CircuitEntity circuitEntity = hibernateCircuitDao.findById(circuitDto.getId(), em);
                if (circuitEntity == null) {
                    return false;
                }
                // Captured before the mapping replaces it, so the rack the circuit leaves can
                // still be recomputed.
                RackEntity oldRack = circuitEntity.getRack();
                DeviceEntity deviceEntity = validateCreateUpdate(circuitDto, circuitEntity, em);
                convertToExistingEntity(circuitDto, circuitEntity, deviceEntity, em);
                hibernateCircuitDao.update(circuitEntity, em);
                em.flush();

                niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(circuitEntity));
                updateRackTotals(circuitEntity.getRack(), em);
                // When a circuit moves from rack A to rack B, B is recomputed above with the
                // circuit and A here without it. If the rack stays the same, it is recomputed
                // once; if the rack is removed, only the old rack is recomputed.
                if (oldRack != null && (circuitEntity.getRack() == null || !oldRack.getId().equals(circuitEntity.getRack().getId()))) {
                    updateRackTotals(oldRack, em);
                }
                return true;
            });
        }
        return found ? getCircuit(circuitDto.getId()) : null;
    }

    /**
     * Applies the template's set fields to every circuit the query matches; a query without a
     * filter is refused.
     */
    public BatchResultDto updateCircuits(CircuitDto template, Query query) {
        // With no filter the batch would touch every circuit, so it is refused before any lookup.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResultDto = new BatchResultDto();
        // The count of matches comes from the query's total; each result is then updated in its
        // own transaction.
        QueryResult<CircuitDto> queryResult = getCircuits(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (CircuitDto circuitDto : queryResult.getResults()) {
            // A failing circuit adds an error entry with its id, name and message, and the loop
            // goes on; earlier updates stay committed.
            try {
                applyTemplateChanges(circuitDto, template);
                updateCircuit(circuitDto);
                batchResultDto.increaseNumberProcessed();
            } catch (Exception e) {
                batchResultDto.addErrorMessage(circuitDto.getId(), circuitDto.getName(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    /**
     * An unknown id does nothing.
     */
    public void deleteCircuit(String circuitId) {
        // The lookup and the delete share one transaction, but the circuit monitor is not taken.
        HibernateTransactionManager.execute(em -> {
            CircuitEntity circuitEntity = hibernateCircuitDao.findById(circuitId, em);
            if (circuitEntity != null) {
                deleteCircuitInTransaction(circuitEntity, em);
            }
        });
    }

    /**
     * Deletes every circuit the query matches; a query without a filter is refused.
     */
    public BatchResultDto deleteCircuits(Query query) {
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResultDto = new BatchResultDto();
        // Each match is deleted in its own transaction; a failure is logged in the result and does
        // not stop the rest.
        QueryResult<CircuitDto> queryResult = getCircuits(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (CircuitDto circuitDto : queryResult.getResults()) {
            try {
                deleteCircuit(circuitDto.getId());
                batchResultDto.increaseNumberProcessed();
            } catch (Exception e) {
                batchResultDto.addErrorMessage(circuitDto.getId(), circuitDto.getName(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    /**
     * Removes the circuit, its collection and points, and its station component; the rack it fed
     * gets its totals again without it.
     */
    void deleteCircuitInTransaction(CircuitEntity circuitEntity, EntityManager em) {
        // The rack and collection id are read before the delete, since the entity cannot be used
        // for them afterwards.
        RackEntity rackEntity = circuitEntity.getRack();
        String collectionId = circuitEntity.getCollection() != null ? circuitEntity.getCollection().getId() : null;
        hibernateCircuitDao.delete(circuitEntity.getId(), em);
        // Flushed so that findByRack in updateRackTotals no longer returns the deleted circuit.
        em.flush();
        if (collectionId != null) {
            // The station component is addressed by the collection id, the same id used as the
            // parent component id of circuits.
            niagaraComponentService.deleteNiagaraComponent(collectionId);
        }
        updateRackTotals(rackEntity, em);
    }

    public String exportToCsv(Query query) throws IOException {
        QueryResult<CircuitDto> circuits;
        // Reading under the monitor makes the export wait for a create, update or import that is
        // running in this instance.
        synchronized (this) {
            circuits = getCircuits(query);
        }
        return circuitCsvParser.convertToCsv(circuits.getResults());
    }

    /**
     * A row is matched to an existing circuit by name on its device (site and device name); a
     * match is updated with updateExisting, and refused otherwise.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        // Rows that failed to parse stay in the result and count toward numberMatched.
        CommonCsvParser.CsvParseResult<CircuitDto> parseResult = circuitCsvParser.parseCsv(csv);
        batchResultDto.setNumberMatched(parseResult.getRows().size());
        int numProcessed = 0;
        // The monitor is held for the whole file; createCircuit and updateCircuit re-enter it,
        // since Java monitors are reentrant.
        synchronized (this) {
            for (CommonCsvParser.CsvParseResult.Row<CircuitDto> row : parseResult.getRows()) {
                CircuitDto circuitDto = row.getDto();
                try {
                    if (row.failed()) {
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                        continue;
                    }
                    if (circuitDto == null) {
                        throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                    }
                    // Fills in the device, rack and tenant ids, or throws and the row is reported.
                    resolveCsvReferences(circuitDto);
                    String existingId = HibernateTransactionManager.executeAndReturn(em -> {
                        // The device id was set by resolveCsvReferences, so the name is matched
                        // within that device only.
                        CircuitEntity existing = hibernateCircuitDao.findByNameAndDevice(circuitDto.getName(), circuitDto.getDevice().getId(), em);
                        return existing == null ? null : existing.getId();
                    });
                    if (existingId != null) {
                        if (!updateExisting) {
                            throw new InvalidParameterException(MessageKeys.CIRCUIT_ALREADY_EXISTS);
                        }
                        // The stored circuit supplies the id and current version.
                        // applyTemplateChanges copies only the non-null CSV values onto it, and
                        // the stored readings are kept.
                        CircuitDto existing = getCircuit(existingId);
                        applyTemplateChanges(existing, circuitDto);
                        updateCircuit(existing);
                    } else {
                        createCircuit(circuitDto);
                    }
                    numProcessed++;
                } catch (Exception ex) {
                    // When the exception has no localized message, the generic unknown-error text
                    // is used.
                    String errorMessage = ex.getLocalizedMessage() == null ?
                            LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                    batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                    EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                }
            }
        }
        // Counts only rows that were created or updated.
        batchResultDto.setNumberProcessed(numProcessed);
        return batchResultDto;
    }

    /**
     * A circuit that feeds a rack names its feed by id or by name; a feed named for the first time
     * is created. This runs in a transaction of its own, before the circuit's, so that the
     * circuit's transaction sees the feed.
     */
    private void resolveRackFeed(CircuitDto circuitDto) {
        // Without a rack id the feed is left as sent, and convertToExistingEntity then stores no
        // feed.
        if (circuitDto != null && circuitDto.getRack() != null && !StringUtils.isNullOrBlank(circuitDto.getRack().getId())
                && circuitDto.getRackFeed() != null) {
            RackFeedDto rackFeedDto = rackFeedService.findOrCreateFeedFromDto(circuitDto.getRackFeed());
            circuitDto.setRackFeed(rackFeedDto);
        }
    }

    /**
     * The CSV names the device, rack and tenant; their ids are looked up here.
     */
    private void resolveCsvReferences(CircuitDto circuitDto) {
        DeviceDto deviceDto = circuitDto.getDevice();
        if (deviceDto == null || StringUtils.isNullOrBlank(deviceDto.getName())) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DEVICE);
        }
        if (deviceDto.getLocation() == null || StringUtils.isNullOrBlank(deviceDto.getLocation().getName())) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DEVICE_LOCATION);
        }
        // For example Site "Main" and Device "PDU1" give the key "Main/PDU1", which is looked up
        // in the device service's path-to-id map.
        String devicePath = deviceDto.getLocation().getName() + "/" + deviceDto.getName();
        String deviceId = deviceService.getDevicePathToIdMap().get(devicePath);
        if (deviceId == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_PATH_NOT_FOUND, devicePath);
        }
        deviceDto.setId(deviceId);

        // The rack is optional. Once either rack column is filled, the rack name and site must
        // both be given.
        if (circuitDto.getRack() != null) {
            if (StringUtils.isNullOrBlank(circuitDto.getRack().getName()) || circuitDto.getRack().getLocation() == null
                    || StringUtils.isNullOrBlank(circuitDto.getRack().getLocation().getName())) {
                throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_RACK_NAME_OR_LOCATION);
            }
            String rackPath = circuitDto.getRack().getLocation().getName() + "/" + circuitDto.getRack().getName();
            String rackId = rackService.getRackPathToIdMap().get(rackPath);
            if (rackId == null) {
                throw new InvalidParameterException(MessageKeys.RACK_PATH_NOT_FOUND, rackPath);
            }
            circuitDto.getRack().setId(rackId);
        }
        if (circuitDto.getTenant() != null) {
            String tenantName = circuitDto.getTenant().getName();
            String tenantId = HibernateTransactionManager.executeAndReturn(em -> {
                // Matched by exact name; if several tenants share the name, the first id the query
                // returns is used.
                List<String> ids = em.createQuery("SELECT t.id FROM TenantEntity t WHERE t.name = :name", String.class)
                        .setParameter("name", tenantName).getResultList();
                return ids.isEmpty() ? null : ids.get(0);
            });
            if (tenantId == null) {
                throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_CIRCUIT_ASSOCIATION, tenantName);
            }
            circuitDto.getTenant().setId(tenantId);
        }
    }

    /**
     * A circuit definition (also one in a device template) needs a name, a type, a phase that
     * fits the type's poles, and a direction.
     */
    public void validateCircuit(CircuitDto circuitDto) {
        if (circuitDto == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
        }
        if (StringUtils.isNullOrBlank(circuitDto.getName())) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_NAME);
        }
        if (circuitDto.getCircuitType() == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_TYPE);
        }
        if (circuitDto.getPhase() == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_PHASE);
        }
        // The number of phases must equal the type's pole count. A circuit type with two poles,
        // for example, needs a phase whose count is 2.
        if (Phase.getPhaseCount(circuitDto.getPhase()) != circuitDto.getCircuitType().getPoles()) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PHASE_FOR_TYPE);
        }
        if (circuitDto.getIsInput() == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DIRECTION);
        }
        Set<String> pointNames = new HashSet<>();
        // The mapper yields the readings given in the DTO. Two readings with the same name are
        // refused, and unnamed ones are not compared.
        for (PointDto pointDto : new CircuitPointMapper(circuitDto).getCircuitPoints()) {
            if (pointDto.getName() != null && !pointNames.add(pointDto.getName())) {
                throw new InvalidParameterException(MessageKeys.CIRCUIT_DUPLICATE_POINT_NAME, pointDto.getName());
            }
        }
    }

    /**
     * A circuit with a position takes as many positions of the device's enclosure as it has
     * poles, starting at its position; they must lie within the enclosure and be free of the
     * device's other circuits.
     */
    public void validateCircuitPlacement(CircuitDto circuitDto, DeviceDto deviceDto) {
        Integer position = circuitDto.getPosition();
        // A null or zero position means the circuit is not placed, and a device with no enclosure
        // size imposes no slots, so nothing is checked.
        if (position == null || position == 0 || deviceDto.getEnclosurePositions() == null) {
            return;
        }
        // A circuit without a type counts as one pole.
        int poles = circuitDto.getCircuitType() != null ? circuitDto.getCircuitType().getPoles() : 1;
        if (poles > Phase.getPhaseCount(deviceDto.getEnclosurePhase())) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PLACEMENT_TOO_MANY_POLES);
        }
        // Example: position 3 with 2 poles takes slots 3 and 4, so last is 4. In an enclosure of
        // 42 positions, 3 to 4 is inside.
        int last = position + poles - 1;
        if (position < 1 || last > deviceDto.getEnclosurePositions()) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PLACEMENT_POSITION_INVALID);
        }
        if (deviceDto.getCircuits() != null) {
            for (CircuitDto other : deviceDto.getCircuits()) {
                // The circuit itself, found by reference or by id when updating, is skipped, and
                // so are unplaced circuits.
                if (other == circuitDto || (other.getId() != null && other.getId().equals(circuitDto.getId()))
                        || other.getPosition() == null || other.getPosition() == 0) {
                    continue;
                }
                int otherPoles = other.getCircuitType() != null ? other.getCircuitType().getPoles() : 1;
                int otherLast = other.getPosition() + otherPoles - 1;
                // Two closed ranges overlap when each starts no later than the other ends. Slots 3
                // to 4 against another circuit at 4 with one pole: 3 ≤ 4 and 4 ≤ 4, so the
                // placement is refused.
                if (position <= otherLast && other.getPosition() <= last) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PLACEMENT_UNAVAILABLE_POSITION);
                }
            }
        }
    }

    /**
     * The path is the device path and the circuit name, "site/device/circuit".
     */
    String buildCircuitPath(CircuitEntity circuitEntity) {
        // A circuit with no device uses its bare name as its path.
        if (circuitEntity.getDevice() == null) {
            return circuitEntity.getName();
        }
        return deviceService.buildDevicePath(circuitEntity.getDevice()) + "/" + circuitEntity.getName();
    }

    /**
     * Builds one component DTO per circuit found in the location.
     */
    List<NiagaraComponentDto> getNiagaraComponentDtosInLocation(String locationId, EntityManager em) {
        List<NiagaraComponentDto> niagaraComponentDtos = new ArrayList<>();
        for (CircuitEntity circuitEntity : hibernateCircuitDao.findByLocation(locationId, em)) {
            niagaraComponentDtos.add(convertToNiagaraComponentDto(circuitEntity));
        }
        return niagaraComponentDtos;
    }

    /**
     * The circuit's component sits under its device's component (the device's collection id).
     */
    NiagaraComponentDto convertToNiagaraComponentDto(CircuitEntity circuitEntity) {
        // Expects the circuit to have a device, which is read below without a null check.
        CollectionDto collectionDto = collectionService.convertToDto(circuitEntity.getCollection(), false);
        DeviceEntity deviceEntity = circuitEntity.getDevice();
        String locationName = deviceEntity.getLocation() != null ? deviceEntity.getLocation().getName() : "";
        // The display name joins location, device and circuit names with spaces, for example "Main
        // PDU1 C1". The location part is left out when the device has none.
        NiagaraComponentBuilder builder = new NiagaraComponentBuilder(collectionDto, circuitEntity.getName(), locationName,
                (locationName.isEmpty() ? "" : locationName + " ") + deviceEntity.getName() + " " + circuitEntity.getName())
                .enabled(deviceEntity.getEnabled() == null || deviceEntity.getEnabled())
                .parentComponentId(deviceEntity.getCollection() != null ? deviceEntity.getCollection().getId() : null)
                .deviceName(deviceEntity.getName())
                .circuitName(circuitEntity.getName());
        if (circuitEntity.getRack() != null) {
            builder.rackName(circuitEntity.getRack().getName());
        }
        if (circuitEntity.getTenant() != null) {
            TenantDto tenantDto = tenantService.convertToDtoUsingCachedValues(circuitEntity.getTenant(), true, null);
            builder.tenant(tenantDto.getTenantId(), tenantDto.getName());
        }
        return builder.build();
    }

    private List<CircuitDto> convertToDtoList(List<CircuitEntity> circuitEntities) {
        List<CircuitDto> circuitDtos = new ArrayList<>();
        if (circuitEntities != null) {
            for (CircuitEntity circuitEntity : circuitEntities) {
                circuitDtos.add(convertToDtoUsingCachedValues(circuitEntity, false, null));
            }
        }
        return circuitDtos;
    }

    /**
     * With getMinimalData, the readings and the rack, feed and tenant are left out. The readings
     * are the collection's output points, placed by their electrical property.
     */
    public CircuitDto convertToDtoUsingCachedValues(CircuitEntity circuitEntity, boolean getMinimalData, Map<String, PointEntity> pointEntityIdMap) {
        if (circuitEntity == null) {
            return null;
        }
        CircuitDto circuitDto = new CircuitDto();
        // Copies the shared BaseEntity fields onto the DTO.
        BeanMappingUtils.convertBaseEntityToBaseDto(circuitEntity, circuitDto);
        circuitDto.setName(circuitEntity.getName());
        circuitDto.setPath(buildCircuitPath(circuitEntity));
        circuitDto.setPhase(circuitEntity.getPhase());
        circuitDto.setIsInput(circuitEntity.isInput());
        circuitDto.setCircuitType(circuitEntity.getCircuitType());
        circuitDto.setPosition(circuitEntity.getPosition());
        // Position 0 means not placed, so no label is shown.
        circuitDto.setPositionLabel(circuitEntity.getPosition() > 0 ? String.valueOf(circuitEntity.getPosition()) : null);
        if (circuitEntity.getCollection() != null) {
            circuitDto.setCollectionId(circuitEntity.getCollection().getId());
            // Status is read from the cached-value service by collection id, not from the
            // database.
            circuitDto.setStatus(cachedValueService.getComponentStatus(circuitEntity.getCollection().getId()));
        }
        if (circuitEntity.getDevice() != null) {
            circuitDto.setDeviceId(circuitEntity.getDevice().getId());
            // The device is converted with minimal data, which keeps the DTO small.
            circuitDto.setDevice(deviceService.convertToDtoUsingCachedValues(circuitEntity.getDevice(), true, null));
        }
        if (getMinimalData) {
            return circuitDto;
        }
        // These conversions receive the rack and feed even when they are null; the tenant is
        // checked first.
        circuitDto.setRack(rackService.convertToDto(circuitEntity.getRack(), true));
        circuitDto.setRackFeed(rackFeedService.convertToDto(circuitEntity.getRackFeed()));
        if (circuitEntity.getTenant() != null) {
            circuitDto.setTenant(tenantService.convertToDtoUsingCachedValues(circuitEntity.getTenant(), true, null));
        }
        if (circuitEntity.getCollection() != null && circuitEntity.getCollection().getOutputPoints() != null) {
            CircuitPointMapper mapper = new CircuitPointMapper(circuitDto);
            for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
                // Output points with no electrical property are not readings and are left off the
                // DTO. pointEntityIdMap is passed on to the point conversion.
                if (pointEntity.getElectricalProperty() != null) {
                    mapper.set(pointEntity.getElectricalProperty(),
                            pointService.convertToDtoUsingCachedValues(pointEntity, true, pointEntityIdMap));
                }
            }
        }
        return circuitDto;
    }

    /**
     * The readings given in the DTO become the collection's output points: a reading with an id
     * updates that point, one without is added (named after its property when it has no name).
     * A DTO without readings leaves the points as they are.
     */
    private void convertToExistingEntity(CircuitDto circuitDto, CircuitEntity circuitEntity, DeviceEntity deviceEntity, EntityManager em) {
        // Runs before any field changes, so a stale version fails with the entity untouched.
        OptimisticLockingHelper.validateVersion(circuitDto, circuitEntity);
        BeanMappingUtils.setDefaultUpdatedFields(circuitEntity);
        circuitEntity.setName(circuitDto.getName());
        circuitEntity.setPhase(circuitDto.getPhase());
        // A null direction is stored as output. Creates and updates reach here only after
        // validateCircuit has refused a null direction.
        circuitEntity.setInput(Boolean.TRUE.equals(circuitDto.getIsInput()));
        circuitEntity.setCircuitType(circuitDto.getCircuitType());
        // A missing position is stored as 0, which means not placed.
        circuitEntity.setPosition(circuitDto.getPosition() != null ? circuitDto.getPosition() : 0);
        circuitEntity.setDevice(deviceEntity);
        // The rack is taken from its id alone; a rack DTO without an id clears it.
        circuitEntity.setRack(circuitDto.getRack() == null || StringUtils.isNullOrBlank(circuitDto.getRack().getId()) ? null :
                em.find(RackEntity.class, circuitDto.getRack().getId()));
        RackFeedEntity rackFeedEntity = null;
        // A feed is kept only together with a rack, so removing the rack clears the feed as well.
        if (circuitEntity.getRack() != null && circuitDto.getRackFeed() != null && !StringUtils.isNullOrBlank(circuitDto.getRackFeed().getId())) {
            rackFeedEntity = em.find(RackFeedEntity.class, circuitDto.getRackFeed().getId());
        }
        circuitEntity.setRackFeed(rackFeedEntity);
        circuitEntity.setTenant(circuitDto.getTenant() == null || StringUtils.isNullOrBlank(circuitDto.getTenant().getId()) ? null :
                em.find(TenantEntity.class, circuitDto.getTenant().getId()));

        CircuitPointMapper mapper = new CircuitPointMapper(circuitDto);
        List<PointDto> readings = new ArrayList<>();
        // For each electrical property that has a reading in the DTO, the point is tagged with
        // that property. It defaults to the property's localized name and to the numeric type.
        for (Map.Entry<ElectricalProperty, CircuitPointMapper.MapGetter> getter : mapper.getGetters().entrySet()) {
            PointDto pointDto = getter.getValue().get();
            if (pointDto != null) {
                pointDto.setElectricalProperty(getter.getKey());
                if (StringUtils.isNullOrBlank(pointDto.getName())) {
                    pointDto.setName(LocaleService.formatEnum(getter.getKey()));
                }
                if (pointDto.getType() == null) {
                    pointDto.setType(PointType.NUMERIC);
                }
                readings.add(pointDto);
            }
        }
        if (!readings.isEmpty()) {
            CollectionEntity collectionEntity = circuitEntity.getCollection();
            // A new circuit starts from an empty collection DTO, so every reading is added. An
            // existing circuit starts from its current collection, and the given readings replace
            // its output points.
            CollectionDto collectionDto = circuitEntity.getId() == null ? new CollectionDto() :
                    collectionService.convertToDto(collectionEntity, true);
            // The version is taken from the collection entity itself, not from the circuit DTO.
            collectionDto.setVersion(collectionEntity.getVersion());
            collectionDto.setOutputPoints(readings);
            collectionService.convertToExistingEntity(collectionDto, collectionEntity);
        }
    }

    /**
     * Fills the template's set fields into the circuit DTO; the name and device stay.
     */
    private void applyTemplateChanges(CircuitDto circuitDto, CircuitDto template) {
        // Only non-null template fields are copied, so a template cannot clear a field.
        if (template.getPhase() != null) {
            circuitDto.setPhase(template.getPhase());
        }
        if (template.getCircuitType() != null) {
            circuitDto.setCircuitType(template.getCircuitType());
        }
        if (template.getIsInput() != null) {
            circuitDto.setIsInput(template.getIsInput());
        }
        if (template.getPosition() != null) {
            circuitDto.setPosition(template.getPosition());
        }
        if (template.getRack() != null) {
            circuitDto.setRack(template.getRack());
        }
        if (template.getRackFeed() != null) {
            circuitDto.setRackFeed(template.getRackFeed());
        }
        if (template.getTenant() != null) {
            circuitDto.setTenant(template.getTenant());
        }
    }

    /**
     * Returns the circuit's device. The name must be unique on the device, and a circuit that
     * feeds a rack needs a rack feed.
     */
    private DeviceEntity validateCreateUpdate(CircuitDto circuitDto, CircuitEntity existingEntity, EntityManager em) {
        validateCircuit(circuitDto);
        DeviceEntity deviceEntity;
        if (existingEntity != null) {
            // On update the device comes from the stored circuit, so a different device in the DTO
            // is ignored.
            deviceEntity = existingEntity.getDevice();
        } else {
            // The nested device id wins over the flat deviceId field; the flat field is used only
            // when the DTO has no device.
            String deviceId = circuitDto.getDevice() != null ? circuitDto.getDevice().getId() : circuitDto.getDeviceId();
            if (StringUtils.isNullOrBlank(deviceId)) {
                throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DEVICE);
            }
            deviceEntity = deviceService.getDeviceEntityInTransaction(deviceId, em);
            if (deviceEntity == null) {
                throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
            }
        }
        CircuitEntity sameName = hibernateCircuitDao.findByNameAndDevice(circuitDto.getName(), deviceEntity.getId(), em);
        // The same name is allowed when it belongs to the circuit being updated.
        if (sameName != null && (existingEntity == null || !sameName.getId().equals(existingEntity.getId()))) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NAME_EXISTS, circuitDto.getName());
        }
        if (circuitDto.getRack() != null && !StringUtils.isNullOrBlank(circuitDto.getRack().getId())) {
            if (!rackService.rackExistsInTransaction(circuitDto.getRack().getId(), em)) {
                throw new InvalidParameterException(MessageKeys.RACK_NOT_FOUND, circuitDto.getRack().getId());
            }
            // Checked after resolveRackFeed, which runs earlier in create and update, so a feed
            // given only by name is accepted.
            if (circuitDto.getRackFeed() == null) {
                throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_RACK_FEED);
            }
        }
        // Builds the device picture that validateCircuitPlacement needs: the enclosure size and
        // phase, plus every stored circuit on the device. The circuit being updated is among them
        // and is skipped there by id.
        DeviceDto deviceDto = deviceService.convertToDto(deviceEntity, true);
        deviceDto.setEnclosurePositions(deviceEntity.getEnclosurePositions());
        deviceDto.setEnclosurePhase(deviceEntity.getEnclosurePhase());
        List<CircuitDto> otherCircuits = new ArrayList<>();
        for (CircuitEntity other : hibernateCircuitDao.findByDevice(deviceEntity.getId(), em)) {
            otherCircuits.add(convertToDtoUsingCachedValues(other, true, null));
        }
        deviceDto.setCircuits(otherCircuits);
        validateCircuitPlacement(circuitDto, deviceDto);
        return deviceEntity;
    }

    /**
     * Sets the circuit totals of a rack from the circuits that feed it now.
     */
    private void updateRackTotals(RackEntity rackEntity, EntityManager em) {
        // A rack without a collection has nowhere to hold totals, so it is skipped; a null rack is
        // skipped as well.
        if (rackEntity == null || rackEntity.getCollection() == null) {
            return;
        }
        // Reads every circuit now on the rack, with full data so their readings are available for
        // the totals.
        List<CircuitDto> rackCircuits = convertToDtoList(hibernateCircuitDao.findByRack(rackEntity.getId(), em));
        CollectionDto collectionDto = collectionService.convertToDto(rackEntity.getCollection(), true);
        // Fills the rack collection's total outputs from those circuits. The result is written
        // back to the entity, saved and flushed before the rack's station component is updated.
        rackCircuitAssociationService.setTotalOutputs(collectionDto, rackCircuits);
        collectionService.convertToExistingEntity(collectionDto, rackEntity.getCollection());
        collectionService.updateCollectionInTransaction(rackEntity.getCollection(), em);
        em.flush();
        niagaraComponentService.updateNiagaraComponent(rackService.convertToNiagaraComponentDto(rackEntity));
    }
}
