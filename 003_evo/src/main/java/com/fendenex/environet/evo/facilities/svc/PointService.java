/*
 * Manages monitoring points: it checks them, converts between PointDto and PointEntity, stores
 * them through HibernatePointDao and passes each create, update and delete on to NiagaraPointDao.
 * Reads run inside HibernateTransactionManager and load entities by id, collection, device, rack,
 * group or tenant. They then build DTOs from those entities, adding live values and status from
 * CachedValueService and temperature-unit conversion driven by ConfigurationService. Writes run
 * validateUniquePointName, then validateCreateUpdate (validatePoint plus formula-reference and
 * alarm-class checks), then convertToExistingEntity or convertToNewEntity, then the DAO, then
 * Niagara. Batch update, batch delete and CSV import loop over matching points and record each
 * point's failure in a BatchResultDto without stopping the loop. The instance monitor serializes
 * createPoint, the read in exportToCsv and the body of importFromCsv.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernatePointDao;
import com.fendenex.environet.evo.facilities.data.NiagaraPointDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLoggerAspect;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.metadata.svc.UnitConversion;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;
import com.fendenex.environet.evo.views.data.HibernateViewComponentDao;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;
import static com.fendenex.common.util.StringUtils.join;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.GENERAL_ROW_LABEL;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.GENERAL_UNKNOWN_ERROR;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.POINT_ID_NOT_FOUND;
import static com.fendenex.environet.evo.query.Query.executeQuery;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.convertBaseEntityToBaseDto;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.getTransientEntity;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.setDefaultCreatedFields;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.setDefaultUpdatedFields;
import static org.apache.commons.collections.CollectionUtils.isEmpty;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * Spring bean built through the constructor at the end of the class; all collaborators are final
 * and set only there.
 */
@Service
public class PointService {
    /**
     * Source and sink for PointEntity rows; every read and write here goes through it with an
     * EntityManager supplied by HibernateTransactionManager.
     */
    private final HibernatePointDao hibernatePointDao;
    /**
     * Used only by deletePoint, to remove the deleted point's id from view components.
     */
    @Lazy
    private final HibernateViewComponentDao hibernateViewComponentDao;
    /**
     * Receives the DTO of each created or updated point and the id of each deleted point; it is
     * called inside the same executeAndReturn lambda, after the DAO write, so a failure there
     * surfaces from the same call.
     */
    private final NiagaraPointDao niagaraPointDao;
    /**
     * Supplies setValue for copying template fields in applyTemplateChanges, setupDto for nested
     * template configs, and setDefaultValue for the defaults in setDefaultEntityValues.
     */
    private final TemplateChangesService templateChangesSvc;
    @Lazy
    private final AlarmClassService alarmClassService;
    @Lazy
    private final RackService rackService;
    @Lazy
    private final CircuitService circuitService;
    @Lazy
    private final DeviceService deviceService;
    @Lazy
    private final GroupService groupService;
    @Lazy
    private final TenantService tenantService;
    @Lazy
    private final ConfigurationService configurationService;
    /**
     * Turns exported points into CSV text and parses imported CSV into rows of PointDto.
     */
    @Lazy
    private final PointCsvParser pointCsvParser;
    @Lazy
    private final LocationService locationService;
    /**
     * Writes one success or failure audit entry per point in updatePoints and deletePoints.
     */
    @Lazy
    private final AuditLoggerAspect auditLogger;
    /**
     * Shared instance from getInstance; live values, point statuses and last successful poll times
     * come from here, not from the database.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();


    /**
     * The DEFAULT_ constants below are passed to templateChangesSvc.setDefaultValue in
     * setDefaultEntityValues together with the entity's current value of the same field.
     */
    private static final boolean DEFAULT_ENABLED_STATE = false;
    /**
     * Used as an id: getTransientEntity turns it into an AlarmClassEntity reference for the alarm
     * and warning class defaults.
     */
    private static final String DEFAULT_ALARM_CLASS = "defaultAlarmClass";
    private static final boolean DEFAULT_ALARM_ENABLED_STATE = false;
    private static final Double DEFAULT_ALARM_DEADBAND = 0.0d;
    private static final boolean DEFAULT_HISTORY_ENABLED_STATE = false;
    /**
     * Package-private, so other classes in this package can read it as well.
     */
    static final long DEFAULT_HISTORY_FORCE_INTERVAL = 900000;
    /**
     * Stored as text; getDoubleValue reads "Infinity" as Double.POSITIVE_INFINITY, so the default
     * passes the change-tolerance check in validatePoint.
     */
    private static final String DEFAULT_HISTORY_CHANGE_TOLERANCE = "Infinity";
    /**
     * Evaluates to 40000 records.
     */
    private static final int DEFAULT_HISTORY_RECORD_CAPACITY = 800 * 50;
    private static final boolean DEFAULT_HISTORY_UNLIMITED_CAPACITY = false;
    private static final int DEFAULT_MODBUS_BEGINNING_BIT = 0;
    private static final int DEFAULT_MODBUS_BIT_NUMBER = 0;
    /**
     * Applied only to MODBUS points of type NUMERIC; the bit defaults next to it apply only to the
     * MODBUS point types named in setDefaultEntityValues.
     */
    private static final ModbusDataType DEFAULT_MODBUS_DATA_TYPE = ModbusDataType.INTEGER_TYPE;
    private static final int DEFAULT_MODBUS_NUMBER_OF_BITS = 1;
    private static final BacnetObjectType DEFAULT_BACNET_OBJECT_TYPE = BacnetObjectType.ANALOG_INPUT;
    private static final int DEFAULT_BACNET_OBJECT_INSTANCE_NUMBER = 0;
    /**
     * Public, unlike its MAX counterpart, so code outside this class can read it.
     */
    public static final String DEFAULT_NORMAL_RANGE_MIN = "-Infinity";
    private static final String DEFAULT_NORMAL_RANGE_MAX = "Infinity";

    private static final boolean DEFAULT_PROPAGATE_ERRORS = true;

    /**
     * Either of these two address types selects the Modbus address pattern whose first digit may
     * be 0 to 5 instead of 0 to 4.
     */
    private static final String ADDRESS_TYPE_HEX = "HEX";
    private static final String ADDRESS_TYPE_DECIMAL = "DECIMAL";

    /**
     * Opens its own executeAndReturn; callers that already hold an EntityManager use
     * pointExistsInTransaction so the check joins their work.
     */
    boolean pointExists(String pointId) {
        return HibernateTransactionManager.executeAndReturn(em -> pointExistsInTransaction(pointId, em));
    }

    boolean pointExistsInTransaction(String pointId, EntityManager em) {
        return hibernatePointDao.existsById(pointId, em);
    }

    /**
     * Keys are point names matched without regard to case, so a lookup of "kw" finds a point named
     * "kW".
     */
    public CaseInsensitiveMap<String, String> getPointNameToIdMapForCollection(String collectionId) {
        return HibernateTransactionManager.executeAndReturn(em -> hibernatePointDao.getPointNameToIdMapForCollection(collectionId, em));
    }

    /**
     * Checks in order: name uniqueness, which also rejects a blank collectionId, then
     * validateCreateUpdate with no existing entity, so formula references are always checked on
     * create. The new entity is then built and inserted, and the result is sent to Niagara.
     */
    public PointDto createPoint(PointDto pointDto) {

        // Holding the bean's monitor while checking and inserting means a second createPoint on
        // this bean cannot pass the same name check between this call's check and its insert.
        synchronized (this) {
            return HibernateTransactionManager.executeAndReturn(em -> {
                validateUniquePointName(pointDto, null, em);
                validateCreateUpdate(pointDto, null, em);
                // The CollectionEntity built here carries only the id from the DTO;
                // convertToNewEntity throws only if it is null.
                PointEntity pointEntity = convertToNewEntity(pointDto, getTransientEntity(CollectionEntity.class, pointDto.getCollectionId()));
                hibernatePointDao.create(pointEntity, em);

                // preventUnitConversion is true, so the DTO sent to Niagara keeps the stored units
                // and the unformatted live value instead of the display conversion.
                PointDto createdPointDto = convertToDto(pointEntity, false, true);
                niagaraPointDao.createPoint(createdPointDto);
                return createdPointDto;
            });
        }
    }

    public QueryResult<PointDto> getPoints(Query query) {
        return getPoints(query, false);
    }

    /**
     * When no prefilter applies, every point is loaded; the query (or null) is then evaluated by
     * executeQuery over all the converted DTOs.
     */
    public QueryResult<PointDto> getPoints(Query query, boolean getMinimalData) {
        List<PointEntity> pointEntities = HibernateTransactionManager.executeAndReturn(em -> {
            List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
            List<String> collectionIds = query == null ? null : query.getAllowedPrefilterValues("collectionId", String.class);
            List<PointEntity> entityList;
            // Id prefilters win over collectionId prefilters; with both present only the id list
            // is used to load, and the rest of the query is left to executeQuery.
            if (CollectionUtils.isNotEmpty(filterIds)) {
                entityList = hibernatePointDao.findByIdList(filterIds, em);
            } else if (CollectionUtils.isNotEmpty(collectionIds)) {
                entityList = hibernatePointDao.findByCollection(collectionIds, em);
            } else {
                entityList = hibernatePointDao.find(em);
            }

            return entityList;
        });

        // Conversion runs after executeAndReturn has returned, and uses the batch-wide id map so
        // proxy targets inside this result need no extra lookup.
        List<PointDto> dtos = convertToDtoListUsingCachedValues(pointEntities, getMinimalData);
        return executeQuery(query, dtos);
    }

    /**
     * Returns an empty map for a null or empty set; ids with no matching point are simply absent
     * from the map.
     */
    public Map<String, PointDto> getPointsByIDs(Set<String> pointIds) {
        Map<String, PointDto> pointDtoMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(pointIds)) {
            Query query = new Query();
            query.setFilter(new Query.QueryInFilter("id", new ArrayList<>(pointIds)));
            // Full data is requested, so each DTO also carries its owner, alarm, warning and
            // protocol configs.
            QueryResult<PointDto> queryResult = getPoints(query, false);

            if (queryResult != null && CollectionUtils.isNotEmpty(queryResult.getResults())) {
                pointDtoMap = queryResult.getResults().stream()
                        .collect(Collectors.toMap(BaseDto::getId, Function.identity()));
            }
        }

        return pointDtoMap;
    }

    /**
     * Combines the device's own points with the points of its circuits; findByDevice must return a
     * mutable list for addAll to work.
     */
    public QueryResult<PointDto> getPointsByDeviceId(String deviceId, Query query) {
        List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<PointEntity> pointEntities = hibernatePointDao.findByDevice(deviceId, em);
            pointEntities.addAll(hibernatePointDao.findCircuitPointsByDevice(deviceId, em));
            return convertToDtoListUsingCachedValues(pointEntities, false);
        });
        return executeQuery(query, dtos);
    }

    public QueryResult<PointDto> getPointsByTenantId(String tenantId, Query query) {
        List<PointDto> pointDtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<PointEntity> pointEntities = hibernatePointDao.findByTenant(tenantId, em);
            return convertToDtoListUsingCachedValues(pointEntities, false);
        });

        return executeQuery(query, pointDtos);
    }

    /**
     * Keys are the point name, or "circuitName pointName" for circuit points. For example circuit
     * "C1" with point "kW" gives "C1 kW". A later point with the same key replaces the earlier
     * one, and key matching is case-sensitive.
     */
    public Map<String, PointEntity> getDeviceAndCircuitPointEntryNameMap(String deviceId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            Map<String, PointEntity> deviceAndCircuitPointEntryNameMap = new HashMap<>();
            List<PointEntity> pointEntities = hibernatePointDao.findByDevice(deviceId, em);
            pointEntities.addAll(hibernatePointDao.findCircuitPointsByDevice(deviceId, em));
            for (PointEntity pointEntity : pointEntities) {
                String entryName = pointEntity.getName();
                if (pointEntity.getCollection().getCircuit() != null) {
                    entryName = pointEntity.getCollection().getCircuit().getName() + " " + pointEntity.getName();
                }
                deviceAndCircuitPointEntryNameMap.put(entryName, pointEntity);
            }
            return deviceAndCircuitPointEntryNameMap;
        });
    }

    /**
     * Builds the same names as getDeviceAndCircuitPointEntryNameMap but compares them to entryName
     * ignoring case; the first match is returned as a full DTO, and null is returned when nothing
     * matches. entryName must be non-null.
     */
    public PointDto getDeviceEntryPoint(String deviceId, String entryName) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            PointDto pointDto = null;
            List<PointEntity> pointEntities = hibernatePointDao.findByDevice(deviceId, em);
            pointEntities.addAll(hibernatePointDao.findCircuitPointsByDevice(deviceId, em));
            for (PointEntity pointEntity : pointEntities) {
                String nameToMatch = pointEntity.getName();
                if (pointEntity.getCollection().getCircuit() != null) {
                    nameToMatch = pointEntity.getCollection().getCircuit().getName() + " " + pointEntity.getName();
                }

                if (entryName.equalsIgnoreCase(nameToMatch)) {
                    pointDto = convertToDto(pointEntity, false);
                    break;
                }
            }
            return pointDto;
        });
    }

    public QueryResult<PointDto> getPointsByRackId(String rackId, Query query) {
        List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<PointEntity> pointEntities = hibernatePointDao.findByRack(rackId, em);
            return convertToDtoListUsingCachedValues(pointEntities, false);
        });
        return executeQuery(query, dtos);
    }

    public QueryResult<PointDto> getPointsByGroupId(String groupId, Query query) {
        List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<PointEntity> pointEntities = hibernatePointDao.findByGroup(groupId, em);
            return convertToDtoListUsingCachedValues(pointEntities, false);
        });
        return executeQuery(query, dtos);
    }

    /**
     * Returns null when no point has this id.
     */
    public PointDto getPoint(String id, boolean getMinimalData) {
        return HibernateTransactionManager.executeAndReturn(em -> getPointInTransaction(id, getMinimalData, em));
    }

    private PointDto getPointInTransaction(String id, boolean getMinimalData, EntityManager em) {
        PointDto pointDto = null;
        PointEntity pointEntity = hibernatePointDao.findById(id, em);
        if (pointEntity != null) {
            pointDto = convertToDto(pointEntity, getMinimalData);
        }
        return pointDto;
    }

    /**
     * Loads every point; keys are buildPointPath results compared without case, so two paths
     * differing only in case leave the later point's id.
     */
    public CaseInsensitiveMap<String, String> getPointPathToIdMap() {
        CaseInsensitiveMap<String, String> pointPathToIdMap = new CaseInsensitiveMap<>();
        HibernateTransactionManager.execute(em -> {
            List<PointEntity> pointEntities = hibernatePointDao.find(em);
            if (CollectionUtils.isNotEmpty(pointEntities)) {
                pointEntities.forEach(pointEntity -> pointPathToIdMap.put(buildPointPath(pointEntity), pointEntity.getId()));
            }
        });

        return pointPathToIdMap;
    }

    /**
     * Values are minimal DTOs (no owner, alarm or protocol configs) keyed by point path with
     * case-sensitive keys.
     */
    Map<String, PointDto> getPointPathToDtoByCollection(List<String> collectionIds) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            Map<String, PointDto> pointPathToDtoMap = new HashMap<>();

            List<PointEntity> pointEntities = hibernatePointDao.findByCollection(collectionIds, em);
            for (PointEntity entity : pointEntities) {
                pointPathToDtoMap.put(buildPointPath(entity), convertToDto(entity, true));
            }

            return pointPathToDtoMap;
        });
    }

    /**
     * The DTO returned is read again in a second call with full data, so it reflects what was
     * stored rather than the DTO that was sent to Niagara.
     */
    public PointDto updatePoint(PointDto pointDto) {
        PointDto updatedPoint = HibernateTransactionManager.executeAndReturn(em -> updatePointInTransaction(pointDto, em));
        return getPoint(updatedPoint.getId(), false);
    }

    /**
     * Throws GENERAL_RECORD_NOT_FOUND for an unknown id; all validation runs before
     * convertToExistingEntity changes the managed entity.
     */
    public PointDto updatePointInTransaction(PointDto pointDto, EntityManager em) {
        PointEntity pointEntity = hibernatePointDao.findById(pointDto.getId(), em);
        if (pointEntity == null) {
            throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, pointDto.getId());
        }

        validateUniquePointName(pointDto, pointEntity, em);
        validateCreateUpdate(pointDto, pointEntity, em);
        convertToExistingEntity(pointDto, pointEntity);
        pointEntity = hibernatePointDao.updateAndReturn(pointEntity, em);
        PointDto updatedPointDto = convertToDto(pointEntity, false);
        // The entity does not hold the live value and convertToDto reads it from the cache, so a
        // requested live-value write is copied from the incoming DTO to make Niagara receive the
        // new value.
        if (Boolean.TRUE.equals(pointDto.getSetLiveValue())) {
            updatedPointDto.setLiveValue(pointDto.getLiveValue());
            updatedPointDto.setSetLiveValue(true);
        }
        niagaraPointDao.updatePoint(updatedPointDto);

        return updatedPointDto;
    }

    /**
     * Does nothing unless the point is both ESTIMATED and in kilowatt hours.
     */
    public void resetEstimatedValue(PointDto pointDto) {
        if (ValueConfidence.ESTIMATED == pointDto.getConfidence() && SystemUnits.KILOWATT_HOUR == pointDto.getUnits()) {
            niagaraPointDao.resetEstimatedValue(pointDto.getId());
        }
    }

    /**
     * Needs a template DTO and a query with a filter object. numberMatched is the query's total
     * count, and each match is merged with the template and saved through its own updatePoint
     * call. A failure records the point's id and path with the exception message, and the loop
     * moves on.
     */
    public BatchResultDto updatePoints(Query query, PointDto pointDto) {
        BatchResultDto result = new BatchResultDto();

        if (pointDto == null) {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        QueryResult<PointDto> queryResult = getPoints(query);
        result.setNumberMatched(queryResult.getTotalCount());
        // The same template DTO is applied to every matched point; only the target DTO is
        // modified.
        queryResult.getResults().forEach(pointDtoToUpdate -> {
            try {
                applyTemplateChanges(pointDtoToUpdate, pointDto);
                updatePoint(pointDtoToUpdate);
                result.increaseNumberProcessed();
                auditLogger.specialCustomAuditLog("updatePoints", "The point with name %s was updated",
                        Map.of("name", pointDtoToUpdate.getName()), AuditLoggerAspect.ApiCallStatus.SUCCESS);
            } catch (Exception e) {
                result.addErrorMessage(String.valueOf(pointDtoToUpdate.getId()), pointDtoToUpdate.getPointPath(),
                        e.getMessage());
                auditLogger.specialCustomAuditLog("updatePoints", "The update of point with name %s failed",
                        Map.of("name", pointDtoToUpdate.getName()), AuditLoggerAspect.ApiCallStatus.FAIL);
            }

        });

        return result;
    }

    /**
     * Circuit points and derived read-only points that have a formula are refused with
     * POINT_INVALID_DELETE. After the row is deleted, device metadata tied to the point id is
     * updated and the id is removed from views.
     */
    public void deletePoint(String pointId) {
        HibernateTransactionManager.execute(em -> {
            PointEntity pointEntity = hibernatePointDao.findById(pointId, em);
            if (pointEntity != null) {
                if (pointEntity.getCollection().getCircuit() != null || (pointEntity.getValueSource() == PointValueSource.DERIVED
                        && Boolean.FALSE.equals(pointEntity.getWritable()) && !isNullOrBlank(pointEntity.getDerivedFormula()))) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_DELETE);
                }
                hibernatePointDao.delete(pointId, em);
                deviceService.setMetadataByPointId(pointId, em);
                hibernateViewComponentDao.deleteIfExistInViews(pointId, em);
            }
            // Runs even when no entity was found, so Niagara is asked to delete the id regardless.
            niagaraPointDao.deletePoint(pointId);
        });
    }

    /**
     * Same batch pattern as updatePoints, but failures are keyed by id with the point name instead
     * of the path.
     */
    public BatchResultDto deletePoints(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();

        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        QueryResult<PointDto> queryResult = getPoints(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (PointDto pointDto : queryResult.getResults()) {
            try {
                deletePoint(pointDto.getId());
                batchResultDto.increaseNumberProcessed();
                auditLogger.specialCustomAuditLog("deletePoints", "The point with name %s was deleted",
                        Map.of("name", pointDto.getName()), AuditLoggerAspect.ApiCallStatus.SUCCESS);
            } catch (Exception e) {
                batchResultDto.addErrorMessage(String.valueOf(pointDto.getId()), pointDto.getName(),
                        e.getMessage());
                auditLogger.specialCustomAuditLog("deletePoints", "The deletion of point with name %s failed",
                        Map.of("name", pointDto.getName()), AuditLoggerAspect.ApiCallStatus.FAIL);
            }
        }

        return batchResultDto;
    }

    /**
     * Returns an empty list for non-ENUM points or blank enum values; otherwise the values in the
     * order of the parsed map.
     */
    public List<String> getPointEnumValues(PointDto pointDto) {
        List<String> enumValues = new ArrayList<>();
        if (PointType.ENUM == pointDto.getType() && !isNullOrBlank(pointDto.getEnumValues())) {
            // Only include enum values, exclude enum keys
            enumValues.addAll(EnumValuesUtils.getEnumValuesMap(pointDto.getEnumValues()).values());
        }

        return enumValues;
    }

    /**
     * Returns null for non-BOOLEAN points. The live value goes through Boolean.parseBoolean, so
     * null or anything other than "true" (any case) is false, and only the first alarm value is
     * compared. Example: live "true", alarm values ["true"], alarm enabled gives ALERT; with the
     * alarm not enabled it gives ON. Live "false" against the same values gives NORMAL or OFF.
     */
    public PointStatusBooleanState getStatusBooleanState(PointDto pointDto) {
        PointStatusBooleanState state = null;
        if (PointType.BOOLEAN == pointDto.getType()) {
            boolean liveValue = Boolean.parseBoolean(pointDto.getLiveValue());
            PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
            if (alarmConfig != null) {
                Boolean enabled = alarmConfig.getEnabled();
                List<String> alarmValues = alarmConfig.getAlarmValues();
                if (alarmValues != null && !alarmValues.isEmpty()) {
                    boolean alarmValue = Boolean.parseBoolean(alarmValues.get(0));

                    if (liveValue == alarmValue) {
                        state = Boolean.TRUE.equals(enabled) ? PointStatusBooleanState.ALERT : PointStatusBooleanState.ON;
                    } else {
                        state = Boolean.TRUE.equals(enabled) ? PointStatusBooleanState.NORMAL : PointStatusBooleanState.OFF;
                    }
                }
                else {
                    // Without alarm values, and likewise without an alarm config below, the state
                    // follows the live value alone.
                    state = liveValue ? PointStatusBooleanState.ON : PointStatusBooleanState.OFF;
                }
            }
            else {
                state = liveValue ? PointStatusBooleanState.ON : PointStatusBooleanState.OFF;
            }
        }

        return state;
    }

    /**
     * Null entries from the DAO are skipped, and ids that match nothing are absent from the map.
     */
    Map<String, PointEntity> getPointEntityIdMapInTransaction(List<String> pointIds, EntityManager em) {
        Map<String, PointEntity> pointEntityIdMap = new HashMap<>();
        List<PointEntity> pointEntities = hibernatePointDao.findByIdList(pointIds, em);
        if (CollectionUtils.isNotEmpty(pointEntities)) {
            pointEntities.forEach(pointEntity -> {
                if (pointEntity != null) {
                    pointEntityIdMap.put(pointEntity.getId(), pointEntity);
                }
            });
        }

        return pointEntityIdMap;
    }

    /**
     * validatePoint runs first and throws POINT_MISSING_VALUE_SOURCE when the proxy config or its
     * source is missing, so proxyConfig below is non-null.
     */
    void validateCreateUpdate(PointDto pointDto, PointEntity pointEntity, EntityManager em) {
        validatePoint(pointDto);

        PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
        // An SNMP or MODBUS point that asks for a live-value write has that value checked against
        // its type and writable flag. The formula-reference check is skipped for those points.
        if ((PointValueSource.SNMP == proxyConfig.getValueSource()
                || PointValueSource.MODBUS == proxyConfig.getValueSource())
                && Boolean.TRUE.equals(pointDto.getSetLiveValue())) {

            // validate liveValue if points are SNMP or MODBUS
            validateWritableValue(pointDto, pointDto.getLiveValue());
        }
        else {
            // References are looked up again only on create, when the stored formula is null, or
            // when the formula changed; an update that keeps the same formula skips these lookups.
            if (pointEntity == null || pointEntity.getDerivedFormula() == null
                    || !pointEntity.getDerivedFormula().equals(proxyConfig.getDerivedFormula())) {
                validatePointFormulaReferences(pointDto, proxyConfig.getValueSource(), em);
            }
        }

        // An unknown or missing alarm class is replaced by the default class on the incoming DTO
        // with a warning instead of an error. This keeps alarmConfig.getAlarmClass() non-null for
        // convertToExistingEntity.
        if (pointDto.getAlarmConfig() != null) {
            PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();

            AlarmClassDto alarmClass = alarmConfig.getAlarmClass();
            if (alarmClass == null || !alarmClassService.alarmClassExists(alarmClass.getId(), em)) {
                // Set the point's alarm class using the default alarm class
                EvoLogger.warning("Incorrect or missing alarm class in template, setting alarm config for point "
                        + pointDto.getName() + " to default alarm class");
                alarmConfig.setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
            }
        }

        if (pointDto.getWarningConfig() != null) {
            PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();

            AlarmClassDto warningClass = warningConfig.getAlarmClass();
            if (warningClass == null || !alarmClassService.alarmClassExists(warningClass.getId(), em)) {
                // Set the point's warning class using the default alarm class
                EvoLogger.warning("Incorrect or missing alarm class in template, setting warning config for point "
                        + pointDto.getName() + " to default alarm class");
                warningConfig.setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
            }
        }
    }

    // This method will automatically turn on alarms/warnings if they are configured
    public void forceEnableAlarms(PointDto pointDto) {
        // NUMERIC_BITS counts as numeric here as well as NUMERIC; a warning is logged only when
        // AlarmConfig.forceEnableAlarms returns true.
        boolean isNumeric = PointType.NUMERIC.equals(pointDto.getType()) || PointType.NUMERIC_BITS.equals(pointDto.getType());
        if (pointDto.getAlarmConfig() != null) {
            PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
            if (alarmConfig.forceEnableAlarms(isNumeric)) {
                EvoLogger.warning("Enabling ALARM config for point " + pointDto.getName());
            }
        }
        if (pointDto.getWarningConfig() != null) {
            PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
            if (warningConfig.forceEnableAlarms(isNumeric)) {
                EvoLogger.warning("Enabling WARNING alarm config for point " + pointDto.getName());
            }
        }
    }


    /**
     * Checks run in a fixed order and the first failure throws. A name containing /, \, { or } is
     * rejected, so "Room/Temp" fails. A precision needs a NUMERIC or NUMERIC_BITS type and must be
     * 0 or more, and enum values need the ENUM type and must parse.
     */
    public void validatePoint(PointDto pointDto) {

        if (pointDto.getName() != null && pointDto.getName().matches(".*[/\\\\}{].*")) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_NAME);
        }
        if (pointDto.getType() == null) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_TYPE);
        }
        if (pointDto.getPrecision() != null) {
            if (PointType.NUMERIC != pointDto.getType()
                    && PointType.NUMERIC_BITS != pointDto.getType()) {
                throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_PRECISION);
            }
            if (pointDto.getPrecision() < 0) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_PRECISION, pointDto.getPrecision());
            }
        }
        if (pointDto.getEnumValues() != null) {
            if (PointType.ENUM != pointDto.getType()) {
                throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_ENUMERATED_RANGE);
            }
            validateEnumValues(pointDto.getEnumValues());
        }

        PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
        PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
        PointDto.HistoryConfig historyConfig = pointDto.getHistoryConfig();
        PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
        SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
        ModbusPointConfigDto modbusConfig = pointDto.getModbusConfig();
        BacnetPointConfigDto bacnetConfig = pointDto.getBacnetConfig();

        String alarmLowLimitValue = null;
        String alarmHighLimitValue = null;
        String warningLowLimitValue = null;
        String warningHighLimitValue = null;
        String historyChangeToleranceValue = null;
        // A limit is collected only when its enable flag is TRUE; a NUMERIC point must then supply
        // it, while for other types a null limit stays null and the later checks skip it.
        if (alarmConfig != null) {
            if (Boolean.TRUE.equals(alarmConfig.getLowLimitEnabled())) {
                alarmLowLimitValue = alarmConfig.getLowLimit();
                if (pointDto.getType() == PointType.NUMERIC) {
                    if (alarmLowLimitValue == null) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_LOW);
                    }
                }
            }
            if (Boolean.TRUE.equals(alarmConfig.getHighLimitEnabled())) {
                alarmHighLimitValue = alarmConfig.getHighLimit();
                if (pointDto.getType() == PointType.NUMERIC) {
                    if (alarmHighLimitValue == null) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_HIGH);
                    }
                }
            }
        }
        if (warningConfig != null) {
            if (Boolean.TRUE.equals(warningConfig.getLowLimitEnabled())) {
                warningLowLimitValue = warningConfig.getLowLimit();
                if (pointDto.getType() == PointType.NUMERIC) {
                        if (warningLowLimitValue == null) {
                            throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_LOW);
                        }
                }
            }
            if (Boolean.TRUE.equals(warningConfig.getHighLimitEnabled())) {
                warningHighLimitValue = warningConfig.getHighLimit();
                if (pointDto.getType() == PointType.NUMERIC) {
                    if (warningHighLimitValue == null) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_HIGH);
                    }
                }
            }
        }
        // The change tolerance is checked only when history is enabled.
        if (historyConfig != null && Boolean.TRUE.equals(historyConfig.getEnabled())) {
            historyChangeToleranceValue = historyConfig.getChangeTolerance();
        }
        // getDoubleValue gives null for unparseable text, which the checks below turn into errors.
        Double warningLowLimit = getDoubleValue(warningLowLimitValue);
        Double warningHighLimit = getDoubleValue(warningHighLimitValue);
        Double alarmLowLimit = getDoubleValue(alarmLowLimitValue);
        Double alarmHighLimit = getDoubleValue(alarmHighLimitValue);
        Double historyChangeTolerance = getDoubleValue(historyChangeToleranceValue);

        // Validate limit values and return an exception if there is an invalid limit found
        if (warningLowLimitValue != null && (warningLowLimit == null || warningLowLimitValue.equalsIgnoreCase("Infinity"))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_LOW);
        }
        if (warningHighLimitValue != null && (warningHighLimit == null || warningHighLimitValue.equalsIgnoreCase("-Infinity"))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_HIGH);
        }
        if (alarmLowLimitValue != null && (alarmLowLimit == null || alarmLowLimitValue.equalsIgnoreCase("Infinity"))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_LOW);
        }
        if (alarmHighLimitValue != null && (alarmHighLimit == null || alarmHighLimitValue.equalsIgnoreCase("-Infinity"))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_HIGH);
        }
        // The tolerance must parse, must not be 0 and must not be "-Infinity"; "0" is rejected
        // while the default "Infinity" passes.
        if (historyChangeToleranceValue != null && (historyChangeTolerance == null || historyChangeTolerance == 0d
                || historyChangeToleranceValue.equalsIgnoreCase("-Infinity"))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_HISTORY_CHANGE);
        }

        // When both limits are enabled and parsed, low must be strictly below high, so low 10 with
        // high 10 fails; alarm limits are not compared with warning limits here.
        if (warningConfig != null && Boolean.TRUE.equals(warningConfig.getHighLimitEnabled()) && Boolean.TRUE.equals(warningConfig.getLowLimitEnabled())
                && warningLowLimit != null && warningHighLimit != null && warningLowLimit >= warningHighLimit) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_LIMITS);
        }
        if (alarmConfig != null && Boolean.TRUE.equals(alarmConfig.getHighLimitEnabled()) && Boolean.TRUE.equals(alarmConfig.getLowLimitEnabled())
                && alarmLowLimit != null && alarmHighLimit != null && alarmLowLimit >= alarmHighLimit) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_LIMITS);
        }
        if (proxyConfig != null && proxyConfig.getValueSource() != null) {
            ValueConversion valueConversion = proxyConfig.getValueConversion();
            Double valueOffset = proxyConfig.getValueOffset();
            Double valueScale = proxyConfig.getValueScale();
            // Offset and scale are allowed only when the conversion is null or LINEAR; a zero
            // value counts as unset. Example: a non-linear conversion with offset 0.0 and scale
            // null passes, while scale 2.0 fails.
            if (valueConversion != null && valueConversion != ValueConversion.LINEAR
                    && ((valueOffset != null && valueOffset != 0d) || (valueScale != null && valueScale != 0d))) {
                throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_SCALE_OR_OFFSET);
            }
            // The bit-oriented point types are accepted only for MODBUS sources.
            if (PointValueSource.MODBUS != proxyConfig.getValueSource() &&
                    (PointType.NUMERIC_BITS == pointDto.getType()
                            || PointType.REGISTER_BIT == pointDto.getType())) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POINT_TYPE);
            }

            // For CONSTANT sources this call also sets the DTO's writable flag to true before
            // checking the constant value.
            validatePointFormula(pointDto, proxyConfig.getValueSource());

            //Check if we have multiple configuration types for protocols
            if (snmpConfig != null ? modbusConfig != null || bacnetConfig != null :
                    modbusConfig != null && bacnetConfig != null) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_SNMP_MODBUS_BACNET);
            }

            //validate SNMP configuration
            if (snmpConfig != null) {
                // An SNMP config is accepted for both SNMP and SNMP_GET_TABLE sources.
                if (PointValueSource.SNMP != proxyConfig.getValueSource() && PointValueSource.SNMP_GET_TABLE != proxyConfig.getValueSource()) {
                    throw new InvalidParameterException(MessageKeys.SNMP_INVALID_CONFIGURATION);
                }
                String normalRangeMinValue = snmpConfig.getNormalRangeMin();
                String normalRangeMaxValue = snmpConfig.getNormalRangeMax();
                Double normalRangeMin = getDoubleValue(normalRangeMinValue);
                Double normalRangeMax = getDoubleValue(normalRangeMaxValue);

                // The range order is checked before the parse errors. Min "5" with max "5" gives
                // POINT_INVALID_NORMAL_RANGE, and min "x" gives POINT_INVALID_NORMAL_MIN. Blank
                // values parse to null but pass because of the isNullOrBlank tests.
                if ((normalRangeMin != null) && (normalRangeMax != null) && (normalRangeMin >= normalRangeMax)) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_NORMAL_RANGE);

                } else if (!isNullOrBlank(normalRangeMinValue) && normalRangeMin == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_NORMAL_MIN);
                } else if (!isNullOrBlank(normalRangeMaxValue) && normalRangeMax == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_NORMAL_MAX);
                }
            }
            //validate MODBUS configuration
            if (modbusConfig != null) {
                if (PointValueSource.MODBUS != proxyConfig.getValueSource()) {
                    throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_CONFIGURATION);
                }
                PointType pointType = pointDto.getType();

                if (modbusConfig.getDataAddressValue() != null) {
                    // Both patterns take 5 or 6 decimal digits; only the first digit's range
                    // depends on the address type. Example: "400001" passes either pattern, while
                    // "50001" passes only when the type is HEX or DECIMAL.
                    String address = modbusConfig.getDataAddressValue();

                    // Determine which regex to use based on address type
                    String regex = (ADDRESS_TYPE_HEX.equals(modbusConfig.getDataAddressType()) ||
                            ADDRESS_TYPE_DECIMAL.equals(modbusConfig.getDataAddressType()))
                            ? "^[0-5][0-9]{4,5}$"
                            : "^[0-4][0-9]{4,5}$";

                    if (!address.matches(regex)) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_DATA_ADDRESS, address);
                    }

                    // A null writable flag counts as read-only. Read-only points of types other
                    // than BOOLEAN accept any first digit the pattern allowed.
                    boolean isWritable = pointDto.getWritable() != null && pointDto.getWritable();
                    if (isWritable) {
                        if (PointType.BOOLEAN.equals(pointType) && !address.startsWith("0")) {
                            // Writable BOOLEAN addresses must start with 0
                            throw new InvalidParameterException(
                                    MessageKeys.MODBUS_INVALID_BOOLEAN_WRITABLE_ADDRESS, address);
                        } else if (PointType.BOOLEAN != pointType && !address.startsWith("4")) {
                            // Writable non-BOOLEAN addresses must start with 4
                            throw new InvalidParameterException(
                                    MessageKeys.MODBUS_INVALID_WRITABLE_ADDRESS, address);
                        }
                    } else {
                        if (PointType.BOOLEAN == pointType && !address.startsWith("0")
                                && !address.startsWith("1") && !address.startsWith("2")) {
                            // Readable BOOLEAN addresses must start with 0, 1 or 2
                            throw new InvalidParameterException(
                                    MessageKeys.MODBUS_INVALID_BOOLEAN_ADDRESS, address);
                        }
                    }
                }
                // A Modbus data type may be set only on NUMERIC points.
                if (modbusConfig.getDataType() != null && PointType.NUMERIC != pointType) {
                    throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_DATA_TYPE);
                }
                // Beginning bit 0 to 15 and number of bits 1 to 16 apply only to ENUM and
                // NUMERIC_BITS points; the two are not checked against each other.
                if (modbusConfig.getBeginningBit() != null) {
                    if (PointType.ENUM != pointType && PointType.NUMERIC_BITS != pointType) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BEGINNING_BIT_TYPE);
                    }
                    if (modbusConfig.getBeginningBit() < 0 || modbusConfig.getBeginningBit() > 15) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BEGINNING_BIT);
                    }
                }
                if (modbusConfig.getNumberOfBits() != null) {
                    if (PointType.ENUM != pointType && PointType.NUMERIC_BITS != pointType) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_NUMBER_OF_BITS_TYPE);
                    }
                    if (modbusConfig.getNumberOfBits() < 1 || modbusConfig.getNumberOfBits() > 16) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_NUMBER_OF_BITS);
                    }
                }
                // A bit number, 0 to 15, applies only to REGISTER_BIT points.
                if (modbusConfig.getBitNumber() != null) {
                    if (PointType.REGISTER_BIT != pointType) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BIT_NUMBER_TYPE);
                    }
                    if (modbusConfig.getBitNumber() < 0 || modbusConfig.getBitNumber() > 15) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BIT_NUMBER);
                    }
                }
            }
            //validate BACnet configuration
            if (bacnetConfig != null) {
                if (PointValueSource.BACNET != proxyConfig.getValueSource()) {
                    throw new InvalidParameterException(MessageKeys.BACNET_INVALID_CONFIGURATION);
                }
                // The instance number, when given, must lie in 0 to 0x3FFFFE inclusive, that is 0
                // to 4194302.
                if (bacnetConfig.getObjectInstanceNumber() != null) {
                    if (bacnetConfig.getObjectInstanceNumber() < 0
                            || bacnetConfig.getObjectInstanceNumber() > 0x3FFFFE) {
                        throw new InvalidParameterException(MessageKeys.BACNET_INVALID_INSTANCE_NUMBER);
                    }
                }
            }
        } else {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_VALUE_SOURCE);
        }
    }

    /**
     * Parses the string only for the exception the parser throws on bad input; the parsed map is
     * discarded.
     */
    private void validateEnumValues(String enumValues) {
        if (isNullOrBlank(enumValues)) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_ENUMERATED_RANGE);
        }

        // will throw exception if invalid
        EnumValuesUtils.getEnumValuesMap(enumValues);
    }

    /**
     * On update the match on the point's own id is ignored, so keeping a name passes. Renaming
     * point A to the name of point B in the same collection throws POINT_COLLECTION_NAME_EXISTS.
     * Whether names match regardless of case is up to findByNameAndCollection.
     */
    private void validateUniquePointName(PointDto pointDto, PointEntity pointEntity, EntityManager em) {
        if (isNullOrBlank(pointDto.getCollectionId())) {
            throw new InvalidParameterException(MessageKeys.POINT_COLLECTION_MISSING_ID);
        }
        PointEntity existingPoint = hibernatePointDao.findByNameAndCollection(pointDto.getName(), pointDto.getCollectionId(), em);
        if (existingPoint != null && (pointEntity == null || !existingPoint.getId().equals(pointEntity.getId()))) {
            throw new InvalidParameterException(MessageKeys.POINT_COLLECTION_NAME_EXISTS, pointDto.getName());
        }
    }

    /**
     * validatePoint calls this only after checking that the source is non-null; sources other than
     * CONSTANT, PROXY and DERIVED are not checked.
     */
    private void validatePointFormula(PointDto pointDto, PointValueSource pointValueSource) {
        switch (pointValueSource) {
            case CONSTANT:
                if (isNullOrBlank(pointDto.getProxyConfig().getDerivedFormula())) {
                    throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_NOT_SET, pointDto.getName());
                }
                // A constant must be a plain literal; if the parser reports any token of the
                // listed types, the formula is rejected.
                Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(pointDto.getProxyConfig().getDerivedFormula(),
                        new Integer[]{0, 37, 4, 9});
                if (!formulaTokens.isEmpty()) {
                    throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                }

                String formula = pointDto.getProxyConfig().getDerivedFormula();
                // A STRING constant must be at least 2 characters long and start and end with the
                // same quote character.
                if (PointType.STRING == pointDto.getType()) {
                    if (formula.length() < 2) {
                        throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                    }
                    if ((!formula.startsWith("\"") && !formula.startsWith("'")) || (!formula.endsWith("\"") && !formula.endsWith("'"))) {
                        throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                    }
                    if ((formula.startsWith("\"") && !formula.endsWith("\"")) || (formula.startsWith("'") && !formula.endsWith("'"))) {
                        throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                    }
                    // After the outer quotes are removed, inner text that is itself one whole
                    // quoted string is rejected. Example: "'x'" wrapped in double quotes leaves
                    // 'x', which matches the single-quote pattern and fails; 'abc' leaves abc and
                    // passes.
                    formula = formula.substring(1, formula.length() - 1);
                    if (formula.matches("\"(?:\\\\\"|[^\"])*\"")) {
                        throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                    }
                    if (formula.matches("'(?:\\\\'|[^'])*'")) {
                        throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                    }
                }

                // Constants are forced writable so that validateWritableValue checks the literal
                // (unquoted for STRING) against the point type. NUMERIC "12.5" passes, while "abc"
                // fails with POINT_INVALID_NUMERIC_VALUE.
                pointDto.setWritable(true);
                validateWritableValue(pointDto, formula);
                break;
            case PROXY:
                if (isNullOrBlank(pointDto.getProxyConfig().getDerivedFormula())) {
                    throw new InvalidParameterException(MessageKeys.POINT_PROXY_NOT_SET, pointDto.getName());
                }

                // A proxy formula must hold exactly one reference, either one uuid token or one
                // name token but not both.
                formulaTokens = CollectionFormulaParser.getTokenValuesByType(pointDto.getProxyConfig().getDerivedFormula(),
                        new Integer[]{9, 4});
                List<CollectionToken> uuidTokens = formulaTokens.get(9);
                List<CollectionToken> nameTokens = formulaTokens.get(4);
                if (isEmpty(uuidTokens) && isEmpty(nameTokens)) {
                    throw new InvalidParameterException(MessageKeys.POINT_PROXY_NOT_SET, pointDto.getName());
                }
                if (isNotEmpty(uuidTokens) && isNotEmpty(nameTokens)) {
                    throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
                }
                if (isNotEmpty(uuidTokens) && uuidTokens.size() != 1) {
                    throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
                }
                if (isNotEmpty(nameTokens) && nameTokens.size() != 1) {
                    throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
                }

                // The braces are put back around the token name and removed from the formula.
                // Anything left besides whitespace fails, so "{abc}" passes and "{abc} + 1" does
                // not.
                String searchFor;
                if (isNotEmpty(uuidTokens)) {
                    searchFor = "{" + uuidTokens.get(0).getName() + "}";
                } else {
                    searchFor = "{" + nameTokens.get(0).getName() + "}";
                }
                if (!pointDto.getProxyConfig().getDerivedFormula().replace(searchFor, "").trim().isEmpty()) {
                    throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
                }

                // A proxy may not point to its own id; on create the DTO id is null here.
                if (isNotEmpty(uuidTokens) && (uuidTokens.get(0).getName().equals(pointDto.getId()))) {
                    throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_SELF_REFERENCE, pointDto.getName());
                }
                break;
            case DERIVED:
                // A blank derived formula is allowed; a non-blank one fails if the parser reports
                // tokens under key 0.
                String derivedFormula = pointDto.getProxyConfig().getDerivedFormula();
                if (!isNullOrBlank(derivedFormula)) {
                    formulaTokens = CollectionFormulaParser.getTokenValuesByType(derivedFormula, new Integer[]{0});
                    if (formulaTokens.containsKey(0)) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_FORMULA, pointDto.getName());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only PROXY points, and DERIVED points with a non-blank formula, have their references looked
     * up; other sources pass without database reads.
     */
    private void validatePointFormulaReferences(PointDto pointDto, PointValueSource pointValueSource, EntityManager em) {
        if (PointValueSource.PROXY.equals(pointValueSource)) {
            validatePointsReferencedInFormula(pointDto, em);
        } else if (PointValueSource.DERIVED.equals(pointValueSource)) {
            String derivedFormula = pointDto.getProxyConfig().getDerivedFormula();
            if (!isNullOrBlank(derivedFormula)) {
                validatePointsReferencedInFormula(pointDto, em);
            }
        }
    }

    /**
     * A null value is skipped, and writable FALSE rejects any value. A null writable flag skips
     * the type checks. NUMERIC values must parse as doubles, ENUM values must equal a value (not a
     * key) of the enum map ignoring case, and BOOLEAN values must be "true" or "false" in any
     * case. Other types are not checked.
     */
    private void validateWritableValue(PointDto pointDto, String writableValue) {
        if (writableValue != null) {
            if (Boolean.FALSE.equals(pointDto.getWritable())) {
                throw new InvalidParameterException(MessageKeys.POINT_NOT_WRITABLE);
            }
            if (Boolean.TRUE.equals(pointDto.getWritable())) {
                if (PointType.NUMERIC == pointDto.getType()) {
                    try {
                        Double.parseDouble(writableValue);
                    } catch (NumberFormatException e) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_NUMERIC_VALUE, e);
                    }
                } else if (PointType.ENUM == pointDto.getType() && !isNullOrBlank(pointDto.getEnumValues())) {
                    // this will throw exception if invalid
                    Map<Integer, String> enumValuesMap = EnumValuesUtils.getEnumValuesMap(pointDto.getEnumValues());
                    boolean matched = false;
                    for (String part : enumValuesMap.values()) {
                        if (part.equalsIgnoreCase(writableValue)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_VALUE, writableValue);
                    }
                } else if (PointType.BOOLEAN == pointDto.getType()
                        && !"true".equalsIgnoreCase(writableValue) && !"false".equalsIgnoreCase(writableValue)) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_BOOLEAN_VALUE);
                }
            }
        }
    }

    /**
     * "Infinity" and "-Infinity" are matched ignoring case; other text goes to Double.parseDouble,
     * and failure returns null. Example: "abc" gives null and "1e3" gives 1000.0.
     */
    private Double getDoubleValue(String alarmLimit) {
        Double value = null;

        if (alarmLimit != null) {
            if (alarmLimit.equalsIgnoreCase("Infinity")) {
                value = Double.POSITIVE_INFINITY;
            } else if (alarmLimit.equalsIgnoreCase("-Infinity")) {
                value = Double.NEGATIVE_INFINITY;
            } else {
                try {
                    value = Double.parseDouble(alarmLimit);
                } catch (NumberFormatException e) {
                    //pass null value back
                }
            }
        }
        return value;
    }

    /**
     * Each uuid token other than the point's own id must name an existing point of the same type.
     * The type error reports the referencing point's own type. Targets that are not SNMP or
     * SNMP_GET_TABLE are then walked for cycles back to this point.
     */
    private void validatePointsReferencedInFormula(PointDto pointDto, EntityManager em) {
        Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(pointDto.getProxyConfig().getDerivedFormula(),
                new Integer[]{9});
        List<CollectionToken> uuidTokens = formulaTokens.get(9);
        if (CollectionUtils.isNotEmpty(uuidTokens)) {
            for (CollectionToken uuidToken : uuidTokens) {
                if (!uuidToken.getName().equals(pointDto.getId())) {
                    PointDto referencedPoint = getPointInTransaction(uuidToken.getName(), true, em);
                    if (referencedPoint == null) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_ID_NOT_FOUND, uuidToken.getName());
                    }

                    if (pointDto.getType() != referencedPoint.getType()) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_TYPE, pointDto.getType());
                    }

                    if (PointValueSource.SNMP != referencedPoint.getProxyConfig().getValueSource() && PointValueSource.SNMP_GET_TABLE != referencedPoint.getProxyConfig().getValueSource()) {
                        validateCircularFormulaReferences(pointDto.getId(), referencedPoint, em);
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk through the formulas of the referenced points, throwing when any of them
     * names basePointId. Example: A's formula names B and B's names A, so checking A finds A among
     * B's tokens and throws. Missing points and SNMP points end that branch, and a point naming
     * itself is skipped.
     */
    private void validateCircularFormulaReferences(String basePointId, PointDto pointDto, EntityManager em) {
        Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(pointDto.getProxyConfig().getDerivedFormula(),
                new Integer[]{9});
        List<CollectionToken> uuidTokens = formulaTokens.get(9);
        if (CollectionUtils.isNotEmpty(uuidTokens)) {
            for (CollectionToken uuidToken : uuidTokens) {
                if (!uuidToken.getName().equals(pointDto.getId())) {
                    if (uuidToken.getName().equals(basePointId)) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_CIRCULAR_REFERENCE, basePointId, pointDto.getPointPath());
                    }
                    PointDto referencedPoint = getPointInTransaction(uuidToken.getName(), true, em);
                    if (referencedPoint != null && PointValueSource.SNMP != referencedPoint.getProxyConfig().getValueSource() && PointValueSource.SNMP_GET_TABLE != referencedPoint.getProxyConfig().getValueSource()) {
                        validateCircularFormulaReferences(basePointId, referencedPoint, em);
                    }
                }
            }
        }
    }

    /**
     * Scalar fields go through setValue, while the live value and its write flag are copied
     * directly even when the template's values are null. Each nested config is merged only when
     * the template has one. A null target or template leaves everything unchanged.
     */
    void applyTemplateChanges(PointDto dtoToUpdate, PointDto dtoTemplate) {
        if (dtoToUpdate != null && dtoTemplate != null) {
            templateChangesSvc.setValue(dtoTemplate.getName(), dtoToUpdate::setName);
            templateChangesSvc.setValue(dtoTemplate.getUnits(), dtoToUpdate::setUnits);
            templateChangesSvc.setValue(dtoTemplate.getPrecision(), dtoToUpdate::setPrecision);
            templateChangesSvc.setValue(dtoTemplate.getEnumValues(), dtoToUpdate::setEnumValues);
            templateChangesSvc.setValue(dtoTemplate.getEnabled(), dtoToUpdate::setEnabled);
            templateChangesSvc.setValue(dtoTemplate.getPropagateErrors(), dtoToUpdate::setPropagateErrors);
            templateChangesSvc.setValue(dtoTemplate.getConfidence(), dtoToUpdate::setConfidence);
            dtoToUpdate.setLiveValue(dtoTemplate.getLiveValue());
            dtoToUpdate.setSetLiveValue(dtoTemplate.getSetLiveValue());

            if (dtoTemplate.getAlarmConfig() != null) {
                dtoToUpdate.setAlarmConfig(applyTemplateChangesToAlarmConfig(dtoToUpdate.getAlarmConfig(), dtoTemplate.getAlarmConfig()));
            }
            if (dtoTemplate.getWarningConfig() != null) {
                dtoToUpdate.setWarningConfig(applyTemplateChangesToAlarmConfig(dtoToUpdate.getWarningConfig(), dtoTemplate.getWarningConfig()));
            }
            if (dtoTemplate.getHistoryConfig() != null) {
                dtoToUpdate.setHistoryConfig(applyTemplateChangesToHistoryConfig(dtoToUpdate.getHistoryConfig(), dtoTemplate.getHistoryConfig()));
            }
            if (dtoTemplate.getProxyConfig() != null) {
                dtoToUpdate.setProxyConfig(applyTemplateChangesToProxyConfig(dtoToUpdate.getProxyConfig(), dtoTemplate.getProxyConfig()));
            }
            if (dtoTemplate.getSnmpConfig() != null) {
                dtoToUpdate.setSnmpConfig(applyTemplateChangesToSnmpConfig(dtoToUpdate.getSnmpConfig(), dtoTemplate.getSnmpConfig()));
            }
            if (dtoTemplate.getModbusConfig() != null) {
                dtoToUpdate.setModbusConfig(applyTemplateChangesToModbusConfig(dtoToUpdate.getModbusConfig(), dtoTemplate.getModbusConfig()));
            }
            if (dtoTemplate.getBacnetConfig() != null) {
                dtoToUpdate.setBacnetConfig(applyTemplateChangesToBacnetConfig(dtoToUpdate.getBacnetConfig(), dtoTemplate.getBacnetConfig()));
            }
        }
    }

    /**
     * Each nested-config helper passes setupDto the template, the current config, a fresh empty
     * config and a lambda that copies every template field through setValue onto the config
     * setupDto hands it.
     */
    private PointDto.AlarmConfig applyTemplateChangesToAlarmConfig(PointDto.AlarmConfig toUpdate, PointDto.AlarmConfig template) {
        return templateChangesSvc.setupDto(template, toUpdate, new PointDto.AlarmConfig(), alarmConfig -> {
            templateChangesSvc.setValue(template.getEnabled(), alarmConfig::setEnabled);
            templateChangesSvc.setValue(template.getAlarmValues(), alarmConfig::setAlarmValues);
            templateChangesSvc.setValue(template.getLowLimitEnabled(), alarmConfig::setLowLimitEnabled);
            templateChangesSvc.setValue(template.getHighLimitEnabled(), alarmConfig::setHighLimitEnabled);
            templateChangesSvc.setValue(template.getLowLimit(), alarmConfig::setLowLimit);
            templateChangesSvc.setValue(template.getHighLimit(), alarmConfig::setHighLimit);
            templateChangesSvc.setValue(template.getAlarmClass(), alarmConfig::setAlarmClass);
            templateChangesSvc.setValue(template.getTimeDelay(), alarmConfig::setTimeDelay);
            templateChangesSvc.setValue(template.getDeadband(), alarmConfig::setDeadband);
            templateChangesSvc.setValue(template.getAlarmMessage(), alarmConfig::setAlarmMessage);
            templateChangesSvc.setValue(template.getNormalMessage(), alarmConfig::setNormalMessage);
            templateChangesSvc.setValue(template.getInstructions(), alarmConfig::setInstructions);
        });
    }

    /**
     * History merge covers the enabled flag, force interval, change tolerance and both capacity
     * settings.
     */
    private PointDto.HistoryConfig applyTemplateChangesToHistoryConfig(PointDto.HistoryConfig toUpdate, PointDto.HistoryConfig template) {
        return templateChangesSvc.setupDto(template, toUpdate, new PointDto.HistoryConfig(), historyConfig -> {
            templateChangesSvc.setValue(template.getEnabled(), historyConfig::setEnabled);
            templateChangesSvc.setValue(template.getForceInterval(), historyConfig::setForceInterval);
            templateChangesSvc.setValue(template.getChangeTolerance(), historyConfig::setChangeTolerance);
            templateChangesSvc.setValue(template.getRecordCapacity(), historyConfig::setRecordCapacity);
            templateChangesSvc.setValue(template.getUnlimitedRecordCapacity(), historyConfig::setUnlimitedRecordCapacity);
        });
    }

    /**
     * The value source is included, so a template can change how matched points get their values.
     */
    private PointDto.ProxyConfig applyTemplateChangesToProxyConfig(PointDto.ProxyConfig toUpdate, PointDto.ProxyConfig template) {
        return templateChangesSvc.setupDto(template, toUpdate, new PointDto.ProxyConfig(), proxyConfig -> {
            templateChangesSvc.setValue(template.getValueSource(), proxyConfig::setValueSource);
            templateChangesSvc.setValue(template.getDerivedFormula(), proxyConfig::setDerivedFormula);
            templateChangesSvc.setValue(template.getValueConversion(), proxyConfig::setValueConversion);
            templateChangesSvc.setValue(template.getValueOffset(), proxyConfig::setValueOffset);
            templateChangesSvc.setValue(template.getValueScale(), proxyConfig::setValueScale);
        });
    }

    private SnmpPointConfigDto applyTemplateChangesToSnmpConfig(SnmpPointConfigDto toUpdate, SnmpPointConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new SnmpPointConfigDto(), snmpConfig -> {
            templateChangesSvc.setValue(template.getNormalRangeMax(), snmpConfig::setNormalRangeMax);
            templateChangesSvc.setValue(template.getNormalRangeMin(), snmpConfig::setNormalRangeMin);
            templateChangesSvc.setValue(template.getOutOfNormalLimit(), snmpConfig::setOutOfNormalLimit);
            templateChangesSvc.setValue(template.getOid(), snmpConfig::setOid);
            templateChangesSvc.setValue(template.getDataType(), snmpConfig::setDataType);
        });
    }

    /**
     * Every Modbus field is included, so a template can move matched points to another address.
     */
    private ModbusPointConfigDto applyTemplateChangesToModbusConfig(ModbusPointConfigDto toUpdate, ModbusPointConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new ModbusPointConfigDto(), modbusConfig -> {
            templateChangesSvc.setValue(template.getDataAddressValue(), modbusConfig::setDataAddressValue);
            templateChangesSvc.setValue(template.getDataAddressType(), modbusConfig::setDataAddressType);
            templateChangesSvc.setValue(template.getRegStatusNrType(), modbusConfig::setRegStatusNrType);
            templateChangesSvc.setValue(template.getDataType(), modbusConfig::setDataType);
            templateChangesSvc.setValue(template.getBeginningBit(), modbusConfig::setBeginningBit);
            templateChangesSvc.setValue(template.getNumberOfBits(), modbusConfig::setNumberOfBits);
            templateChangesSvc.setValue(template.getBitNumber(), modbusConfig::setBitNumber);
        });
    }

    /**
     * BACnet merge covers object type, instance number and property id.
     */
    private BacnetPointConfigDto applyTemplateChangesToBacnetConfig(BacnetPointConfigDto toUpdate, BacnetPointConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new BacnetPointConfigDto(), bacnetConfig -> {
            templateChangesSvc.setValue(template.getObjectType(), bacnetConfig::setObjectType);
            templateChangesSvc.setValue(template.getObjectInstanceNumber(), bacnetConfig::setObjectInstanceNumber);
            templateChangesSvc.setValue(template.getPropertyId(), bacnetConfig::setPropertyId);
        });
    }

    /**
     * Builds an entity from the DTO through convertToExistingEntity, then sets creation fields,
     * type and electrical property. Those last two are set only here, so an update does not change
     * them. Writable is forced true for CONSTANT; for DERIVED it is true unless the DTO says
     * FALSE, so null becomes true; other sources take the DTO value.
     */
    public PointEntity convertToNewEntity(PointDto pointDto, CollectionEntity collectionEntity) {
        PointEntity pointEntity = new PointEntity();
        pointEntity.setCollection(collectionEntity);

        convertToExistingEntity(pointDto, pointEntity);
        setDefaultCreatedFields(pointEntity);
        pointEntity.setType(pointDto.getType());
        pointEntity.setElectricalProperty(pointDto.getElectricalProperty());

        if (PointValueSource.CONSTANT == pointEntity.getValueSource()) {
            pointEntity.setWritable(true);
        }
        else if (PointValueSource.DERIVED == pointEntity.getValueSource()) {
            pointEntity.setWritable(!Boolean.FALSE.equals(pointDto.getWritable()));
        }
        else {
            pointEntity.setWritable(pointDto.getWritable());
        }

        // The null check comes after conversion, so an entity is built before
        // POINT_MISSING_COLLECTION is thrown.
        if (collectionEntity == null) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_COLLECTION, pointDto.getName());
        }
        pointEntity.setCollection(collectionEntity);
        return pointEntity;
    }

    /**
     * Overwrites entity fields from the DTO; OptimisticLockingHelper.validateVersion compares the
     * DTO's version with the entity before any field is copied.
     */
    public void convertToExistingEntity(PointDto pointDto, PointEntity pointEntity) {
        setDefaultUpdatedFields(pointEntity);
        OptimisticLockingHelper.validateVersion(pointDto, pointEntity);
        pointEntity.setName(pointDto.getName());
        pointEntity.setGddId(pointDto.getGddId());
        pointEntity.setEnabled(pointDto.getEnabled());
        pointEntity.setPropagateErrors(pointDto.getPropagateErrors());
        // Example: with METRIC conversion and FAHRENHEIT stored, a DTO showing CELSIUS does not
        // overwrite the stored FAHRENHEIT. A new entity has null units, so it takes the DTO's
        // units.
        if (UnitConversion.NONE == configurationService.getConfiguration().getUnitConversion()
                || (SystemUnits.FAHRENHEIT != pointEntity.getUnits() && SystemUnits.CELSIUS != pointEntity.getUnits())) {
            // units from the dto are only taken when no unit conversion applies or the stored unit is not deg F or deg C
            pointEntity.setUnits(pointDto.getUnits());
        }
        pointEntity.setPointPrecision(pointDto.getPrecision());
        pointEntity.setEnumValues(pointDto.getEnumValues());
        pointEntity.setConfidence(pointDto.getConfidence());

        PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
        if (alarmConfig != null) {
            pointEntity.setAlarmEnabled(alarmConfig.getEnabled());
            pointEntity.setAlarmLowEnabled(alarmConfig.getLowLimitEnabled());
            pointEntity.setAlarmHighEnabled(alarmConfig.getHighLimitEnabled());
            // Example: a NUMERIC point sent with enabled true but neither limit enabled is stored
            // with its alarm disabled.
            if (PointType.NUMERIC == pointEntity.getType()) {
                // a numeric point's alarm is enabled only if its low or high limit is enabled
                boolean alarmEnabled = (Boolean.TRUE.equals(alarmConfig.getLowLimitEnabled()) || Boolean.TRUE.equals(alarmConfig.getHighLimitEnabled()));
                pointEntity.setAlarmEnabled(alarmEnabled);
            }
            // The list is stored as one comma-joined string and split on "," when read, so a value
            // containing a comma comes back as separate values.
            pointEntity.setAlarmValues(join(alarmConfig.getAlarmValues(), ",", false));
            // A limit is replaced only when it parses; a null or unparseable limit leaves the
            // stored one. Parsed limits are turned from display units to stored units, which were
            // set just above.
            if (getDoubleValue(alarmConfig.getHighLimit()) != null) {
                pointEntity.setAlarmHighLimit(getConvertedValue(pointEntity, pointDto, alarmConfig.getHighLimit()));
            }
            if (getDoubleValue(alarmConfig.getLowLimit()) != null) {
                pointEntity.setAlarmLowLimit(getConvertedValue(pointEntity, pointDto, alarmConfig.getLowLimit()));
            }
            // Assumes a non-null alarm class, which validateCreateUpdate supplies for DTOs that
            // pass through it; only the id is carried into the entity.
            pointEntity.setAlarmClass(getTransientEntity(AlarmClassEntity.class, alarmConfig.getAlarmClass().getId()));
            pointEntity.setAlarmTimeDelay(alarmConfig.getTimeDelay());
            pointEntity.setAlarmDeadband(alarmConfig.getDeadband());
            pointEntity.setAlarmMessage(alarmConfig.getAlarmMessage());
            pointEntity.setAlarmNormalMessage(alarmConfig.getNormalMessage());
            pointEntity.setAlarmInstructions(alarmConfig.getInstructions());
        }

        PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
        if (warningConfig != null) {
            pointEntity.setWarningEnabled(warningConfig.getEnabled());
            pointEntity.setWarningLowEnabled(warningConfig.getLowLimitEnabled());
            pointEntity.setWarningHighEnabled(warningConfig.getHighLimitEnabled());
            if (PointType.NUMERIC.equals(pointEntity.getType())) {
                // a numeric point's warning is enabled only if its low or high limit is enabled
                boolean warningEnabled = (Boolean.TRUE.equals(warningConfig.getLowLimitEnabled()) || Boolean.TRUE.equals(warningConfig.getHighLimitEnabled()));
                pointEntity.setWarningEnabled(warningEnabled);
            }
            pointEntity.setWarningValues(join(warningConfig.getAlarmValues(), ",", false));
            if (getDoubleValue(warningConfig.getHighLimit()) != null) {
                pointEntity.setWarningHighLimit(getConvertedValue(pointEntity, pointDto, warningConfig.getHighLimit()));
            }
            if (getDoubleValue(warningConfig.getLowLimit()) != null) {
                pointEntity.setWarningLowLimit(getConvertedValue(pointEntity, pointDto, warningConfig.getLowLimit()));
            }
            pointEntity.setWarningClass(getTransientEntity(AlarmClassEntity.class, warningConfig.getAlarmClass().getId()));
            pointEntity.setWarningTimeDelay(warningConfig.getTimeDelay());
            pointEntity.setWarningDeadband(warningConfig.getDeadband());
            pointEntity.setWarningMessage(warningConfig.getAlarmMessage());
            pointEntity.setWarningNormalMessage(warningConfig.getNormalMessage());
            pointEntity.setWarningInstructions(warningConfig.getInstructions());
        }

        PointDto.HistoryConfig historyConfig = pointDto.getHistoryConfig();
        if (historyConfig != null) {
            // When history is disabled the change tolerance is not written, so the previously
            // stored tolerance remains.
            pointEntity.setHistoryEnabled(historyConfig.getEnabled());
            pointEntity.setHistoryForceInterval(historyConfig.getForceInterval());
            if (Boolean.TRUE.equals(historyConfig.getEnabled())) {
                // save history change tolerance only if history is enabled
                pointEntity.setHistoryChangeTolerance(historyConfig.getChangeTolerance());
            }
            pointEntity.setHistoryRecordCapacity(historyConfig.getRecordCapacity());
            pointEntity.setUnlimitedRecordCapacity(historyConfig.getUnlimitedRecordCapacity());
        }

        PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
        if (proxyConfig != null) {
            pointEntity.setValueSource(proxyConfig.getValueSource());
            pointEntity.setDerivedFormula(proxyConfig.getDerivedFormula());
            pointEntity.setValueConversion(proxyConfig.getValueConversion());
            pointEntity.setValueOffset(proxyConfig.getValueOffset());
            pointEntity.setValueScale(proxyConfig.getValueScale());
            if (proxyConfig.getValueSource() != null && pointDto.getEnabled() == null) {
                switch (proxyConfig.getValueSource()) {
                    case CONSTANT:
                    case PROXY:
                    case DERIVED:
                        pointEntity.setEnabled(!isNullOrBlank(proxyConfig.getDerivedFormula()));
                        break;
                    case SNMP:
                        pointEntity.setEnabled(false);
                        break;
                    default:
                        break;
                }
            }
        }

        // Each protocol config is copied only when present; a DTO without one leaves the entity's
        // stored protocol fields untouched.
        SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
        if (snmpConfig != null) {
            pointEntity.setSnmpOid(snmpConfig.getOid());
            pointEntity.setSnmpDataType(snmpConfig.getDataType());
            pointEntity.setNormalRangeMax(snmpConfig.getNormalRangeMax());
            pointEntity.setNormalRangeMin(snmpConfig.getNormalRangeMin());
            pointEntity.setOutOfNormalLimit(snmpConfig.getOutOfNormalLimit());
        }

        ModbusPointConfigDto modbusConfig = pointDto.getModbusConfig();
        if (modbusConfig != null) {
            pointEntity.setDataAddressValue(modbusConfig.getDataAddressValue());
            pointEntity.setDataAddressType(modbusConfig.getDataAddressType());
            pointEntity.setRegStatusNrType(modbusConfig.getRegStatusNrType());
            pointEntity.setModbusDataType(modbusConfig.getDataType());
            pointEntity.setBeginningBit(modbusConfig.getBeginningBit());
            pointEntity.setNumberOfBits(modbusConfig.getNumberOfBits());
            pointEntity.setBitNumber(modbusConfig.getBitNumber());
        }

        BacnetPointConfigDto bacnetConfig = pointDto.getBacnetConfig();
        if (bacnetConfig != null) {
            pointEntity.setObjectType(bacnetConfig.getObjectType());
            pointEntity.setObjectInstanceNumber(bacnetConfig.getObjectInstanceNumber());
            pointEntity.setPropertyId(bacnetConfig.getPropertyId());
        }
        // Defaults run last, after every DTO field has been copied.
        setDefaultEntityValues(pointEntity);
    }

    /**
     * The localized default messages are formatted on every call. The Modbus defaults depend on
     * point type: bit fields for ENUM and NUMERIC_BITS, data type for NUMERIC, bit number for
     * REGISTER_BIT. BACnet points get object type and instance defaults.
     */
    private void setDefaultEntityValues(PointEntity pointEntity) {
        String defaultAlarmMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_ALARM_MESSAGE);
        String defaultAlarmRtnMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_ALARM_RETURN_TO_NORMAL_MESSAGE);
        String defaultWarningMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_WARNING_MESSAGE);
        String defaultWarningRtnMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_WARNING_RETURN_TO_NORMAL_MESSAGE);
        templateChangesSvc.setDefaultValue(pointEntity::setEnabled, pointEntity.getEnabled(), DEFAULT_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setPropagateErrors, pointEntity.getPropagateErrors(), DEFAULT_PROPAGATE_ERRORS);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmEnabled, pointEntity.getAlarmEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmLowEnabled, pointEntity.getAlarmLowEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmHighEnabled, pointEntity.getAlarmHighEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmDeadband, pointEntity.getAlarmDeadband(), DEFAULT_ALARM_DEADBAND);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmClass, pointEntity.getAlarmClass(), getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_CLASS));
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmMessage, pointEntity.getAlarmMessage(), defaultAlarmMessage);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmNormalMessage, pointEntity.getAlarmNormalMessage(), defaultAlarmRtnMessage);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningEnabled, pointEntity.getWarningEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningLowEnabled, pointEntity.getWarningLowEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningHighEnabled, pointEntity.getWarningHighEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningDeadband, pointEntity.getWarningDeadband(), DEFAULT_ALARM_DEADBAND);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningClass, pointEntity.getWarningClass(), getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_CLASS));
        templateChangesSvc.setDefaultValue(pointEntity::setWarningMessage, pointEntity.getWarningMessage(), defaultWarningMessage);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningNormalMessage, pointEntity.getWarningNormalMessage(), defaultWarningRtnMessage);
        templateChangesSvc.setDefaultValue(pointEntity::setNormalRangeMax, pointEntity.getNormalRangeMax(), DEFAULT_NORMAL_RANGE_MAX);
        templateChangesSvc.setDefaultValue(pointEntity::setNormalRangeMin, pointEntity.getNormalRangeMin(), DEFAULT_NORMAL_RANGE_MIN);
        templateChangesSvc.setDefaultValue(pointEntity::setHistoryEnabled, pointEntity.getHistoryEnabled(), DEFAULT_HISTORY_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setHistoryForceInterval, pointEntity.getHistoryForceInterval(), DEFAULT_HISTORY_FORCE_INTERVAL);
        templateChangesSvc.setDefaultValue(pointEntity::setHistoryChangeTolerance, pointEntity.getHistoryChangeTolerance(), DEFAULT_HISTORY_CHANGE_TOLERANCE);
        templateChangesSvc.setDefaultValue(pointEntity::setHistoryRecordCapacity, pointEntity.getHistoryRecordCapacity(), DEFAULT_HISTORY_RECORD_CAPACITY);
        templateChangesSvc.setDefaultValue(pointEntity::setUnlimitedRecordCapacity, pointEntity.getUnlimitedRecordCapacity(), DEFAULT_HISTORY_UNLIMITED_CAPACITY);
        if (pointEntity.getValueSource() == PointValueSource.MODBUS) {
            if (PointType.ENUM == pointEntity.getType() || PointType.NUMERIC_BITS == pointEntity.getType()) {
                templateChangesSvc.setDefaultValue(pointEntity::setBeginningBit, pointEntity.getBeginningBit(), DEFAULT_MODBUS_BEGINNING_BIT);
                templateChangesSvc.setDefaultValue(pointEntity::setNumberOfBits, pointEntity.getNumberOfBits(), DEFAULT_MODBUS_NUMBER_OF_BITS);
            }
            // Set the default for a NUMERIC point
            if (PointType.NUMERIC == pointEntity.getType()) {
                templateChangesSvc.setDefaultValue(pointEntity::setModbusDataType, pointEntity.getModbusDataType(), DEFAULT_MODBUS_DATA_TYPE);
            }
            if (PointType.REGISTER_BIT == pointEntity.getType()) {
                templateChangesSvc.setDefaultValue(pointEntity::setBitNumber, pointEntity.getBitNumber(), DEFAULT_MODBUS_BIT_NUMBER);
            }
        }
        if (pointEntity.getValueSource() == PointValueSource.BACNET) {
            templateChangesSvc.setDefaultValue(pointEntity::setObjectType, pointEntity.getObjectType(), DEFAULT_BACNET_OBJECT_TYPE);
            templateChangesSvc.setDefaultValue(pointEntity::setObjectInstanceNumber, pointEntity.getObjectInstanceNumber(), DEFAULT_BACNET_OBJECT_INSTANCE_NUMBER);
        }
    }

    /**
     * No id map is passed, so each proxy target is fetched with its own lookup in
     * convertProxyPointToDto.
     */
    List<PointDto> convertToDtoList(List<PointEntity> pointEntityList, boolean getMinimalData) {
        return convertToDtoList(pointEntityList, getMinimalData, false);
    }

    List<PointDto> convertToDtoList(List<PointEntity> pointEntityList, boolean getMinimalData, boolean preventUnitConversion) {
        List<PointDto> pointDtos = new ArrayList<>();
        if (isNotEmpty(pointEntityList)) {
            pointDtos = pointEntityList.stream().map(pointEntity -> convertToDtoUsingCachedValues(pointEntity, getMinimalData, null, null, preventUnitConversion)).collect(Collectors.toList());
        }

        return pointDtos;
    }

    /**
     * The map covers the whole batch, so a proxy point whose target is in the same list resolves
     * without another query. Null entities are dropped, and entities with a null id are converted
     * but not mapped.
     */
    private List<PointDto> convertToDtoListUsingCachedValues(List<PointEntity> pointEntities, boolean getMinimalData) {
        List<PointDto> pointDtos = new ArrayList<>();
        if (isNotEmpty(pointEntities)) {
            Map<String, PointEntity> pointEntityIdMap = new HashMap<>();
            for (PointEntity pointEntity : pointEntities) {
                if (pointEntity != null && pointEntity.getId() != null) {
                    pointEntityIdMap.put(pointEntity.getId(), pointEntity);
                }
            }

            pointDtos = pointEntities.stream().filter(Objects::nonNull).map(pointEntity -> convertToDtoUsingCachedValues(pointEntity, getMinimalData, pointEntityIdMap)).collect(Collectors.toList());
        }

        return pointDtos;
    }

    /**
     * preventUnitConversion true keeps the stored units and the raw live value even when the
     * configuration asks for metric or English display.
     */
    public PointDto convertToDto(PointEntity pointEntity, boolean getMinimalData, boolean preventUnitConversion) {
        return convertToDtoUsingCachedValues(pointEntity, getMinimalData, null, null, preventUnitConversion);
    }

    /**
     * Both alarm and warning class references pointing at removedClass are moved to
     * defaultAlarmClass.
     */
    void resetAlarmClassInTransaction(AlarmClassEntity removedClass, AlarmClassEntity defaultAlarmClass, EntityManager em) {
        hibernatePointDao.resetAlarmClass(removedClass, defaultAlarmClass, em);
        hibernatePointDao.resetWarningClass(removedClass, defaultAlarmClass, em);
    }

    public PointDto convertToDto(PointEntity pointEntity, boolean getMinimalData) {
        return convertToDto(pointEntity, getMinimalData, false);
    }

    public PointDto convertToDtoUsingCachedValues(PointEntity pointEntity, boolean getMinimalData, Map<String, PointEntity> pointEntityIdMap) {
        return convertToDtoUsingCachedValues(pointEntity, getMinimalData, pointEntityIdMap, null, false);
    }

    /**
     * Returns null for a null entity. Live value and status come from the cache, and the fault
     * cause is copied only for FAULT status. With getMinimalData true, the owner, proxy target,
     * alarm, warning and protocol sections are left unset.
     */
    public PointDto convertToDtoUsingCachedValues(PointEntity pointEntity, boolean getMinimalData,
                                                  Map<String, PointEntity> pointEntityIdMap, CachedValuesDto cachedValues,
                                                  boolean preventUnitConversion) {
        if (pointEntity == null) {
            return null;
        }
        PointDto pointDto = new PointDto();
        convertBaseEntityToBaseDto(pointEntity, pointDto);
        pointDto.setPointPath(buildPointPath(pointEntity));
        pointDto.setName(pointEntity.getName());
        pointDto.setGddId(pointEntity.getGddId());
        pointDto.setCollectionId(pointEntity.getCollection() != null ? pointEntity.getCollection().getId() : null);
        pointDto.setType(pointEntity.getType());
        pointDto.setElectricalProperty(pointEntity.getElectricalProperty());
        pointDto.setEnabled(pointEntity.getEnabled());
        pointDto.setWritable(pointEntity.getWritable());
        pointDto.setLiveValue(cachedValueService.getPointLiveValue(pointEntity.getId()));

        PointStatusDto pointStatus = cachedValueService.getPointStatus(pointEntity.getId());
        if (pointStatus != null) {
            pointDto.setStatus(pointStatus.getStatus());

            if (ComponentStatus.FAULT.equals(pointStatus.getStatus())) {
                pointDto.setFaultCause(pointStatus.getFaultCause());
            }
        }
        pointDto.setConfidence(getPointConfidence(pointEntity));

        PointDto.HistoryConfig historyConfig = new PointDto.HistoryConfig();
        historyConfig.setEnabled(pointEntity.getHistoryEnabled());
        historyConfig.setForceInterval(pointEntity.getHistoryForceInterval());
        historyConfig.setChangeTolerance(pointEntity.getHistoryChangeTolerance());
        historyConfig.setRecordCapacity(pointEntity.getHistoryRecordCapacity());
        historyConfig.setUnlimitedRecordCapacity(pointEntity.getUnlimitedRecordCapacity());
        pointDto.setHistoryConfig(historyConfig);

        PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
        proxyConfig.setValueSource(pointEntity.getValueSource());
        proxyConfig.setDerivedFormula(pointEntity.getDerivedFormula());
        proxyConfig.setValueConversion(pointEntity.getValueConversion());
        proxyConfig.setValueOffset(pointEntity.getValueOffset());
        proxyConfig.setValueScale(pointEntity.getValueScale());
        pointDto.setProxyConfig(proxyConfig);

        UnitConversion unitConversion = configurationService.getConfiguration().getUnitConversion();
        if (UnitConversion.NONE.equals(unitConversion)) {
            pointDto.setUnits(pointEntity.getUnits());
        }
        else {
            // parse and format live value to match point precision
            String format = (pointEntity.getPointPrecision() != null) ? "%." + pointEntity.getPointPrecision() + "f" : "%.0f";
            // Stored FAHRENHEIT is shown as CELSIUS under METRIC, and stored CELSIUS as FAHRENHEIT
            // under ENGLISH; any other mix keeps the stored units and the raw live value.
            if ((!preventUnitConversion) && SystemUnits.FAHRENHEIT.equals(pointEntity.getUnits()) && UnitConversion.METRIC.equals(unitConversion)) {
                pointDto.setUnits(SystemUnits.CELSIUS);
                if (pointDto.getLiveValue() != null) {
                    pointDto.setLiveValue(String.format(format, CommonUtils.convertToCelsius(getDoubleValue(pointDto.getLiveValue()))));
                }
            }
            else if ((!preventUnitConversion) && SystemUnits.CELSIUS.equals(pointEntity.getUnits()) && UnitConversion.ENGLISH.equals(unitConversion)) {
                pointDto.setUnits(SystemUnits.FAHRENHEIT);
                if (pointDto.getLiveValue() != null) {
                    pointDto.setLiveValue(String.format(format, CommonUtils.convertToFahrenheit(getDoubleValue(pointDto.getLiveValue()))));
                }
            }
            // otherwise keep the stored units
            else {
                pointDto.setUnits(pointEntity.getUnits());
            }
        }
        pointDto.setPrecision(pointEntity.getPointPrecision());
        pointDto.setEnumValues(pointEntity.getEnumValues());
        pointDto.setPropagateErrors(pointEntity.getPropagateErrors());
        if (!getMinimalData) {
            CollectionEntity collectionEntity = pointEntity.getCollection();
            // The owner is chosen in the order circuit, device, rack, group, tenant. A circuit
            // point gets both the circuit and its device, and the location comes from the device,
            // rack or group; a tenant point gets no location.
            if (collectionEntity != null) {
                if (collectionEntity.getCircuit() != null) {
                    pointDto.setCircuit(circuitService.convertToDtoUsingCachedValues(collectionEntity.getCircuit(), true, pointEntityIdMap));
                    pointDto.setDevice(deviceService.convertToDtoUsingCachedValues(collectionEntity.getCircuit().getDevice(), true, null));
                    pointDto.setLocation(pointDto.getDevice().getLocation());
                }
                else if (collectionEntity.getDevice() != null) {
                    pointDto.setDevice(deviceService.convertToDtoUsingCachedValues(collectionEntity.getDevice(), true, cachedValues));
                    pointDto.setLocation(pointDto.getDevice().getLocation());
                }
                else if (collectionEntity.getRack() != null) {
                    pointDto.setRack(rackService.convertToDtoUsingCachedValues(collectionEntity.getRack(), true, cachedValues));
                    pointDto.setLocation(pointDto.getRack().getLocation());
                }
                else if (collectionEntity.getGroup() != null) {
                    pointDto.setGroup(groupService.convertToDtoUsingCachedValues(collectionEntity.getGroup(), true, cachedValues));
                    pointDto.setLocation(pointDto.getGroup().getLocation());
                }
                else if (collectionEntity.getTenant() != null) {
                    pointDto.setTenant(tenantService.convertToDtoUsingCachedValues(collectionEntity.getTenant(), true, cachedValues));
                }
            }

            proxyConfig.setProxyPoint(convertProxyPointToDto(pointEntity, pointEntityIdMap));

            PointDto.AlarmConfig alarmConfig = new PointDto.AlarmConfig();
            alarmConfig.setEnabled(pointEntity.getAlarmEnabled());
            // An empty stored string gives null instead of a one-element list holding "".
            alarmConfig.setAlarmValues(pointEntity.getAlarmValues() != null && !pointEntity.getAlarmValues().isEmpty() ? Arrays.asList(pointEntity.getAlarmValues().split(",")) : null);
            alarmConfig.setLowLimitEnabled(pointEntity.getAlarmLowEnabled());
            alarmConfig.setHighLimitEnabled(pointEntity.getAlarmHighEnabled());
            pointDto.setAlarmConfig(alarmConfig);
            String lowLimit = pointEntity.getAlarmLowLimit();
            String highLimit = pointEntity.getAlarmHighLimit();
            // Convert values from database unit to display (interface) unit
            if (pointEntity.getUnits() != pointDto.getUnits()) {
                lowLimit = convertToSystemUnit(pointEntity.getUnits(), lowLimit, true);
                highLimit = convertToSystemUnit(pointEntity.getUnits(), highLimit, true);
            }
            alarmConfig.setLowLimit(lowLimit);
            alarmConfig.setHighLimit(highLimit);

            if (pointEntity.getAlarmClass() != null) {
                alarmConfig.setAlarmClass(alarmClassService.convertToDto(pointEntity.getAlarmClass()));
            }
            alarmConfig.setTimeDelay(pointEntity.getAlarmTimeDelay());
            alarmConfig.setDeadband(pointEntity.getAlarmDeadband());
            alarmConfig.setAlarmMessage(pointEntity.getAlarmMessage());
            alarmConfig.setNormalMessage(pointEntity.getAlarmNormalMessage());
            alarmConfig.setInstructions(pointEntity.getAlarmInstructions());

            PointDto.AlarmConfig warningConfig = new PointDto.AlarmConfig();
            pointDto.setWarningConfig(warningConfig);
            warningConfig.setEnabled(pointEntity.getWarningEnabled());
            warningConfig.setAlarmValues(pointEntity.getWarningValues() != null && !pointEntity.getWarningValues().isEmpty() ? Arrays.asList(pointEntity.getWarningValues().split(",")) : null);
            warningConfig.setLowLimitEnabled(pointEntity.getWarningLowEnabled());
            warningConfig.setHighLimitEnabled(pointEntity.getWarningHighEnabled());
            String warningLowLimit = pointEntity.getWarningLowLimit();
            String warningHighLimit = pointEntity.getWarningHighLimit();
            // Convert values from database unit to display (interface) unit
            if (pointEntity.getUnits() != pointDto.getUnits()) {
                warningLowLimit = convertToSystemUnit(pointEntity.getUnits(), warningLowLimit, true);
                warningHighLimit = convertToSystemUnit(pointEntity.getUnits(), warningHighLimit, true);
            }
            warningConfig.setLowLimit(warningLowLimit);
            warningConfig.setHighLimit(warningHighLimit);

            if (pointEntity.getWarningClass() != null) {
                warningConfig.setAlarmClass(alarmClassService.convertToDto(pointEntity.getWarningClass()));
            }
            warningConfig.setTimeDelay(pointEntity.getWarningTimeDelay());
            warningConfig.setDeadband(pointEntity.getWarningDeadband());
            warningConfig.setAlarmMessage(pointEntity.getWarningMessage());
            warningConfig.setNormalMessage(pointEntity.getWarningNormalMessage());
            warningConfig.setInstructions(pointEntity.getWarningInstructions());

            // Poll time is added only for SNMP, MODBUS and BACNET points that have a device;
            // SNMP_GET_TABLE points get an SNMP config with just the OID.
            boolean setLastSuccessfulPoll = false;
            if (PointValueSource.SNMP == proxyConfig.getValueSource()) {
                setLastSuccessfulPoll = true;
                SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
                snmpConfig.setNormalRangeMax(pointEntity.getNormalRangeMax());
                snmpConfig.setNormalRangeMin(pointEntity.getNormalRangeMin());
                snmpConfig.setOutOfNormalLimit(pointEntity.getOutOfNormalLimit());
                snmpConfig.setOid(pointEntity.getSnmpOid());
                snmpConfig.setDataType(pointEntity.getSnmpDataType());
                pointDto.setSnmpConfig(snmpConfig);
            } else if (PointValueSource.SNMP_GET_TABLE == proxyConfig.getValueSource()) {
                SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
                snmpConfig.setOid(pointEntity.getSnmpOid());
                pointDto.setSnmpConfig(snmpConfig);
            } else if (PointValueSource.MODBUS == proxyConfig.getValueSource()) {
                setLastSuccessfulPoll = true;
                ModbusPointConfigDto modbusConfig = new ModbusPointConfigDto();
                modbusConfig.setDataAddressValue(pointEntity.getDataAddressValue());
                modbusConfig.setDataAddressType(pointEntity.getDataAddressType());
                modbusConfig.setRegStatusNrType(pointEntity.getRegStatusNrType());
                modbusConfig.setDataType(pointEntity.getModbusDataType());
                modbusConfig.setBeginningBit(pointEntity.getBeginningBit());
                modbusConfig.setNumberOfBits(pointEntity.getNumberOfBits());
                modbusConfig.setBitNumber(pointEntity.getBitNumber());
                pointDto.setModbusConfig(modbusConfig);
            } else if (PointValueSource.BACNET == proxyConfig.getValueSource()) {
                setLastSuccessfulPoll = true;
                BacnetPointConfigDto bacnetConfig = new BacnetPointConfigDto();
                bacnetConfig.setObjectType(pointEntity.getObjectType());
                bacnetConfig.setObjectInstanceNumber(pointEntity.getObjectInstanceNumber());
                bacnetConfig.setPropertyId(pointEntity.getPropertyId());
                pointDto.setBacnetConfig(bacnetConfig);
            }
            if (setLastSuccessfulPoll && pointDto.getDevice() != null) {
                proxyConfig.setLastSuccessfulPoll(cachedValueService.getLastSuccessfulPoll(pointDto.getDevice().getCollectionId(), cachedValues));
            }
        }

        return pointDto;
    }

    /**
     * The stored confidence wins; when it is null, DERIVED points report CALCULATED, CONSTANT
     * points report CONSTANT and other sources report null.
     */
    private ValueConfidence getPointConfidence(PointEntity pointEntity) {
        ValueConfidence confidence = null;
        if (pointEntity != null) {
            confidence = pointEntity.getConfidence();
            if (confidence == null) {
                if (PointValueSource.DERIVED.equals(pointEntity.getValueSource())) {
                    confidence = ValueConfidence.CALCULATED;
                } else if (PointValueSource.CONSTANT.equals(pointEntity.getValueSource())) {
                    confidence = ValueConfidence.CONSTANT;
                }
            }
        }

        return confidence;
    }

    /**
     * Returns a minimal DTO of the proxy target. It uses the batch map when it holds the id and
     * otherwise does its own lookup, and returns null for non-proxy points or when the target no
     * longer exists.
     */
    PointDto convertProxyPointToDto(PointEntity pointEntity, Map<String, PointEntity> pointEntityIdMap) {
        PointDto proxyPoint = null;
        String proxyId = getProxyPointId(pointEntity);
        if (proxyId != null) {
            if ((pointEntityIdMap != null) && (pointEntityIdMap.containsKey(proxyId))) {
                proxyPoint = convertToDtoUsingCachedValues(pointEntityIdMap.get(proxyId), true, null);
            }
            else {
                proxyPoint = HibernateTransactionManager.executeAndReturn(em -> {
                    PointEntity proxyPointEntity = hibernatePointDao.findById(proxyId, em);
                    return convertToDtoUsingCachedValues(proxyPointEntity, true, null);
                });
            }
        }
        return proxyPoint;
    }

    /**
     * Only PROXY points yield an id: the name of the first uuid token in the formula, or null when
     * there is none.
     */
    String getProxyPointId(PointEntity pointEntity) {
        String proxyId = null;
        if (PointValueSource.PROXY.equals(pointEntity.getValueSource())) {
            String proxyFormula = pointEntity.getDerivedFormula();
            if (proxyFormula != null) {
                Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(proxyFormula, new Integer[]{9});
                if (isNotEmpty(formulaTokens.get(9))) {
                    proxyId = formulaTokens.get(9).get(0).getName();
                }
            }
        }
        return proxyId;
    }

    /**
     * Owner path plus "/" plus point name, with the owner checked as device, rack, circuit, group,
     * tenant; a point with no owner yields just its name. Example: device path "Site/Dev1" and
     * point "kW" give "Site/Dev1/kW". The collection must be non-null.
     */
    private String buildPointPath(PointEntity pointEntity) {
        String path = "";
        CollectionEntity collectionEntity = pointEntity.getCollection();
        if (collectionEntity.getDevice() != null) {
            path += deviceService.buildDevicePath(collectionEntity.getDevice());
        } else if (collectionEntity.getRack() != null) {
            path += rackService.buildRackPath(collectionEntity.getRack());
        } else if (collectionEntity.getCircuit() != null) {
            path += circuitService.buildCircuitPath(collectionEntity.getCircuit());
        } else if (collectionEntity.getGroup() != null) {
            path += groupService.buildGroupPath(collectionEntity.getGroup());
        } else if (collectionEntity.getTenant() != null) {
            path += collectionEntity.getTenant().getName();
        }

        if (!isNullOrBlank(path)) {
            path += "/";
        }

        path += pointEntity.getName();
        return path;
    }

    /**
     * The DTO is DERIVED, enabled, read-only, propagates errors and has precision 0, with no
     * collection id. With a non-blank formula such a point is refused by deletePoint.
     */
    public PointDto createSystemPointDto(String name, String formula, PointType type) {
        PointDto pointDto = new PointDto();
        pointDto.setName(name);
        pointDto.setType(type);
        pointDto.setEnabled(true);
        pointDto.setWritable(false);
        pointDto.setPropagateErrors(true);
        pointDto.setPrecision(0);

        PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
        proxyConfig.setValueSource(PointValueSource.DERIVED);
        proxyConfig.setDerivedFormula(formula);
        pointDto.setProxyConfig(proxyConfig);
        return pointDto;
    }

    /**
     * Only builds the entity; nothing here writes it to the database or to Niagara. With no alarm
     * config the default alarm class comes from setDefaultEntityValues.
     */
    public PointEntity createSystemPointEntity(String name, String formula, PointType type, CollectionEntity collection) {
        PointDto pointDto = createSystemPointDto(name, formula, type);
        return convertToNewEntity(pointDto, collection);
    }

    /**
     * A blank but non-null formula is returned unchanged; only a missing DTO, proxy config or
     * formula gives "0".
     */
    public String getFormulaWithDefault(PointDto pointDto) {
        if (pointDto != null && pointDto.getProxyConfig() != null && pointDto.getProxyConfig().getDerivedFormula() != null) {
            return pointDto.getProxyConfig().getDerivedFormula();
        }

        // Default formula when none is set
        return "0";
    }

    /**
     * Turns a limit from the DTO's display units into the entity's stored units. Example: stored
     * F, shown C and limit "30" is passed through convertToFahrenheit and rounded to one decimal.
     */
    private String getConvertedValue(PointEntity pointEntity, PointDto pointDto, String limit) {
        String convertedVal = limit;
        if (isPerformConversion(pointEntity, pointDto)) {
            convertedVal = convertToSystemUnit(pointEntity.getUnits(), convertedVal);
        }

        return convertedVal;
    }

    private String convertToSystemUnit(SystemUnits unit, String value) {
        return convertToSystemUnit(unit, value, false);
    }

    /**
     * inverse false converts into the given unit and true converts out of it. Any result is
     * rounded half-up to one decimal, so for a non-temperature unit "12.345" becomes "12.3".
     * "Infinity" cannot become a BigDecimal, so the catch returns "Infinity".
     */
    private String convertToSystemUnit(SystemUnits unit, String value, boolean inverse) {
        String convertedVal = value;
        if (value != null) {
            double initialValue = getDoubleValue(value);
            if (SystemUnits.FAHRENHEIT.equals(unit)) {
                initialValue = ((inverse) ? CommonUtils.convertToCelsius(initialValue) : CommonUtils.convertToFahrenheit(initialValue));
            }
            else if (SystemUnits.CELSIUS.equals(unit)) {
                initialValue = ((inverse) ? CommonUtils.convertToFahrenheit(initialValue) : CommonUtils.convertToCelsius(initialValue));
            }

            try {
                convertedVal = Double.toString(BigDecimal.valueOf(initialValue).setScale(1, RoundingMode.HALF_UP).doubleValue());
            }
            catch (NumberFormatException e) {
                return Double.toString(initialValue);
            }
        }
        return convertedVal;
    }

    /**
     * Example: the DTO shows CELSIUS while the entity kept FAHRENHEIT, so the units differ and
     * limits are converted. Under METRIC a DTO in FAHRENHEIT also triggers conversion even when
     * the units match.
     */
    private boolean isPerformConversion(PointEntity pointEntity, PointDto pointDto) {
        return (pointEntity.getUnits() != pointDto.getUnits()
                || (UnitConversion.METRIC == configurationService.getConfiguration().getUnitConversion() && SystemUnits.FAHRENHEIT == pointDto.getUnits())
                || (UnitConversion.ENGLISH == configurationService.getConfiguration().getUnitConversion() && SystemUnits.CELSIUS == pointDto.getUnits()));
    }

    /**
     * Finds the collection ID associated with the given entity name.
     *
     * @param entityName       - the name associated with the collection entity
     * @param pointDto         - the PointDto used to determine the point type
     * @return - point collection ID if found
     */
    private String getCollectionIdByEntityName(String entityName, PointDto pointDto) {
        // Each call opens its own executeAndReturn, so in importFromCsv every row does a separate
        // lookup.
        return HibernateTransactionManager.executeAndReturn(em -> hibernatePointDao.findCollectionIdByEntityName(entityName, pointDto, em));
    }

    /**
     * Returns a full DTO, or null when the collection has no point of that name.
     */
    private PointDto getPointByNameAndCollectionId(String name, String id) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            PointDto pointDto = null;
            PointEntity pointEntity = hibernatePointDao.findByNameAndCollection(name, id, em);
            if (pointEntity != null) {
                pointDto = convertToDto(pointEntity, false);
            }

            return pointDto;
        });
    }

    public String exportToCsv(Query query) throws IOException {
        QueryResult<PointDto> points;

        // Only the query is done under the monitor; the CSV text is built after the lock is
        // released.
        synchronized (this) {
            // Get the filtered data to export
            points = getPoints(query);
        }

        // Build and return the resulting CSV string
        return pointCsvParser.convertToCsv(points.getResults());
    }

    /**
     * numberMatched counts every parsed row, failed ones included, and numberProcessed counts only
     * rows saved by updatePoint. Rows never create points: each path other than an update of an
     * existing point throws and is recorded against its row number.
     */
    public BatchResultDto importFromCsv(String csv) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        // The group path map is loaded before parsing and the location map once per import, so
        // rows do not query them one by one.
        Map<String, String> groupPathMap = groupService.getGroupPathMap();
        CommonCsvParser.CsvParseResult<PointDto> parseResult = pointCsvParser.parseCsv(csv, groupPathMap);
        batchResultDto.setNumberMatched(parseResult.getRows().size());
        int numProcessed = 0;

        synchronized (this) {
            if (!parseResult.getRows().isEmpty()) {
                // load Locations into memory for faster batch processing
                CaseInsensitiveMap<String, String> locationNameToIdMap = locationService.getLocationNameToIdMap();

                for (CommonCsvParser.CsvParseResult.Row<PointDto> row : parseResult.getRows()) {
                    PointDto pointDto = row.getDto();

                    try {
                        if (row.failed()) {
                            batchResultDto.addErrorMessage(null,
                                    LocaleService.formatMessage(GENERAL_ROW_LABEL, row.getRowNumber()),
                                    row.getMessage());
                        } else {
                            if (pointDto == null) {
                                throw new InvalidParameterException(CSV_PARSE_UNABLE_TO_PARSE_ROW);
                            }

                            // A row needs both a point path and a location; otherwise it is
                            // reported as unparseable.
                            if (pointDto.getPointPath() != null && pointDto.getLocation() != null) {
                                // set point's location id from name lookup
                                locationService.setLocationIdFromNameLookup(pointDto.getLocation(), locationNameToIdMap);

                                // The last path segment is the point name and the one before it
                                // names the owning entity: "Site/Dev1/kW" gives entity "Dev1" and
                                // point "kW". A path with a single segment throws here and is
                                // reported for its row by the catch below.
                                String[] pointPathValues = pointDto.getPointPath().split("/");
                                String entityName = pointPathValues[pointPathValues.length - 2];
                                String pointName = pointPathValues[pointPathValues.length - 1];

                                // find associated collection entity using PointDto values
                                PointParentType pointParentType = pointDto.getPointParentType();
                                // For circuit points the device name is taken from the second path
                                // segment, so "Site/Dev1/C1/kW" looks up device "Dev1" at the
                                // row's location.
                                if (pointParentType == PointParentType.CIRCUIT) {
                                    // get circuit's Device
                                    String deviceName = pointPathValues[1];
                                    pointDto.setDevice(deviceService.getDeviceByNameAndLocation(deviceName, pointDto.getLocation().getId()));
                                }

                                String collectionId = getCollectionIdByEntityName(entityName, pointDto);

                                if (collectionId != null) {
                                    // find PointDto and update with specific values from CSV
                                    PointDto existing = getPointByNameAndCollectionId(pointName, collectionId);
                                    if (existing != null) {
                                        // The existing SNMP config is taken before merging so its
                                        // OID and data type can be reused below.
                                        SnmpPointConfigDto existingSnmpConfig = existing.getSnmpConfig();
                                        try {
                                            // copy values set from the CSV file to the queried DTO
                                            pointDto = (PointDto) CommonUtils.mergeObjects(pointDto, existing);
                                        } catch (Exception e) {
                                            // A failed merge is only logged; the row goes on with
                                            // the unmerged CSV DTO.
                                            EvoLogger.warning("Error while merging imported point and existing point: pointName = " +
                                                    pointDto.getName() + " " + e);
                                        }
                                        // manually copy the id, collectionId and version from the existing point
                                        pointDto.setId(existing.getId());
                                        pointDto.setCollectionId(existing.getCollectionId());
                                        pointDto.setVersion(existing.getVersion());
                                        // keep the existing proxy config
                                        pointDto.setProxyConfig(existing.getProxyConfig());
                                        if ((existing.getProxyConfig() != null) && (existing.getProxyConfig().getValueSource() == PointValueSource.CONSTANT)) {
                                            pointDto.getProxyConfig().setDerivedFormula(existing.getProxyConfig().getDerivedFormula());
                                        }

                                        // For SNMP points only the normal range and out-of-normal
                                        // limit come from the CSV, and the rest of the existing
                                        // SNMP config is kept.
                                        if (existing.getProxyConfig() != null &&
                                                existing.getProxyConfig().getValueSource() == PointValueSource.SNMP) {
                                            SnmpPointConfigDto updatedSnmpConfig = pointDto.getSnmpConfig();
                                            existingSnmpConfig.setNormalRangeMin(updatedSnmpConfig.getNormalRangeMin());
                                            existingSnmpConfig.setNormalRangeMax(updatedSnmpConfig.getNormalRangeMax());
                                            existingSnmpConfig.setOutOfNormalLimit(updatedSnmpConfig.getOutOfNormalLimit());
                                            pointDto.setSnmpConfig(existingSnmpConfig);
                                        }

                                        // ENUM points keep their stored enum values, so a CSV
                                        // cannot change them.
                                        if (existing.getType() != null && existing.getType() == PointType.ENUM) {
                                            pointDto.setEnumValues(existing.getEnumValues());
                                        }

                                        // Goes through full validation; the version copied from
                                        // the existing point makes the optimistic-locking check
                                        // fail only if the point changed after it was read.
                                        updatePoint(pointDto);
                                        numProcessed++;
                                    } else {
                                        throw new InvalidParameterException(POINT_ID_NOT_FOUND, pointDto.getId());
                                    }
                                } else {
                                    throw new InvalidParameterException(CSV_PARSE_UNABLE_TO_PARSE_ROW);
                                }
                            } else {
                                throw new InvalidParameterException(CSV_PARSE_UNABLE_TO_PARSE_ROW);
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions without a message are reported with the localized
                        // GENERAL_UNKNOWN_ERROR text.
                        String errorMessage = ((ex.getLocalizedMessage() == null) ?
                                LocaleService.formatMessage(GENERAL_UNKNOWN_ERROR) :
                                ex.getLocalizedMessage());
                        batchResultDto.addErrorMessage(null,
                                LocaleService.formatMessage(GENERAL_ROW_LABEL, row.getRowNumber()),
                                errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
        }

        batchResultDto.setNumberProcessed(numProcessed);

        return batchResultDto;
    }

    public PointService(HibernatePointDao hibernatePointDao, @Lazy HibernateViewComponentDao hibernateViewComponentDao,
                        NiagaraPointDao niagaraPointDao, TemplateChangesService templateChangesSvc,
                        @Lazy AlarmClassService alarmClassService, @Lazy RackService rackService,
                        @Lazy CircuitService circuitService, @Lazy DeviceService deviceService, @Lazy GroupService groupService,
                        @Lazy TenantService tenantService, @Lazy ConfigurationService configurationService,
                        @Lazy PointCsvParser pointCsvParser, @Lazy LocationService locationService,
                        @Lazy AuditLoggerAspect auditLogger) {
        this.hibernatePointDao = hibernatePointDao;
        this.hibernateViewComponentDao = hibernateViewComponentDao;
        this.niagaraPointDao = niagaraPointDao;
        this.templateChangesSvc = templateChangesSvc;
        this.alarmClassService = alarmClassService;
        this.rackService = rackService;
        this.circuitService = circuitService;
        this.deviceService = deviceService;
        this.groupService = groupService;
        this.tenantService = tenantService;
        this.configurationService = configurationService;
        this.pointCsvParser = pointCsvParser;
        this.locationService = locationService;
        this.auditLogger = auditLogger;
    }
}
