package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.svc.SnmpClient;
import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.common.protocol.snmp.svc.SnmpConfigService;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.BacnetNetworkConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.ModbusDevicePollConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.ModbusNetworkConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.NetworkConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.SnmpNetworkConfigEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetAddress;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusDevicePollConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLoggerAspect;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;
import com.fendenex.environet.evo.templates.svc.DeviceTemplateService;
import com.fendenex.environet.evo.views.data.HibernateViewComponentDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class DeviceService {

    private final ContactService contactService;
    private final HibernateDeviceDao hibernateDeviceDao;
    @Lazy
    private final HibernateViewComponentDao hibernateViewComponentDao;
    private final JobBatchService jobBatchService;
    private final NiagaraComponentService niagaraComponentService;
    private final TemplateChangesService templateChangesSvc;
    @Lazy
    private final AlarmClassService alarmClassService;
    @Lazy
    private final CircuitService circuitService;
    @Lazy
    private final CollectionService collectionService;
    @Lazy
    private final DashboardService dashboardService;
    @Lazy
    private final DeviceCsvParser deviceCsvParser;
    @Lazy
    private final DeviceTemplateMappingService deviceTemplateMappingService;
    @Lazy
    private final DeviceTemplateService deviceTemplateService;
    @Lazy
    private final GroupService groupService;
    @Lazy
    private final LicenseService licenseService;
    @Lazy
    private final LocationService locationService;
    @Lazy
    private final PointService pointService;
    @Lazy
    private final AuditLoggerAspect auditLogger;
    /**
     * Taken from a singleton rather than injected; it supplies component status, last successful
     * poll times and live point values used when building DTOs and when resolving metadata
     * placeholders.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();


    /**
     * Applied by setDefaultEntityValues when an SNMP device is saved with no port.
     */
    public static final int DEFAULT_SNMP_PORT = 161;
    /**
     * Applied by setDefaultEntityValues when a Modbus device is saved with no port.
     */
    public static final int DEFAULT_MODBUS_PORT = 502;
    public static final int DEFAULT_BACNET_PORT = 47808;
    /**
     * Used by setDefaultEntityValues as the SNMP community string when none is stored.
     */
    public static final String DEFAULT_SNMP_READ_COMMUNITY = "public";
    public static final SnmpVersion DEFAULT_SNMP_VERSION = SnmpVersion.V2C;
    /**
     * Used by setDefaultEntityValues as the SNMP transport when none is stored.
     */
    public static final SnmpTransport DEFAULT_SNMP_TRANSPORT = SnmpTransport.UDP;
    /**
     * Default response timeout for every protocol except BACnet, filled in by
     * setDefaultEntityValues when the entity has none.
     */
    public static final long DEFAULT_RESPONSE_TIMEOUT = 3000L;
    /**
     * This constant and the two below are joined with commas into DEFAULT_PING_OIDS and are not
     * used on their own.
     */
    private static final String SYS_DESC_OID = "1.3.6.1.2.1.1.1.0";
    private static final String SYS_OBJECT_ID_OID = "1.3.6.1.2.1.1.2.0";
    private static final String SYS_NAME_OID = "1.3.6.1.2.1.1.5.0";
    /**
     * Comma-separated list of the three identifiers above, stored as the SNMP ping OIDs when a
     * device is saved without its own.
     */
    private static final String DEFAULT_PING_OIDS = SYS_DESC_OID + "," + SYS_OBJECT_ID_OID + "," + SYS_NAME_OID;
    /**
     * Fills the entity's enabled flag in setDefaultEntityValues only when it is still null after
     * mapping.
     */
    private static final boolean DEFAULT_DEVICE_ENABLED = false;

    /**
     * Default for the network config poll-enabled flag, applied to every protocol by
     * setDefaultEntityValues.
     */
    private static final boolean DEFAULT_POLL_ENABLED = true;
    private static final String DEFAULT_SNMP_WRITE_COMMUNITY = "public";

    /**
     * Default retry count for non-BACnet devices; BACnet devices keep a null retry count.
     */
    private static final int DEFAULT_POLL_RETRY_COUNT = 3;
    /**
     * Default poll frequency for non-BACnet devices, in the same unit as the stored pollFrequency
     * field.
     */
    private static final long DEFAULT_POLL_FREQUENCY = 30000L;
    /**
     * Id used to build a transient AlarmClassEntity reference when a saved network config still
     * has no alarm class.
     */
    private static final String DEFAULT_ALARM_CLASS = "defaultAlarmClass";

    /**
     * Static monitor shared by createDevice and updateDevice. Holding it across validation and
     * save means the license availability check and the write it guards cannot interleave with
     * another create or update.
     */
    private static final Object DEVICE_LICENSE_RESERVATION_LOCK = new Object();

    /**
     * Separator for enclosure layout labels. validateEnclosureProperties splits on it, so a layout
     * of "A,B,C" gives three labels and needs enclosurePositions equal to 3.
     */
    public static final String
            ENCLOSURE_LAYOUT_DELIMITER = ",";

    /**
     * Captures the text between braces when it contains only hyphens, whitespace and word
     * characters. For example "{ab-12}" yields "ab-12", while "{a/b}" does not match because the
     * slash is not allowed. getMetadataValue uses it to find a point id inside a metadata field.
     */
    public static final String
            METATDATA_POINT_ID_REGEX = "\\{(?<id>[-\\s\\w]*)}";

    /**
     * Name of the capture group declared in METATDATA_POINT_ID_REGEX, passed to
     * StringUtils.getRegexNamedGroup.
     */
    public static final String
            METADATA_POINT_REGEX_GROUP_NAME = "id";

    /**
     * Opens its own transaction; code already inside one should call deviceExistsInTransaction
     * instead.
     */
    public boolean deviceExists(String id) {
        return HibernateTransactionManager.executeAndReturn(em -> deviceExistsInTransaction(id, em));
    }

    /**
     * Runs in the caller's entity manager so the check sees that transaction's uncommitted
     * changes.
     */
    public boolean deviceExistsInTransaction(String id, EntityManager entityManager) {
        return hibernateDeviceDao.existsById(id, entityManager);
    }

    /**
     * Creates each DTO separately, so one failure is recorded and the loop goes on. When deviceId
     * is given, that device is exported as a template with its name copied, saved once through
     * createSystemTemplateFromDeviceDto, and set as the template of every new device. Devices
     * created with isApplyPoints are gathered so that a single validate-points batch is submitted
     * after the loop.
     */
    public BatchResultDto createDevices(List<DeviceDto> deviceDtos, String deviceId, boolean isApplyPoints) {
        BatchResultDto batchResultDto = new BatchResultDto();
        // A null or empty list is rejected before any counters are set, so no partial
        // BatchResultDto is returned.
        if (CollectionUtils.isEmpty(deviceDtos)) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NO_DEFINITIONS);
        }
        batchResultDto.setNumberMatched(deviceDtos.size());
        int numProcessed = 0;
        List<DeviceDto> devicesToApplyPoints = new ArrayList<>();
        DeviceTemplateDto deviceTemplateDto = null;
        if (deviceId != null) {
            // Save template passed as "deviceId"
            DeviceDto deviceTemplate = getDeviceAsTemplate(deviceId, true);
            if (deviceTemplate == null) {
                throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
            }
            // The template is saved once before the loop, so every device in this call shares the
            // same stored template rather than getting its own copy.
            deviceTemplateDto = deviceTemplateService.createSystemTemplateFromDeviceDto(deviceTemplate);
        }
        for (DeviceDto d : deviceDtos) {
            try {
                if (deviceTemplateDto != null) {
                    // Apply connected device template as the template for the newly created device
                    d.setDeviceTemplate(deviceTemplateDto);
                }
                // submitJob is false so createDevice does not start a job per device; the
                // collected devices go into the single batch submitted below.
                DeviceDto created = createDevice(d, isApplyPoints, false);
                if (isApplyPoints) {
                    devicesToApplyPoints.add(created);
                }
                batchResultDto.getResults().add(created);
                batchResultDto.addInfoMessage(String.valueOf(created.getId()), created.getName(), "Successfully created device");
                numProcessed++;
            } catch (Exception ex) {
                // When the exception carries no message, a localized generic unknown-error text is
                // reported instead.
                String errorMessage = ex.getMessage() == null ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                // The id is null because no device was created for this entry, so only the
                // requested name identifies it.
                batchResultDto.addErrorMessage(null, d.getName(), errorMessage);
                EvoLogger.warning("Error creating device: " + errorMessage, ex);
            }
        }
        // Called even when isApplyPoints is false; the list is then empty and
        // submitValidatePointsJobBatch returns null, so no job id is set.
        JobBatchDto jobBatchDto = submitValidatePointsJobBatch(devicesToApplyPoints, LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_VALIDATE_DEVICE_POINTS));
        if (jobBatchDto != null) {
            batchResultDto.setJobBatchId(jobBatchDto.getId());
        }
        // numberProcessed counts only successful creations, while numberMatched counts every input
        // DTO; for example 5 inputs with 2 failures give matched 5 and processed 3.
        batchResultDto.setNumberProcessed(numProcessed);
        return batchResultDto;
    }

    /**
     * Returns null when no device has this id, and the DTO is fully populated (not minimal).
     */
    public DeviceDto getDevice(String id) {
        return HibernateTransactionManager.executeAndReturn(em -> getDeviceInTransaction(id, em));
    }

    /**
     * In-transaction variant for callers that already hold an entity manager; returns a full DTO
     * or null.
     */
    DeviceDto getDeviceInTransaction(String id, EntityManager entityManager) {
        DeviceDto deviceDto = null;
        DeviceEntity deviceEntity = hibernateDeviceDao.findById(id, entityManager);
        if (deviceEntity != null) {
            deviceDto = convertToDto(deviceEntity, false);
        }
        return deviceDto;
    }

    /**
     * Returns the entity attached to the caller's entity manager, for callers that must change it
     * within the same transaction.
     */
    DeviceEntity getDeviceEntityInTransaction(String id, EntityManager entityManager) {
        return hibernateDeviceDao.findById(id, entityManager);
    }

    /**
     * Returns null when no device with this name exists in the location. The same DAO query backs
     * the duplicate-name rule in validateCreateUpdate.
     */
    public DeviceDto getDeviceByNameAndLocation(String name, String locationId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            DeviceDto deviceDto = null;
            DeviceEntity deviceEntity = hibernateDeviceDao.findByNameAndLocation(name, locationId, em);
            if (deviceEntity != null) {
                deviceDto = convertToDto(deviceEntity, false);
            }
            return deviceDto;
        });
    }

    /**
     * Only the allowed "id" prefilter values narrow the database query. All other filtering,
     * sorting and paging happen in memory in Query.executeQuery over the converted DTOs. A null
     * query loads every device.
     */
    public QueryResult<DeviceDto> getDevices(Query queryDto) {
        List<String> filterIds = queryDto == null ? null : queryDto.getAllowedPrefilterValues("id", String.class);
        List<DeviceDto> dtos = HibernateTransactionManager.executeAndReturn(em -> getDevicesInTransaction(filterIds, em, false));
        return Query.executeQuery(queryDto, dtos);
    }

    /**
     * A null or empty id list loads every device. Otherwise only the listed ids are fetched.
     * getMinimalData stops conversion after the basic fields.
     */
    public List<DeviceDto> getDevicesInTransaction(List<String> filterIds, EntityManager entityManager, boolean getMinimalData) {
        List<DeviceEntity> deviceEntities;
        if (CollectionUtils.isNotEmpty(filterIds)) {
            deviceEntities = hibernateDeviceDao.findByIdList(filterIds, entityManager);
        } else {
            deviceEntities = hibernateDeviceDao.find(entityManager);
        }
        return convertToDtoListUsingCachedValues(deviceEntities, getMinimalData);
    }

    /**
     * Loads the devices of one rack fully converted and applies the query to them in memory.
     */
    public QueryResult<DeviceDto> getDevicesByRackId(String rackId, Query query) {
        List<DeviceDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<DeviceEntity> deviceEntities;
            deviceEntities = hibernateDeviceDao.findByRack(rackId, em);
            return convertToDtoListUsingCachedValues(deviceEntities, false);
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Exports the device together with its associated dashboard through the template mapping
     * service. Returns null when the device does not exist. copyName gives the template the
     * device's name.
     */
    private DeviceDto getDeviceAsTemplate(String deviceId, boolean copyName) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            DeviceDto deviceTemplateDto = null;
            DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceId, em);
            if (deviceEntity != null) {
                DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(DashboardService.DashboardAssociationType.DEVICE, deviceEntity.getId());
                deviceTemplateDto = deviceTemplateMappingService.exportTemplate(deviceEntity, dashboardDto);
            }
            // deviceEntity is known to be non-null here, because a template DTO is only produced
            // when the entity was found.
            if (deviceTemplateDto != null && copyName) {
                deviceTemplateDto.setName(deviceEntity.getName());
            }
            return deviceTemplateDto;
        });
    }

    /**
     * Maps every device's "location/device" path, built by buildDevicePath, to its id. The keys
     * are case-insensitive, so "site a/pdu1" finds the entry for "Site A/PDU1".
     */
    CaseInsensitiveMap<String, String> getDevicePathToIdMap() {
        CaseInsensitiveMap<String, String> devicePathToIdMap = new CaseInsensitiveMap<String, String>();
        HibernateTransactionManager.execute(em -> {
            List<DeviceEntity> deviceEntities = hibernateDeviceDao.find(em);
            if (CollectionUtils.isNotEmpty(deviceEntities)) {
                deviceEntities.forEach(deviceEntity -> devicePathToIdMap.put(buildDevicePath(deviceEntity), deviceEntity.getId()));
            }
        });
        return devicePathToIdMap;
    }

    /**
     * Parses the CSV with the group path map so that group columns become group ids. Each parsed
     * row is then handled on its own: rows that failed parsing are reported, Modbus rows are
     * checked against earlier rows at the same IP, and name and location are required. Location
     * and contact names are resolved to ids, and a template is looked up by name. An existing
     * device with the same name in that location is updated; otherwise a new one is created.
     * Finally the device joins the listed groups. Row errors are recorded without stopping the
     * import.
     */
    public BatchResultDto importFromCsv(String csv, boolean applyPoints) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        Map<String, String> groupPathMap = groupService.getGroupPathMap();
        CommonCsvParser.CsvParseResult<DeviceDto> parseResult = deviceCsvParser.parseCsv(csv, groupPathMap);
        batchResultDto.setNumberMatched(parseResult.getRows().size());
        int numProcessed = 0;
        List<DeviceDto> devicesToApplyPoints = new ArrayList<>();
        // Holds the same instance monitor as exportToCsv and applyDeviceTemplate for the whole row
        // loop, so those calls see the state before or after the entire import. createDevice and
        // updateDevice also take the license lock inside this block.
        synchronized (this) {
            if (!parseResult.getRows().isEmpty()) {
                CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
                CaseInsensitiveMap<String, String> locationNameToIdMap = locationService.getLocationNameToIdMap();
                // Keyed by IP address and local to this import. It holds the network config of the
                // most recent Modbus row for each IP, so later rows at that IP are compared
                // against it.
                Map<String, NetworkConfigDto> modbusNetworkMap = new HashMap<>();
                for (CommonCsvParser.CsvParseResult.Row<DeviceDto> row : parseResult.getRows()) {
                    DeviceDto deviceDto = row.getDto();
                    try {
                        // Failed rows are reported with their row number and skipped by continue,
                        // so they never reach numProcessed.
                        if (row.failed()) {
                            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                            continue;
                        }
                        if (deviceDto == null) {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }
                        if (deviceDto.getNetworkConfig() != null && deviceDto.getNetworkConfig().getModbusConfig() != null) {
                            // The check runs before the put, so each row is compared with the
                            // previous row at the same IP and then takes its place. For example,
                            // if rows 2 and 5 share an IP but differ in poll frequency, row 5 is
                            // rejected.
                            validateModbusNetworkConfig(deviceDto, modbusNetworkMap);
                            modbusNetworkMap.put(deviceDto.getNetworkConfig().getIpAddress(), deviceDto.getNetworkConfig());
                        }
                        if (deviceDto.getName() == null || deviceDto.getName().trim().isEmpty()) {
                            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NAME);
                        }
                        if (deviceDto.getLocation() == null || deviceDto.getLocation().getName() == null) {
                            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SITE);
                        }

                        // The location and contact names from the CSV are turned into ids in
                        // place, using maps loaded once before the loop rather than a query per
                        // row.
                        locationService.setLocationIdFromNameLookup(deviceDto.getLocation(), locationNameToIdMap);
                        contactService.setContactIdFromNameLookup(deviceDto.getContact(), contactNameToIdMap);
                        DeviceTemplateDto deviceTemplateDto = null;
                        if (deviceDto.getDeviceTemplate() != null) {
                            // The CSV names the template; it is replaced by the stored template
                            // DTO so that createDevice gets a template id, and an unknown name
                            // fails the row.
                            deviceTemplateDto = deviceTemplateService.getDeviceTemplateByName(deviceDto.getDeviceTemplate().getName());
                            if (deviceTemplateDto == null) {
                                throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NAME_NOT_FOUND, deviceDto.getDeviceTemplate().getName());
                            }
                        }
                        if (deviceTemplateDto != null) {
                            deviceDto.setDeviceTemplate(deviceTemplateDto);
                        }
                        // Check to see if a device can be found in the selected location matching the name value in import file
                        DeviceDto existing = getDeviceByNameAndLocation(deviceDto.getName(), deviceDto.getLocation().getId());
                        // Point validation starts from the caller's applyPoints flag and is turned
                        // off when the relevant network config is missing or is Modbus. The
                        // relevant config is the existing device's when one is found, otherwise
                        // the row's own.
                        boolean isDevicePointsValidationNeeded = applyPoints;
                        NetworkConfigDto networkConfigDto = existing != null ? existing.getNetworkConfig() : deviceDto.getNetworkConfig();
                        if(networkConfigDto == null || NetworkProtocol.MODBUS == networkConfigDto.getNetworkProtocol()){
                            isDevicePointsValidationNeeded = false;
                        }
                        // The update path is taken only for existing devices that are not BACnet.
                        // A row naming an existing BACnet device falls through to createDevice,
                        // where the duplicate-name check in validateCreateUpdate rejects it and
                        // the row is reported as an error.
                        if (existing != null && (networkConfigDto == null || networkConfigDto.getNetworkProtocol() != NetworkProtocol.BACNET)) {
                            // The row's fields are copied onto the existing device only when the
                            // row asks for it through applyTemplate; KPI changes below are applied
                            // either way.
                            if (deviceDto.getApplyTemplate() != null && deviceDto.getApplyTemplate()) {
                                applyTemplateChangesToDevice(existing, deviceDto);
                            }
                            // KPI references in the row, such as a bare point name or
                            // "circuit/point", are resolved against the existing device's own
                            // points.
                            CaseInsensitiveMap<String, String> kpiReferenceToIdMap = getPointReferenceToPointIdMap(existing);
                            applyKpiTemplateChangesToDevice(existing, deviceDto, kpiReferenceToIdMap);
                            // submitJob is false; devices needing validation are collected and
                            // submitted as one batch after the loop.
                            updateDevice(existing, false);
                            batchResultDto.addInfoMessage(null, "Row " + row.getRowNumber(), "Device successfully updated.");
                            if (isDevicePointsValidationNeeded && NetworkProtocol.MODBUS != existing.getNetworkConfig().getNetworkProtocol()) {
                                devicesToApplyPoints.add(existing);
                            }
                            // The stored id is copied back so that the group membership step below
                            // targets the device that was actually updated.
                            deviceDto.setId(existing.getId());
                        } else {
                            // isDevicePointsValidationNeeded is passed as applyPoints. Inside
                            // createDevice this also decides whether template points are created
                            // directly, which happens when no validation job will follow.
                            DeviceDto created = createDevice(deviceDto, isDevicePointsValidationNeeded, false);
                            batchResultDto.addInfoMessage(null, "Row " + row.getRowNumber(), "Device successfully created.");
                            if (isDevicePointsValidationNeeded && NetworkProtocol.MODBUS != created.getNetworkConfig().getNetworkProtocol()) {
                                devicesToApplyPoints.add(created);
                            }
                            deviceDto.setId(created.getId());
                        }
                        // Check to see if the device needs to be added to any groups based
                        // on the group fields in the import file
                        if (deviceDto.getGroupIds() != null) {
                            // The same one-item list is reused for every group the row names.
                            GroupItemDto groupItemDto = new GroupItemDto();
                            groupItemDto.setId(deviceDto.getId());
                            groupItemDto.setType(GroupItemType.DEVICE);
                            List<GroupItemDto> groupItemList = new ArrayList<GroupItemDto>();
                            groupItemList.add(groupItemDto);
                            for (String groupId : deviceDto.getGroupIds()) {
                                groupService.addGroupItemsToGroup(groupId, groupItemList);
                            }
                        }
                        // Counted only when the whole row, including group membership, finishes
                        // without an exception.
                        numProcessed++;
                    } catch (Exception ex) {
                        // Falls back to the localized unknown-error text when the exception has no
                        // message, and labels the error with the row number.
                        String errorMessage = ex.getLocalizedMessage() == null ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
        }
        // The job is submitted only when the caller asked for point validation; the collected list
        // is empty otherwise.
        if (applyPoints) {
            JobBatchDto jobBatchDto = submitValidatePointsJobBatch(devicesToApplyPoints, LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_VALIDATE_UPDATE_DEVICE_POINTS));
            if (jobBatchDto != null) {
                batchResultDto.setJobBatchId(jobBatchDto.getId());
            }
        }
        batchResultDto.setNumberProcessed(numProcessed);
        return batchResultDto;
    }

    /**
     * Rows that share an IP must agree on poll enabled, poll frequency, retry count, response
     * timeout and, when both rows have a Modbus config, the RX process mode. These are the same
     * settings updateOverriddenSharedModbusProperties copies to every device at one IP.
     */
    private void validateModbusNetworkConfig(DeviceDto deviceDto, Map<String, NetworkConfigDto> modbusNetworkMap) {
        if (deviceDto.getNetworkConfig() != null && modbusNetworkMap.containsKey(deviceDto.getNetworkConfig().getIpAddress())) {
            // validate all configs are the same
            NetworkConfigDto previousNetworkConfigDto = modbusNetworkMap.get(deviceDto.getNetworkConfig().getIpAddress());
            if (!previousNetworkConfigDto.getPollEnabled().equals(deviceDto.getNetworkConfig().getPollEnabled()) ||
                    !previousNetworkConfigDto.getPollFrequency().equals(deviceDto.getNetworkConfig().getPollFrequency()) ||
                    !previousNetworkConfigDto.getRetryCount().equals(deviceDto.getNetworkConfig().getRetryCount()) ||
                    !previousNetworkConfigDto.getResponseTimeout().equals(deviceDto.getNetworkConfig().getResponseTimeout()) ||
                    (previousNetworkConfigDto.getModbusConfig() != null && deviceDto.getNetworkConfig().getModbusConfig() != null &&
                            previousNetworkConfigDto.getModbusConfig().getRxProcessMode() != deviceDto.getNetworkConfig().getModbusConfig().getRxProcessMode())) {
                throw new InvalidParameterException(MessageKeys.MODBUS_IMPORT_INCONSISTENT_NETWORK_CONFIG);
            }
        }
    }

    /**
     * The device list and the device-to-group-path map are read under the instance monitor, so an
     * export cannot see a CSV import half applied. The CSV itself is produced outside the lock.
     */
    public String exportToCsv(Query queryDto) throws IOException {
        QueryResult<DeviceDto> devices;
        Map<String, List<String>> deviceGroupPathMap;
        synchronized (this) {
            devices = getDevices(queryDto);
            deviceGroupPathMap = groupService.getDeviceIdToGroupPathMap();
        }
        return deviceCsvParser.convertToCsv(devices.getResults(), deviceGroupPathMap, queryDto.getApplyTemplate());
    }

    /**
     * Runs under the license lock. In one transaction it saves the DTO, rebuilds and sends the
     * device's Niagara component (without circuits), and patches circuit components when the name
     * or location changed. It then reloads the DTO in a new transaction and, when requested,
     * starts a validate-points job.
     */
    public DeviceDto updateDevice(DeviceDto deviceDto, boolean submitJob) {
        DeviceDto updatedDeviceDto;
        synchronized (DEVICE_LICENSE_RESERVATION_LOCK) {
            // A device with both a template and a network config is always validated with points,
            // so such a device needs an IP address and a resolvable template to be updated, even
            // when disabled.
            boolean applyPoints = deviceDto.getDeviceTemplate() != null && deviceDto.getNetworkConfig() != null;
            HibernateTransactionManager.execute(em -> {
                boolean isComponentPatchNeeded = updateDeviceInTransaction(deviceDto, applyPoints, em);
                // Update niagara component
                DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceDto.getId(), em);
                // The component is rebuilt from the entity as just saved, so Niagara receives the
                // stored values rather than the incoming DTO.
                NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDtoWithoutCircuits(deviceEntity);
                niagaraComponentService.updateNiagaraComponent(niagaraComponentDto);
                if (isComponentPatchNeeded) {
                    patchAssociatedNiagaraComponents(deviceEntity);
                }
            });
            // Reloaded after the transaction has finished, so the caller gets the stored state,
            // including values filled in by defaults.
            updatedDeviceDto = getDevice(deviceDto.getId());
            JobBatchDto jobBatchDto = null;
            // Batch callers pass submitJob false and submit their own combined job.
            if (submitJob && applyPoints) {
                jobBatchDto = submitValidatePointsJobBatch(Collections.singletonList(updatedDeviceDto), LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_UPDATE_DEVICE_POINTS));
            }
            if(jobBatchDto != null){
                updatedDeviceDto.setJobBatchId(jobBatchDto.getId());
            }
        }
        return updatedDeviceDto;
    }

    /**
     * The order of steps matters: load (a missing id throws), resolve the location, turn metadata
     * placeholders into point ids, validate, then compare name and location with the old entity
     * before overwriting it, save, and finally propagate shared Modbus or BACnet settings. Returns
     * whether circuit components need a Niagara patch.
     */
    boolean updateDeviceInTransaction(DeviceDto deviceDto, boolean applyPoints, EntityManager entityManager) {
        // Gather required entities
        DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceDto.getId(), entityManager);
        if (deviceEntity == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceDto.getId());
        }
        LocationEntity parentLocation = null;
        // A missing or blank location id leaves parentLocation null, and validateCreateUpdate then
        // rejects the update as missing a location.
        if (deviceDto.getLocation() != null && !StringUtils.isNullOrBlank(deviceDto.getLocation().getId())) {
            parentLocation = locationService.getLocationEntityById(deviceDto.getLocation().getId(), entityManager);
        }
        // Maps each of the device's point references, either a bare point name or "circuit/point",
        // to the point id, with case-insensitive lookup.
        CaseInsensitiveMap<String, String> pointReferenceToIdMap = getPointReferenceToPointIdMap(deviceDto);
        // With override true and the DTO as its own template, a description such as "{Feed
        // A/Voltage}" becomes "{<id of that point>}" when that reference exists on the device, so
        // stored metadata refers to point ids.
        applyMetadataPoints(deviceDto, deviceDto, true, pointReferenceToIdMap);

        // Validate update
        validateCreateUpdate(deviceDto, deviceEntity, parentLocation, applyPoints, entityManager);
        // Determine if the name or location has been changed
        boolean isComponentPatchNeeded = isNiagaraComponentPatchNeeded(deviceDto, deviceEntity);
        // Must follow the patch check above, which compares against the entity's old name and
        // location. It also runs the optimistic-locking version check before any field is copied.
        convertToExistingEntity(deviceDto, deviceEntity, parentLocation);
        // A failure in the DAO update is logged and rethrown, so nothing below runs.
        try {
            hibernateDeviceDao.update(deviceEntity, entityManager);
        } catch (Exception e) {
            EvoLogger.warning("Error updating device entity", e);
            // Runtime exceptions are rethrown unchanged so that callers keep their type, such as
            // InvalidParameterException; checked exceptions are wrapped.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
        if (deviceEntity.getNetworkConfig() != null) {
            // After a Modbus device is saved, its shared poll settings and RX process mode are
            // copied to every device at the same IP, including itself.
            if (deviceEntity.getNetworkConfig().getNetworkProtocol() == NetworkProtocol.MODBUS) {
                updateOverriddenSharedModbusProperties(deviceEntity, entityManager);
            }
            // After a BACnet device is saved, every other device with the same BACnet object id
            // receives its IP address and network number.
            if (deviceEntity.getNetworkConfig().getNetworkProtocol() == NetworkProtocol.BACNET) {
                updateInterConnectedBacnetDevice(deviceEntity, entityManager);
            }
        }
        return isComponentPatchNeeded;
    }

    /**
     * A patch is needed only when the device has circuits and either its name or its location id
     * differs from the stored entity. Devices without circuits always return false, because
     * updateDevice already sends the device's own component.
     */
    private boolean isNiagaraComponentPatchNeeded(DeviceDto deviceDto, DeviceEntity deviceEntity) {
        if (deviceDto != null && deviceEntity != null && !CollectionUtils.isEmpty(deviceEntity.getCircuits())) {
            boolean isTheSame = deviceDto.getName().equals(deviceEntity.getName()) &&
                    deviceDto.getLocation().getId().equals(deviceEntity.getLocation().getId());
            return !isTheSame;
        }
        return false;
    }

    private void patchAssociatedNiagaraComponents(DeviceEntity deviceEntity) {
        List<NiagaraComponentDto> componentsToPatch = new ArrayList<>();
        // Every circuit of the device is converted and sent in one patchNiagaraComponents call.
        for (CircuitEntity circuitEntity : deviceEntity.getCircuits()) {
            NiagaraComponentDto niagaraComponentDto = circuitService.convertToNiagaraComponentDto(circuitEntity);
            // Points are left out of the patch
            niagaraComponentDto.setInputPoints(null);
            niagaraComponentDto.setOutputPoints(null);
            componentsToPatch.add(niagaraComponentDto);
        }
        niagaraComponentService.patchNiagaraComponents(componentsToPatch);
    }

    /**
     * Applies one DTO, used as a template, to every device matched by a filtered query; a query
     * without a filter is rejected with QUERY_NULL_FILTER. For each device the template fields are
     * copied, KPIs are resolved against that device's own points, and the device is saved. Each
     * outcome is audited, and a failure is recorded without stopping the rest.
     */
    public BatchResultDto updateDevices(DeviceDto deviceDto, Query queryDto) {
        BatchResultDto result = new BatchResultDto();
        List<DeviceDto> devicesToApplyPoints = new ArrayList<>();
        if (deviceDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }
        if (queryDto != null && queryDto.getFilter() != null) {
            QueryResult<DeviceDto> queryResult = getDevices(queryDto);
            // numberMatched comes from the query's total count, while the loop walks only the
            // results the query returned.
            result.setNumberMatched(queryResult.getTotalCount());
            for (DeviceDto deviceDtoToUpdate : queryResult.getResults()) {
                try {
                    applyTemplateChangesToDevice(deviceDtoToUpdate, deviceDto);
                    CaseInsensitiveMap<String, String> pointReferenceToIdMap = getPointReferenceToPointIdMap(deviceDtoToUpdate);
                    applyKpiTemplateChangesToDevice(deviceDtoToUpdate, deviceDto, pointReferenceToIdMap);
                    // updateDevice works out its own point-validation need, so a matched device
                    // with a template and a network config must still pass the IP and template
                    // checks.
                    updateDevice(deviceDtoToUpdate, false);
                    result.increaseNumberProcessed();
                    // A device is queued for validation only when the change DTO carries a
                    // template; submitValidatePointsJobBatch then keeps only devices that have
                    // one.
                    if (deviceDto.getDeviceTemplate() != null) {
                        devicesToApplyPoints.add(deviceDtoToUpdate);
                    }
                    auditLogger.specialCustomAuditLog("updateDevices", "The device with name %s was updated", Map.of("name", deviceDtoToUpdate.getName()), AuditLoggerAspect.ApiCallStatus.SUCCESS);
                } catch (Exception e) {
                    result.addErrorMessage(String.valueOf(deviceDtoToUpdate.getId()), deviceDtoToUpdate.getName(), e.getMessage());
                    auditLogger.specialCustomAuditLog("updateDevices", "The update of device with name %s failed", Map.of("name", deviceDtoToUpdate.getName()), AuditLoggerAspect.ApiCallStatus.FAIL);
                }
            }
            JobBatchDto jobBatchDto = submitValidatePointsJobBatch(devicesToApplyPoints, LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_UPDATE_DEVICE_POINTS));
            if (jobBatchDto != null) {
                result.setJobBatchId(jobBatchDto.getId());
            }
        } else {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        return result;
    }

    /**
     * The source device must exist. The query must have a filter, and its results become a
     * destination id-to-name map that DashboardService uses to copy the source device's dashboard.
     */
    public BatchResultDto copyDeviceDashboard(Query queryDto, String deviceId) {
        if (StringUtils.isNullOrBlank(deviceId)) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SOURCE_ID);
        }
        if (!deviceExists(deviceId)) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
        }
        if (queryDto != null && queryDto.getFilter() != null) {
            QueryResult<DeviceDto> queryResult = getDevices(queryDto);
            Map<String, String> destinationDeviceIdToNameMap = new HashMap<String, String>();
            queryResult.getResults().forEach(deviceDto -> destinationDeviceIdToNameMap.put(deviceDto.getId(), deviceDto.getName()));
            return dashboardService.copyDashboard(DashboardService.DashboardAssociationType.DEVICE, deviceId, destinationDeviceIdToNameMap);
        }
        throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
    }

    /**
     * Copies point settings from a source device to every device matched by a filtered query,
     * matching points by name. A source with no output points is rejected up front. If two source
     * points share a name, the later one in the list wins in the name map.
     */
    public BatchResultDto copyDevicePointConfig(Query queryDto, String deviceId) {
        BatchResultDto batchResultDto = new BatchResultDto();
        if (StringUtils.isNullOrBlank(deviceId)) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SOURCE_ID);
        }
        DeviceDto sourceDevice = getDevice(deviceId);
        if (sourceDevice == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
        }
        if (queryDto == null || queryDto.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        CollectionDto collectionDto = collectionService.getCollection(sourceDevice.getCollectionId(), false);
        if (CollectionUtils.isEmpty(collectionDto.getOutputPoints())) {
            throw new InvalidParameterException(MessageKeys.DEVICE_SOURCE_MISSING_POINTS, sourceDevice.getName());
        }
        Map<String, PointDto> sourceDevicePointNameMap = new HashMap<>();
        for (PointDto pointDto : collectionDto.getOutputPoints()) {
            sourceDevicePointNameMap.put(pointDto.getName(), pointDto);
        }
        QueryResult<DeviceDto> queryResult = getDevices(queryDto);
        batchResultDto.setNumberMatched(queryResult.getResults().size());
        for (DeviceDto deviceDto : queryResult.getResults()) {
            try {
                copyDevicePointConfig(deviceDto, sourceDevicePointNameMap, batchResultDto);
                batchResultDto.increaseNumberProcessed();
            } catch (Exception e) {
                // The error recorded for the device is the generic unknown-error text; the actual
                // exception goes only to the log.
                batchResultDto.addErrorMessage(deviceDto.getId(), deviceDto.getName(), LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR));
                EvoLogger.warning("Error updating device point config", e);
            }
        }
        return batchResultDto;
    }


    /**
     * Builds a name map of the destination's points. For each source point name found there, the
     * alarm, warning and history configs and the SNMP normal-range limits are copied; names
     * missing on the destination become warnings. The whole collection is then saved once.
     */
    private void copyDevicePointConfig(DeviceDto destinationDeviceDto, Map<String, PointDto> sourceDevicePointNameMap, BatchResultDto batchResultDto) {
        CollectionDto collectionDto = collectionService.getCollection(destinationDeviceDto.getCollectionId(), false);

        Map<String, PointDto> destinationDevicePointNameMap = new HashMap<>();
        if (collectionDto.getOutputPoints() != null) {
            for (PointDto pointDto : collectionDto.getOutputPoints()) {
                destinationDevicePointNameMap.put(pointDto.getName(), pointDto);
            }
        }

        for (Map.Entry<String, PointDto> point : sourceDevicePointNameMap.entrySet()) {
            if (destinationDevicePointNameMap.containsKey(point.getKey())) {
                PointDto destinationPointDto = destinationDevicePointNameMap.get(point.getKey());
                PointDto sourcePointDto = point.getValue();

                // Only these fields are set on the template point handed to
                // pointService.applyTemplateChanges.
                PointDto template = new PointDto();
                template.setAlarmConfig(sourcePointDto.getAlarmConfig());
                template.setWarningConfig(sourcePointDto.getWarningConfig());
                template.setHistoryConfig(sourcePointDto.getHistoryConfig());
                if (sourcePointDto.getSnmpConfig() != null) {
                    // Only the normal range bounds and the out-of-normal limit are taken from the
                    // source's SNMP settings; no other SNMP point field is copied.
                    SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
                    snmpConfig.setNormalRangeMax(sourcePointDto.getSnmpConfig().getNormalRangeMax());
                    snmpConfig.setNormalRangeMin(sourcePointDto.getSnmpConfig().getNormalRangeMin());
                    snmpConfig.setOutOfNormalLimit(sourcePointDto.getSnmpConfig().getOutOfNormalLimit());
                    template.setSnmpConfig(snmpConfig);
                }

                pointService.applyTemplateChanges(destinationPointDto, template);
                batchResultDto.addInfoMessage(destinationDeviceDto.getId(), destinationDeviceDto.getName(), "Point configuration copied: " + point.getKey());
            } else {
                batchResultDto.addWarningMessage(destinationDeviceDto.getId(), destinationDeviceDto.getName(), "Point on source '" + point.getKey() + "' does not exist on destination.");
            }
        }
        // A single collection update persists all the point DTOs changed above for this
        // destination.
        collectionService.updateCollection(collectionDto, false);
    }

    /**
     * Reapplies a device's template to it under the instance monitor. With includeSnmpSync, the
     * device must be SNMP with an SNMP config: the template's point OIDs are normalized, read live
     * from the device, and the resulting map is passed to the mapping service. An empty or null
     * map rejects the call. The Niagara component is then rebuilt with circuits and sent.
     */
    public BatchResultDto applyDeviceTemplate(String id, boolean includeSnmpSync) {
        synchronized (this) {
            return HibernateTransactionManager.executeAndReturn(em -> {
                DeviceEntity deviceEntity = hibernateDeviceDao.findById(id, em);
                if (deviceEntity == null) {
                    throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, id);
                }
                if (deviceEntity.getDeviceTemplate() == null) {
                    throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NOT_ASSOCIATED, deviceEntity.getName());
                }
                Map<String, String> oidMap = null;
                if (includeSnmpSync) {
                    if (deviceEntity.getNetworkConfig() == null
                            || deviceEntity.getNetworkConfig().getNetworkProtocol() != NetworkProtocol.SNMP
                            || deviceEntity.getNetworkConfig().getSnmpConfig() == null) {
                        throw new InvalidParameterException(MessageKeys.SNMP_MISSING_CONFIG);
                    }
                    String templateId = deviceEntity.getDeviceTemplate().getId();
                    // The template is expanded to a device DTO so that its output points, and
                    // their OIDs, can be read.
                    DeviceDto deviceDtoTemplate = deviceTemplateService.getDeviceDtoFromTemplateInTransaction(templateId, em);
                    List<PointDto> pointsDto = deviceDtoTemplate.getCollection().getOutputPoints();
                    List<String> oidList = new ArrayList<>();
                    // Template points without an SNMP config contribute no OID.
                    pointsDto.forEach(point -> {
                        if (point.getSnmpConfig() != null) {
                            oidList.add(CommonUtils.normalizeOid(point.getSnmpConfig().getOid()));
                        }
                    });
                    // The device's stored SNMP settings are converted to a client config, with no
                    // cached values since only connection settings are needed.
                    SnmpConfig snmpConfig = SnmpConfigService
                            .convertDeviceSnmpConfigToSnmpConfig(convertNetworkConfigToDto(deviceEntity.getNetworkConfig(), deviceEntity.getCollection().getId(), null));
                    oidMap = SnmpClient.getOidMap(deviceEntity.getNetworkConfig().getIpAddress(), snmpConfig, oidList);
                    if (oidMap == null || oidMap.isEmpty()) {
                        throw new InvalidParameterException(MessageKeys.SNMP_MISSING_IDENTIFIERS, deviceEntity.getNetworkConfig().getIpAddress());
                    }
                }
                BatchResultDto batchResultDto = deviceTemplateMappingService.applyTemplate(deviceEntity, oidMap, em);

                // true prevents unit conversion when the collection is converted for the Niagara
                // component.
                NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDtoWithCircuits(deviceEntity.getId(), em, true);
                niagaraComponentService.updateNiagaraComponent(niagaraComponentDto);
                return batchResultDto;
            });
        }
    }

    /**
     * An unknown id is a no-op. Circuits and the associated dashboard are removed first. The
     * output points are captured before the device row is deleted so that their view entries can
     * still be removed afterwards. The Niagara component is deleted by the device's collection id.
     */
    public void deleteDevice(String id) {
        HibernateTransactionManager.execute(em -> {
            DeviceEntity deviceEntity = hibernateDeviceDao.findById(id, em);
            if (deviceEntity == null) {
                return;
            }
            // Delete the circuits on the device
            if (deviceEntity.getCircuits() != null) {
                for (CircuitEntity circuitEntity : deviceEntity.getCircuits()) {
                    circuitService.deleteCircuitInTransaction(circuitEntity, em);
                }
            }
            // Delete any dashboard associated with the device
            DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(DashboardService.DashboardAssociationType.DEVICE, id);
            if (dashboardDto != null) {
                dashboardService.deleteDashboardInTransaction(dashboardDto.getId(), em);
            }

            // Keep the device points so they can be removed from views
            List<PointEntity> pointsList = deviceEntity.getCollection().getOutputPoints();
            // Delete the device itself
            hibernateDeviceDao.delete(deviceEntity.getId(), em);
            //delete component on Niagara
            niagaraComponentService.deleteNiagaraComponent(deviceEntity.getCollection().getId());

            // Delete the device and its related points on views
            hibernateViewComponentDao.deleteIfExistInViews(id, em);
            // View entries are removed both for the device id itself and for each of its point
            // ids.
            pointsList.forEach(point -> hibernateViewComponentDao.deleteIfExistInViews(point.getId(), em));

        });
    }

    /**
     * Each deleteDevice call runs in its own transaction, so a failure on one device is recorded
     * and audited without undoing deletions already made for the others. A query without a filter
     * is rejected.
     */
    public BatchResultDto deleteDevices(Query queryDto) {
        BatchResultDto batchResultDto = new BatchResultDto();
        if (queryDto != null && queryDto.getFilter() != null) {
            QueryResult<DeviceDto> queryResult = getDevices(queryDto);
            batchResultDto.setNumberMatched(queryResult.getResults().size());
            for (DeviceDto deviceDto : queryResult.getResults()) {
                try {
                    deleteDevice(deviceDto.getId());
                    batchResultDto.increaseNumberProcessed();
                    auditLogger.specialCustomAuditLog("deleteDevices", "The device with name %s was deleted", Map.of("name", deviceDto.getName()), AuditLoggerAspect.ApiCallStatus.SUCCESS);
                } catch (Exception ex) {
                    batchResultDto.addErrorMessage(String.valueOf(deviceDto.getId()), deviceDto.getName(), ex.getMessage());
                    auditLogger.specialCustomAuditLog("deleteDevices", "The deletion of device with name %s failed", Map.of("name", deviceDto.getName()), AuditLoggerAspect.ApiCallStatus.FAIL);
                }
            }
        } else {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        return batchResultDto;
    }

    /**
     * The ping goes to the Niagara component identified by the device's collection id; an unknown
     * device id is rejected first.
     */
    public void pingDevice(String deviceId) {
        DeviceDto device = getDevice(deviceId);
        if (device == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
        }
        niagaraComponentService.pingNetworkedComponent(device.getCollectionId());
    }

    /**
     * Asks Niagara to poll the device's component immediately, addressed by its collection id.
     */
    public void forcePollDevice(String deviceId) {
        DeviceDto device = getDevice(deviceId);
        if (device == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
        }
        niagaraComponentService.forcePollNetworkedComponent(device.getCollectionId());
    }

    /**
     * Runs under the license lock. With a template, the template is expanded to a device DTO, the
     * user's fields are applied over it, and any network or protocol settings the template lacks
     * are filled from the user's DTO. For Modbus templates, missing shared settings are taken from
     * devices already at the IP and pushed back to all of them after the save. The dashboard is
     * tied to the new id, template points are created when no validation job will do it, and the
     * Niagara component is created.
     */
    private DeviceDto createDevice(DeviceDto deviceDto, boolean applyPoints, boolean submitJob) {
        DeviceDto createdDeviceDto;
        synchronized (DEVICE_LICENSE_RESERVATION_LOCK) {
            // Deeper processing within the hibernate transaction
            createdDeviceDto = HibernateTransactionManager.executeAndReturn(em -> {
                // Starts as the caller's DTO and is replaced by the template-derived DTO when a
                // template is given, so the steps below work on the merged result.
                DeviceDto deviceToCreate = deviceDto;
                boolean isModbusTemplate = false;
                // Generate missing data based on template if provided
                if (deviceDto.getDeviceTemplate() != null) {
                    // A template id that does not resolve is rejected.
                    DeviceDto deviceDtoFromTemplate = deviceTemplateService.getDeviceDtoFromTemplateInTransaction(deviceDto.getDeviceTemplate().getId(), em);
                    if (deviceDtoFromTemplate == null) {
                        throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ID_NOT_FOUND, deviceDto.getDeviceTemplate().getId());
                    }
                    // Update deviceDtoFromTemplate with user configured fields
                    applyTemplateChangesToDevice(deviceDtoFromTemplate, deviceDto);

                    NetworkConfigDto deviceDtoNetworkConfig = deviceDto.getNetworkConfig();
                    NetworkConfigDto deviceDtoFromTemplateNetworkConfig = deviceDtoFromTemplate.getNetworkConfig();
                    // Fill in networking fields the template doesn't provide
                    if (deviceDtoFromTemplateNetworkConfig == null && deviceDtoNetworkConfig != null) {
                        deviceDtoFromTemplate.setNetworkConfig(deviceDtoNetworkConfig);
                    }
                    if (deviceDtoNetworkConfig != null) {
                        if (deviceDtoFromTemplateNetworkConfig.getSnmpConfig() == null && deviceDtoNetworkConfig.getSnmpConfig() != null) {
                            // A protocol-specific config is taken from the user's DTO only when
                            // the template has none of that kind, so template settings win.
                            deviceDtoFromTemplateNetworkConfig.setSnmpConfig(deviceDtoNetworkConfig.getSnmpConfig());
                        }
                        if (deviceDtoFromTemplateNetworkConfig.getModbusConfig() == null && deviceDtoNetworkConfig.getModbusConfig() != null) {
                            deviceDtoFromTemplateNetworkConfig.setModbusConfig(deviceDtoNetworkConfig.getModbusConfig());
                        }
                        if (deviceDtoFromTemplateNetworkConfig.getBacnetConfig() == null && deviceDtoNetworkConfig.getBacnetConfig() != null) {
                            deviceDtoFromTemplateNetworkConfig.setBacnetConfig(deviceDtoNetworkConfig.getBacnetConfig());
                        }
                    }

                    // Modbus handling below is chosen from the template-derived network config,
                    // not the caller's.
                    if (deviceDtoFromTemplateNetworkConfig != null && NetworkProtocol.MODBUS == deviceDtoFromTemplateNetworkConfig.getNetworkProtocol()) {
                        isModbusTemplate = true;
                    }
                    deviceToCreate = deviceDtoFromTemplate;
                }

                LocationEntity parentLocation = null;
                // The location always comes from the caller's DTO, even when a template was
                // applied.
                if (deviceDto.getLocation() != null && !StringUtils.isNullOrBlank(deviceDto.getLocation().getId())) {
                    parentLocation = locationService.getLocationEntityById(deviceDto.getLocation().getId(), em);
                }
                if (isModbusTemplate) {
                    // Runs before validation so that poll settings left null are filled from a
                    // device already at the same IP.
                    updateSharedModbusProperties(deviceToCreate, em);
                }
                // A null existing device marks this as a create: a networked device needs a
                // template, the name must be new in its location, and an enabled networked device
                // needs a free license.
                validateCreateUpdate(deviceToCreate, null, parentLocation, applyPoints, em);

                // At this point the validation is finished, so create the device
                DeviceEntity deviceEntity = convertToNewEntity(deviceToCreate, parentLocation);
                hibernateDeviceDao.create(deviceEntity, em);
                if (isModbusTemplate) {
                    // Update properties based on the newly saved device entity
                    updateOverriddenSharedModbusProperties(deviceEntity, em);
                }
                // Create any provided dashboard
                if (deviceToCreate.getDashboard() != null) {
                    DashboardDto dashboardDto = deviceToCreate.getDashboard();
                    // The dashboard is tied to the new device's id before it is created in the
                    // same transaction.
                    dashboardService.relativizeDashboard(dashboardDto, DashboardService.DashboardAssociationType.DEVICE, deviceEntity.getId());
                    dashboardService.createDashboardInTransaction(dashboardDto, true, em);
                }

                // Converted before template points are applied; the method returns a fresh load at
                // the end rather than this DTO.
                DeviceDto created = convertToDto(deviceEntity, false);
                // Create points from the template when they won't be validated, and always for modbus templates
                if ((created.getDeviceTemplate() != null && !applyPoints) || isModbusTemplate) {
                    // A null OID map means the template's points are created without a live SNMP
                    // lookup.
                    deviceTemplateMappingService.applyTemplate(deviceEntity, null, em);
                }

                // The entity is reloaded by id, so the Niagara component includes the template
                // points just created and any circuits.
                NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDtoWithCircuits(deviceEntity.getId(), em);
                //creating NiagaraComponents
                niagaraComponentService.createNiagaraComponent(niagaraComponentDto);
                return created;
            });
            if (submitJob && applyPoints) {
                JobBatchDto jobBatchDto = submitValidatePointsJobBatch(Collections.singletonList(createdDeviceDto), LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_VALIDATE_DEVICE_POINTS));
                if (jobBatchDto != null) {
                    createdDeviceDto.setJobBatchId(jobBatchDto.getId());
                }
            }
        }
        // Reloads the device in a new transaction so that the returned DTO reflects everything
        // created above.
        return getDevice(createdDeviceDto.getId());
    }


    /**
     * Takes the first stored device at the same Modbus IP and copies its poll enabled, poll
     * frequency, response timeout and retry count into the DTO only where the DTO has null. For
     * example, a null frequency becomes the stored device's value, while a given frequency is
     * kept. The RX process mode is overwritten whenever the DTO has a Modbus config.
     */
    private void updateSharedModbusProperties(DeviceDto deviceDto, EntityManager em) {
        List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByModbusIp(deviceDto.getNetworkConfig().getIpAddress(), em);
        if (deviceDto.getNetworkConfig() != null && !deviceEntities.isEmpty()) {
            DeviceEntity deviceEntity = deviceEntities.get(0);
            if (deviceDto.getNetworkConfig().getPollEnabled() == null) {
                deviceDto.getNetworkConfig().setPollEnabled(deviceEntity.getNetworkConfig().getPollEnabled());
            }
            if (deviceDto.getNetworkConfig().getPollFrequency() == null) {
                deviceDto.getNetworkConfig().setPollFrequency(deviceEntity.getNetworkConfig().getPollFrequency());
            }
            if (deviceDto.getNetworkConfig().getResponseTimeout() == null) {
                deviceDto.getNetworkConfig().setResponseTimeout(deviceEntity.getNetworkConfig().getResponseTimeout());
            }
            if (deviceDto.getNetworkConfig().getRetryCount() == null) {
                deviceDto.getNetworkConfig().setRetryCount(deviceEntity.getNetworkConfig().getRetryCount());
            }
            if (deviceDto.getNetworkConfig().getModbusConfig() != null) {
                // Unlike the fields above, the RX process mode is taken from the stored device
                // even when the DTO already has one.
                deviceDto.getNetworkConfig().getModbusConfig().setRxProcessMode(deviceEntity.getNetworkConfig().getModbusConfig().getRxProcessMode());
            }
        }
    }

    /**
     * Copies this device's poll enabled, frequency, retry count, response timeout and RX process
     * mode onto every device at the same IP, itself included, and saves each one. This keeps all
     * devices at one address consistent.
     */
    private void updateOverriddenSharedModbusProperties(DeviceEntity device, EntityManager em) {
        List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByModbusIp(device.getNetworkConfig().getIpAddress(), em);
        for (DeviceEntity deviceEntity : deviceEntities) {
            deviceEntity.getNetworkConfig().setPollEnabled(device.getNetworkConfig().getPollEnabled());
            deviceEntity.getNetworkConfig().setPollFrequency(device.getNetworkConfig().getPollFrequency());
            deviceEntity.getNetworkConfig().setRetryCount(device.getNetworkConfig().getRetryCount());
            deviceEntity.getNetworkConfig().setResponseTimeout(device.getNetworkConfig().getResponseTimeout());
            deviceEntity.getNetworkConfig().getModbusConfig().setRxProcessMode(device.getNetworkConfig().getModbusConfig().getRxProcessMode());
            hibernateDeviceDao.update(deviceEntity, em);
        }
    }

    /**
     * Every device sharing this BACnet object id, other than the device itself (matched by id),
     * gets its IP address and network number and is saved.
     */
    private void updateInterConnectedBacnetDevice(DeviceEntity deviceEntity, EntityManager em) {
        List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByBacnetObjectId(deviceEntity.getNetworkConfig().getBacnetConfig().getObjectId(), em);
        for (DeviceEntity device : deviceEntities) {
            if (device.getId().equals(deviceEntity.getId())) {
                continue;
            }
            device.getNetworkConfig().setIpAddress(deviceEntity.getNetworkConfig().getIpAddress());
            device.getNetworkConfig().getBacnetConfig().setNetworkNumber(deviceEntity.getNetworkConfig().getBacnetConfig().getNetworkNumber());
            hibernateDeviceDao.update(device, em);
        }
    }

    /**
     * Checks a device template DTO: the protocol is required, the poll frequency must not be
     * negative, and the protocol configs, Modbus and BACnet ranges, enclosure layout and circuit
     * placement are validated. Name, location, duplicates and licenses are not checked here, and
     * circuit placement is always checked, unlike in validateCreateUpdate.
     */
    public void validateDeviceTemplate(DeviceDto deviceTemplateDto) {
        if (deviceTemplateDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }
        NetworkConfigDto networkConfigDto = deviceTemplateDto.getNetworkConfig();
        if (networkConfigDto.getNetworkProtocol() == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NETWORK_PROTOCOL);
        }
        if (networkConfigDto.getPollFrequency() != null && networkConfigDto.getPollFrequency() < 0) {
            throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POLL_FREQUENCY);
        }
        validateMixedNetworkConfig(networkConfigDto);
        validateModbusNetworkConfig(networkConfigDto);
        validateBacnetNetworkConfig(networkConfigDto);
        validateEnclosureProperties(deviceTemplateDto);
        validateCircuitPlacement(deviceTemplateDto);
    }

    /**
     * A null existingDevice means a create. Checks run in order and the first failure throws.
     * Besides checking, the method changes the DTO, replacing missing or unknown alarm classes
     * with defaults before the entity mapping reads their ids.
     */
    private void validateCreateUpdate(DeviceDto deviceDto, DeviceEntity existingDevice, LocationEntity locationEntity, boolean validatePoints, EntityManager em) {
        // Validate general fields
        if (deviceDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }
        if (StringUtils.isNullOrBlank(deviceDto.getName())) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NAME);
        }
        if (locationEntity == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_LOCATION);
        }
        // Contact existence is checked by ContactService.
        contactService.validateExists(deviceDto.getContact());
        if (deviceDto.getEnabled() == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_ENABLED);
        }
        boolean networkConfigSet = deviceDto.getNetworkConfig() != null;
        // A template counts only when it has a non-blank id.
        boolean deviceTemplateSet = deviceDto.getDeviceTemplate() != null && !StringUtils.isNullOrBlank(deviceDto.getDeviceTemplate().getId());
        // Validate network config fields if set
        if (networkConfigSet) {
            NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
            if (networkConfigDto.getNetworkProtocol() == null) {
                throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NETWORK_PROTOCOL);
            }
            // The network protocol is fixed once the device exists. Any change between SNMP,
            // Modbus and BACnet, or adding one to a device stored without one, is rejected.
            if (existingDevice != null && (existingDevice.getNetworkConfig() == null || networkConfigDto.getNetworkProtocol() != existingDevice.getNetworkConfig().getNetworkProtocol())) {
                throw new InvalidParameterException(MessageKeys.DEVICE_CANNOT_CHANGE_NETWORK_PROTOCOL);
            }
            // A blank IP address is allowed only for disabled devices.
            if (StringUtils.isNullOrBlank(networkConfigDto.getIpAddress()) && Boolean.TRUE.equals(deviceDto.getEnabled())) {
                throw new InvalidParameterException(MessageKeys.DEVICE_ENABLED_WITHOUT_IP);
            }
            // With BACnet routing the address field is checked according to the MAC address type:
            // it must be a valid ETHERNET address when the type is ETHERNET, or a valid MSTP
            // address when it is MSTP. Without routing it must be a valid IP address.
            if (networkConfigDto.getIpAddress() != null) {
                if (NetworkUtils.hasBacnetRouting(networkConfigDto)) {
                    if (String.valueOf(BacnetAddress.MacAddressType.ETHERNET.getValue()).equals(networkConfigDto.getMacAddress())
                            && !NetworkUtils.isValidAddress(BacnetAddress.MacAddressType.ETHERNET, networkConfigDto.getIpAddress())) {
                        throw new InvalidParameterException(MessageKeys.MAC_INVALID_ADDRESS, networkConfigDto.getIpAddress());
                    }
                    if (String.valueOf(BacnetAddress.MacAddressType.MSTP.getValue()).equals(networkConfigDto.getMacAddress())
                            && !NetworkUtils.isValidAddress(BacnetAddress.MacAddressType.MSTP, networkConfigDto.getIpAddress())) {
                        throw new InvalidParameterException(MessageKeys.INVALID_ADDRESS, networkConfigDto.getIpAddress());
                    }
                } else if (!NetworkUtils.ipAddressIsValid(networkConfigDto.getIpAddress())) {
                    throw new InvalidParameterException(MessageKeys.IP_INVALID_ADDRESS, networkConfigDto.getIpAddress());
                }
            }
            // A null port passes and is filled by defaults for SNMP and Modbus; 0 or a negative
            // value is rejected.
            if (networkConfigDto.getPort() != null && networkConfigDto.getPort() < 1) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_PORT);
            }
            AlarmClassDto alarmClass = networkConfigDto.getAlarmClass();
            // A missing or unknown alarm class is replaced with the default rather than rejected,
            // because convertToExistingEntity reads the alarm class id without a null check.
            if (alarmClass == null || !alarmClassService.alarmClassExists(alarmClass.getId(), em)) {
                EvoLogger.warning("Incorrect or missing alarm class in template, setting alarm config for networkConfig id = " + networkConfigDto.getId() + " to default alarm class");
                networkConfigDto.setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
            }
            // Validate polling fields if set
            if (networkConfigDto.getPollFrequency() != null && networkConfigDto.getPollFrequency() < 0) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POLL_FREQUENCY);
            }
            validateMixedNetworkConfig(networkConfigDto);
            validateSnmpNetworkConfig(networkConfigDto, existingDevice, em);
            validateModbusNetworkConfig(networkConfigDto);
            validateBacnetNetworkConfig(networkConfigDto);
        }
        DeviceTemplateDto deviceTemplate = null;
        if (deviceTemplateSet) {
            // The device's protocol must equal the template's protocol.
            deviceTemplate = deviceTemplateService.getDeviceTemplateInTransaction(deviceDto.getDeviceTemplate().getId(), em);
            if (deviceDto.getNetworkConfig() != null && deviceDto.getNetworkConfig().getNetworkProtocol() != deviceTemplate.getNetworkProtocol()) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_TEMPLATE_NETWORK_PROTOCOL);
            }
        }
        // Point validation needs a networked device with a template id, a non-blank IP address and
        // a template that resolves.
        if (validatePoints) {
            // Validating points needs a networked device with a template
            if (!networkConfigSet || !deviceTemplateSet) {
                throw new InvalidParameterException(MessageKeys.DEVICE_VALIDATE_POINTS_NOT_NETWORKED);
            }
            if (StringUtils.isNullOrBlank(deviceDto.getNetworkConfig().getIpAddress())) {
                throw new InvalidParameterException(MessageKeys.DEVICE_VALIDATE_POINTS_MISSING_IP);
            }
            if (deviceTemplate == null) {
                throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ID_NOT_FOUND, deviceDto.getDeviceTemplate().getId());
            }
        }
        // New networked devices require a template
        if (networkConfigSet && existingDevice == null && !deviceTemplateSet) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_TEMPLATE);
        }
        // Name uniqueness is per location; on update the device's own record is allowed to match.
        DeviceEntity deviceByName = hibernateDeviceDao.findByNameAndLocation(deviceDto.getName(), deviceDto.getLocation().getId(), em);
        if (deviceByName != null && (existingDevice == null || !deviceByName.getId().equals(existingDevice.getId()))) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ALREADY_EXISTS);
        }
        validateEnclosureProperties(deviceDto);
        if (deviceDto.getCircuits() != null && existingDevice != null) {
            // Only validate circuit placement on update (not create)
            validateCircuitPlacement(deviceDto);
        }
        // A license is needed only when the device ends up enabled and is either a new networked
        // device or an existing networked device that was disabled. For example, editing an
        // already enabled device needs no check, while enabling a disabled networked one does. An
        // existing device stored without a network config never triggers the check.
        boolean licenseValidationNeeded =
                Boolean.TRUE.equals(deviceDto.getEnabled()) &&
                        ((existingDevice == null && deviceDto.getNetworkConfig() != null) ||
                                (existingDevice != null && existingDevice.getNetworkConfig() != null && !Boolean.TRUE.equals(existingDevice.getEnabled())));
        if (licenseValidationNeeded) {
            licenseService.validateDeviceLicenseAvailable();
        }
    }

    /**
     * At most one of the SNMP, Modbus and BACnet configs may be present, and any present one must
     * match the protocol. For example, MODBUS with a BACnet config is rejected, as are SNMP and
     * Modbus configs together. A null protocol with a single config passes this check.
     */
    private void validateMixedNetworkConfig(NetworkConfigDto networkConfigDto) {
        NetworkProtocol networkProtocol = networkConfigDto.getNetworkProtocol();
        boolean snmpConfigSet = networkConfigDto.getSnmpConfig() != null;
        boolean modbusConfigSet = networkConfigDto.getModbusConfig() != null;
        boolean bacnetConfigSet = networkConfigDto.getBacnetConfig() != null;
        if ((
                snmpConfigSet ?
                        (modbusConfigSet || bacnetConfigSet) :
                        (modbusConfigSet && bacnetConfigSet))
                || (networkProtocol == NetworkProtocol.SNMP && (modbusConfigSet || bacnetConfigSet)) || (networkProtocol == NetworkProtocol.MODBUS && (snmpConfigSet || bacnetConfigSet)) || (networkProtocol == NetworkProtocol.BACNET && (snmpConfigSet || modbusConfigSet))) {
            // only one protocol specific config is allowed, and it must match the protocol
            throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_SNMP_MODBUS_BACNET);
        }
    }

    /**
     * Missing or unknown trap alarm classes fall back to the info alarm class. The version is
     * required, and V3 needs a user name. The V3 passwords are checked only when they must be
     * present, see below.
     */
    private void validateSnmpNetworkConfig(NetworkConfigDto networkConfigDto, DeviceEntity existingDevice, EntityManager em) {
        if (networkConfigDto.getNetworkProtocol() == NetworkProtocol.SNMP && networkConfigDto.getSnmpConfig() != null) {
            SnmpNetworkConfigDto snmpConfig = networkConfigDto.getSnmpConfig();
            AlarmClassDto trapAlarmClass = snmpConfig.getTrapAlarmClass();
            // Fall back to the info alarm class when the trap alarm class is missing or unknown
            if (trapAlarmClass == null || !alarmClassService.alarmClassExists(trapAlarmClass.getId(), em)) {
                EvoLogger.warning("Incorrect or missing trap alarm class in template, setting to use default alarm class");
                snmpConfig.setTrapAlarmClass(alarmClassService.getInfoAlarmClassDto());
            }

            if (snmpConfig.getVersion() == null) {
                throw new InvalidParameterException(MessageKeys.SNMP_MISSING_VERSION);
            }
            if (SnmpVersion.V3 == snmpConfig.getVersion()) {
                if (StringUtils.isNullOrBlank(snmpConfig.getV3UserName())) {
                    throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_USERNAME);
                }
                // The auth password is required, and must be at least 8 characters after trimming,
                // when the auth protocol is not NONE and either the device is new, the stored
                // device has no SNMP config, or it has no stored password and one is being
                // supplied. An update that omits an already stored password is not checked, and
                // convertToExistingEntity keeps the stored one. For example, " abc1234 " trims to
                // 7 characters and is rejected.
                if (snmpConfig.getV3AuthProtocol() != null && snmpConfig.getV3AuthProtocol() != SnmpV3Authentication.NONE &&
                        (existingDevice == null ||
                                existingDevice.getNetworkConfig().getSnmpConfig() == null ||
                                (existingDevice.getNetworkConfig().getSnmpConfig().getV3AuthPassword() == null && snmpConfig.getV3AuthPassword() != null))) {
                    if (StringUtils.isNullOrBlank(snmpConfig.getV3AuthPassword())) {
                        throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_AUTH_PASSWORD);
                    } else if (snmpConfig.getV3AuthPassword().trim().length() < 8) {
                        throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_AUTH_PASSWORD, 8);
                    }
                }

                // Same rule as for the auth password, applied to the privacy protocol and privacy
                // password.
                if (snmpConfig.getV3PrivacyProtocol() != null && snmpConfig.getV3PrivacyProtocol() != SnmpV3Privacy.NONE &&
                        (existingDevice == null ||
                                existingDevice.getNetworkConfig().getSnmpConfig() == null ||
                                (existingDevice.getNetworkConfig().getSnmpConfig().getV3PrivacyPassword() == null && snmpConfig.getV3PrivacyPassword() != null))) {
                    if (StringUtils.isNullOrBlank(snmpConfig.getV3PrivacyPassword())) {
                        throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_PRIVACY_PASSWORD);
                    } else if (snmpConfig.getV3PrivacyPassword().trim().length() < 8) {
                        throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_PRIVACY_PASSWORD, 8);
                    }
                }
            }
        }
    }

    private void validateModbusNetworkConfig(NetworkConfigDto networkConfigDto) {
        if (NetworkProtocol.MODBUS == networkConfigDto.getNetworkProtocol()
                && networkConfigDto.getModbusConfig() != null) {

            ModbusNetworkConfigDto modbusConfig = networkConfigDto.getModbusConfig();

            // A null device address passes; otherwise it must be between 0 and 255 inclusive, so
            // 256 or -1 are rejected.
            if (modbusConfig.getDeviceAddress() != null
                    && (modbusConfig.getDeviceAddress() < 0 ||
                    modbusConfig.getDeviceAddress() > 255)) {
                // device address must be in range 0 to 255
                throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_ADDRESS);
            }
        }
    }

    private void validateBacnetNetworkConfig(NetworkConfigDto networkConfigDto) {
        if (NetworkProtocol.BACNET == networkConfigDto.getNetworkProtocol()
                && networkConfigDto.getBacnetConfig() != null) {
            BacnetNetworkConfigDto bacnetConfig = networkConfigDto.getBacnetConfig();
            // validate network number is in range 1 to 65535
            if (bacnetConfig.getNetworkNumber() != null &&
                    (bacnetConfig.getNetworkNumber() < 1 || bacnetConfig.getNetworkNumber() > 65535)) {
                throw new InvalidParameterException(MessageKeys.BACNET_INVALID_NETWORK_NUMBER);
            }
            // validate object id is in range 0 to 4194302
            if (bacnetConfig.getObjectId() != null &&
                    (bacnetConfig.getObjectId() < 0 || bacnetConfig.getObjectId() > 4194302)) {
                throw new InvalidParameterException(MessageKeys.BACNET_INVALID_OBJECT_ID);
            }
        }
    }

    /**
     * Each circuit is checked by CircuitService. The first failure stops the loop and is rethrown
     * with the circuit's name, keeping the original exception as its cause.
     */
    private void validateCircuitPlacement(DeviceDto deviceDto) {
        // Validate that each circuit can be placed on the device
        if (CollectionUtils.isNotEmpty(deviceDto.getCircuits())) {
            for (CircuitDto circuitDto : deviceDto.getCircuits()) {
                try {
                    circuitService.validateCircuitPlacement(circuitDto, deviceDto);
                } catch (InvalidParameterException e) {
                    throw new InvalidParameterException(MessageKeys.DEVICE_CANNOT_PLACE_CIRCUIT, e, circuitDto.getName());
                }
            }
        }
    }

    /**
     * Positions must not be negative and columns must be at least 1. With positions above 0 and
     * more than one column, positions must divide evenly by columns and each column's share must
     * divide evenly by the phase count. For example, 42 positions in 2 columns with a phase count
     * of 3 give 21 per column and pass, while 40 give 20 and fail.
     */
    private void validateEnclosureProperties(DeviceDto deviceDto) {
        Integer positions = deviceDto.getEnclosurePositions();
        Integer columns = deviceDto.getEnclosureColumns();
        int phaseCount = Phase.getPhaseCount(deviceDto.getEnclosurePhase());
        if (positions != null && positions < 0) {
            throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POSITIONS);
        }
        if (columns != null && columns < 1) {
            throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_COLUMNS);
        }
        if (positions != null && columns != null && positions > 0 && columns > 1) {
            if (positions % columns != 0) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_COLUMN_POSITIONS);
            }
            int positionsPerColumn = positions / columns;
            if (positionsPerColumn % phaseCount != 0) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_COLUMN_PHASES);
            }
        }
        if (deviceDto.getEnclosureLayout() != null) {
            String[] enclosureLayout = deviceDto.getEnclosureLayout().split(ENCLOSURE_LAYOUT_DELIMITER);
            // A layout requires positions to be set and equal to the number of labels.
            if (positions == null || positions != enclosureLayout.length) {
                throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_LAYOUT_NAME);
            }
            Set<String> labels = new HashSet<>();
            for (String label : enclosureLayout) {
                // Duplicate labels fail, so "A,B,A" is rejected. String.split drops trailing empty
                // strings, so "A,B," yields two labels.
                if (labels.contains(label)) {
                    throw new InvalidParameterException(MessageKeys.DEVICE_DUPLICATE_LAYOUT_NAME);
                }
                labels.add(label);
            }
        }
    }

    /**
     * Devices without a template are left out. Each job is named "<location name> <device name>"
     * and carries the device's IP address, or null without a network config. Returns null when
     * nothing remains, so callers only set a job batch id when a batch was created.
     */
    private JobBatchDto submitValidatePointsJobBatch(List<DeviceDto> devicesToApplyPoints, String batchName) {
        JobBatchDto createdJobBatchDto = null;
        if (CollectionUtils.isNotEmpty(devicesToApplyPoints)) {
            List<ValidatePointsJobDto> jobDtos = devicesToApplyPoints.stream()
                    .filter(deviceDto -> deviceDto.getDeviceTemplate() != null)
                    .map(deviceDto -> {
                        ValidatePointsJobDto job = new ValidatePointsJobDto();
                        job.setDeviceId(deviceDto.getId());
                        job.setName(deviceDto.getLocation().getName() + " " + deviceDto.getName());
                        job.setIpAddress(deviceDto.getNetworkConfig() != null ?
                                deviceDto.getNetworkConfig().getIpAddress() : null);
                        return job;
                    }).toList();
            if (!jobDtos.isEmpty()) {
                JobBatchDto jobBatchDto = new JobBatchDto();
                jobBatchDto.setBatchName(batchName);
                jobBatchDto.setBatchType(JobBatchType.VALIDATE_POINTS.name());
                jobBatchDto.setJobs(jobDtos);
                createdJobBatchDto = jobBatchService.createJobBatch(jobBatchDto);
            }
        }
        return createdJobBatchDto;
    }


    /**
     * Copies each template field onto the target through templateChangesSvc.setValue and merges
     * the contact association. A null target or template does nothing. The network config is
     * merged only when the target already has one, so a template never adds network settings to a
     * device without them.
     */
    public void applyTemplateChangesToDevice(DeviceDto toUpdate, DeviceDto template) {
        if (toUpdate == null || template == null) {
            return;
        }
        templateChangesSvc.setValue(template.getName(), toUpdate::setName);
        templateChangesSvc.setValue(template.getEnabled(), toUpdate::setEnabled);
        templateChangesSvc.setValue(template.getDeviceType(), toUpdate::setDeviceType);
        templateChangesSvc.setValue(template.getLocation(), toUpdate::setLocation);
        templateChangesSvc.setValue(template.getDeviceTemplate(), toUpdate::setDeviceTemplate);
        templateChangesSvc.setValue(template.getDescription(), toUpdate::setDescription);
        templateChangesSvc.setValue(template.getLocationDetail(), toUpdate::setLocationDetail);
        templateChangesSvc.setValue(template.getModelNumber(), toUpdate::setModelNumber);
        templateChangesSvc.setValue(template.getSerialNumber(), toUpdate::setSerialNumber);
        templateChangesSvc.setValue(template.getDateOfInstallation(), toUpdate::setDateOfInstallation);
        templateChangesSvc.setValue(template.getDateOfManufacture(), toUpdate::setDateOfManufacture);
        templateChangesSvc.setValue(template.getUrl(), toUpdate::setUrl);
        templateChangesSvc.setValue(template.getEnclosurePhase(), toUpdate::setEnclosurePhase);
        templateChangesSvc.setValue(template.getEnclosurePositions(), toUpdate::setEnclosurePositions);
        templateChangesSvc.setValue(template.getEnclosureColumns(), toUpdate::setEnclosureColumns);
        templateChangesSvc.setValue(template.getEnclosureLayout(), toUpdate::setEnclosureLayout);

        toUpdate.setContact(BeanMappingUtils.getUpdatedDtoAssociation(toUpdate.getContact(), template.getContact()));
        if (toUpdate.getNetworkConfig() != null) {
            toUpdate.setNetworkConfig(applyTemplateChangesToNetworkConfig(toUpdate.getNetworkConfig(), template.getNetworkConfig()));
        }
    }


    /**
     * Delegates to the DAO: devices whose trap alarm class is alarmClass are pointed at
     * defaultAlarmClass, within the caller's transaction.
     */
    void resetTrapAlarmClassInTransaction(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClass, EntityManager em) {
        hibernateDeviceDao.resetTrapAlarmClass(alarmClass, defaultAlarmClass, em);
    }

    /**
     * A null id or one shorter than 36 characters is ignored. Otherwise the point's live value is
     * read and stored through the DAO against that point id.
     */
    void setMetadataByPointId(String pointId, EntityManager entityManager) {
        String pointValue;
        if (pointId != null && pointId.length() >= 36) {
            pointValue = cachedValueService.getPointLiveValue(pointId);
            hibernateDeviceDao.setMetadataByPointId(pointId, pointValue, entityManager);
        }
    }

    /**
     * Scalar fields are copied onto the DTO that templateChangesSvc.setupDto provides. A
     * protocol-specific sub-config is merged only when toUpdate has that protocol and already
     * holds that sub-config.
     */
    private NetworkConfigDto applyTemplateChangesToNetworkConfig(NetworkConfigDto toUpdate, NetworkConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new NetworkConfigDto(), (networkConfig) -> {
            templateChangesSvc.setValue(template.getNetworkProtocol(), networkConfig::setNetworkProtocol);
            templateChangesSvc.setValue(template.getMacAddress(), networkConfig::setMacAddress);
            templateChangesSvc.setValue(template.getIpAddress(), networkConfig::setIpAddress);
            templateChangesSvc.setValue(template.getPort(), networkConfig::setPort);
            templateChangesSvc.setValue(template.isSecureConnectionEnabled(), networkConfig::setSecureConnectionEnabled);
            templateChangesSvc.setValue(template.getPollEnabled(), networkConfig::setPollEnabled);
            templateChangesSvc.setValue(template.getPollFrequency(), networkConfig::setPollFrequency);
            templateChangesSvc.setValue(template.getRetryCount(), networkConfig::setRetryCount);
            templateChangesSvc.setValue(template.getResponseTimeout(), networkConfig::setResponseTimeout);
            templateChangesSvc.setValue(template.getAlarmClass(), networkConfig::setAlarmClass);
            if (NetworkProtocol.SNMP == toUpdate.getNetworkProtocol() && toUpdate.getSnmpConfig() != null) {
                toUpdate.setSnmpConfig(applyTemplateChangesToSnmpConfig(toUpdate.getSnmpConfig(), template.getSnmpConfig()));
            }
            if (NetworkProtocol.MODBUS == toUpdate.getNetworkProtocol() && toUpdate.getModbusConfig() != null) {
                toUpdate.setModbusConfig(applyTemplateChangesToModbusConfig(toUpdate.getModbusConfig(), template.getModbusConfig()));
            }
            if (NetworkProtocol.BACNET == toUpdate.getNetworkProtocol() && toUpdate.getBacnetConfig() != null) {
                toUpdate.setBacnetConfig(applyTemplateChangesToBacnetConfig(toUpdate.getBacnetConfig(), template.getBacnetConfig()));
            }
        });
    }

    /**
     * Copies every SNMP field, including the V3 passwords and the trap alarm class, through the
     * same setupDto and setValue pattern.
     */
    private SnmpNetworkConfigDto applyTemplateChangesToSnmpConfig(SnmpNetworkConfigDto toUpdate, SnmpNetworkConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new SnmpNetworkConfigDto(), (snmpConfig) -> {
            templateChangesSvc.setValue(template.getVersion(), snmpConfig::setVersion);
            templateChangesSvc.setValue(template.getTransport(), snmpConfig::setTransport);
            templateChangesSvc.setValue(template.getPingOids(), snmpConfig::setPingOids);
            templateChangesSvc.setValue(template.getMibFile(), snmpConfig::setMibFile);
            templateChangesSvc.setValue(template.getCommunityString(), snmpConfig::setCommunityString);
            templateChangesSvc.setValue(template.getV3UserName(), snmpConfig::setV3UserName);
            templateChangesSvc.setValue(template.getV3AuthProtocol(), snmpConfig::setV3AuthProtocol);
            templateChangesSvc.setValue(template.getV3AuthPassword(), snmpConfig::setV3AuthPassword);
            templateChangesSvc.setValue(template.getV3PrivacyProtocol(), snmpConfig::setV3PrivacyProtocol);
            templateChangesSvc.setValue(template.getV3PrivacyPassword(), snmpConfig::setV3PrivacyPassword);
            templateChangesSvc.setValue(template.getTrapsEnabled(), snmpConfig::setTrapsEnabled);
            templateChangesSvc.setValue(template.getForcePollOnTrap(), snmpConfig::setForcePollOnTrap);
            templateChangesSvc.setValue(template.getTrapAlarmClass(), snmpConfig::setTrapAlarmClass);
        });
    }

    /**
     * Copies the Modbus addressing, ping, byte order and RX process mode fields through setupDto
     * and setValue.
     */
    private ModbusNetworkConfigDto applyTemplateChangesToModbusConfig(ModbusNetworkConfigDto toUpdate, ModbusNetworkConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new ModbusNetworkConfigDto(), (modbusConfig) -> {
            templateChangesSvc.setValue(template.getDeviceAddress(), modbusConfig::setDeviceAddress);
            templateChangesSvc.setValue(template.getPingAddress(), modbusConfig::setPingAddress);
            templateChangesSvc.setValue(template.getPingAddressDataType(), modbusConfig::setPingAddressDataType);
            templateChangesSvc.setValue(template.getPingAddressRegType(), modbusConfig::setPingAddressRegType);
            templateChangesSvc.setValue(template.getFloatByteOrder(), modbusConfig::setFloatByteOrder);
            templateChangesSvc.setValue(template.getLongByteOrder(), modbusConfig::setLongByteOrder);
            templateChangesSvc.setValue(template.getRxProcessMode(), modbusConfig::setRxProcessMode);
        });
    }

    /**
     * Only the BACnet network number and object id are carried over.
     */
    private BacnetNetworkConfigDto applyTemplateChangesToBacnetConfig(BacnetNetworkConfigDto toUpdate, BacnetNetworkConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new BacnetNetworkConfigDto(), (bacnetConfig) -> {
            templateChangesSvc.setValue(template.getNetworkNumber(), bacnetConfig::setNetworkNumber);
            templateChangesSvc.setValue(template.getObjectId(), bacnetConfig::setObjectId);
        });
    }

    /**
     * Returns true when any of the three KPIs was replaced. A template KPI with neither an id nor
     * a name resolves to null and clears that KPI on the device.
     */
    boolean applyKpiTemplateChangesToDevice(DeviceDto toUpdate, DeviceDto template, CaseInsensitiveMap<String, String> kpiReferenceToIdMap) {
        // Each KPI present on the template replaces the device's KPI; a KPI given only by
        // reference name is resolved to a point id through kpiReferenceToIdMap
        boolean updated = false;
        if (template.getKpi1() != null) {
            toUpdate.setKpi1(getKpiPoint(kpiReferenceToIdMap, template.getKpi1()));
            updated = true;
        }
        if (template.getKpi2() != null) {
            toUpdate.setKpi2(getKpiPoint(kpiReferenceToIdMap, template.getKpi2()));
            updated = true;
        }
        if (template.getKpi3() != null) {
            toUpdate.setKpi3(getKpiPoint(kpiReferenceToIdMap, template.getKpi3()));
            updated = true;
        }

        return updated;
    }

    /**
     * For description, model number and serial number, the text between the first "{" and the last
     * "}" is looked up in deviceMap (point reference to id), and the whole field becomes "{id}".
     * For example "Temp {Rack1/Inlet}" becomes "{<id>}", dropping the surrounding text. A field is
     * handled only when override is true or its display value is blank, and a reference not in the
     * map leaves it unchanged.
     */
    public boolean applyMetadataPoints(DeviceDto toUpdate, DeviceDto template, boolean override, CaseInsensitiveMap<String, String> deviceMap) {
        boolean updated = false;

        String groupName = "name";

        // regex for metadata field
        String regex = "\\{(?<" + groupName + ">.*)}";
        // description, model number, serial number
        if (template.getDescription() != null &&
                (override || StringUtils.isNullOrBlank(toUpdate.getDescriptionDisplay()))) {
            // Fetching point name from metadata
            List<String> descriptionPointName = StringUtils.getRegexNamedGroup(template.getDescription(), regex, groupName);

            if (!descriptionPointName.isEmpty() && deviceMap.containsKey(descriptionPointName.get(0))) {
                toUpdate.setDescription("{" + deviceMap.get(descriptionPointName.get(0)) + "}");
                updated = true;
            }
        }
        if (template.getModelNumber() != null &&
                (override || StringUtils.isNullOrBlank(toUpdate.getModelNumberDisplay()))) {

            List<String> modelNumberPointName = StringUtils.getRegexNamedGroup(template.getModelNumber(), regex, groupName);

            if (!modelNumberPointName.isEmpty() && deviceMap.containsKey(modelNumberPointName.get(0))) {
                toUpdate.setModelNumber("{" + deviceMap.get(modelNumberPointName.get(0)) + "}");
                updated = true;
            }
        }
        if (template.getSerialNumber() != null &&
                (override || StringUtils.isNullOrBlank(toUpdate.getSerialNumberDisplay()))) {

            List<String> serialNumberPointName = StringUtils.getRegexNamedGroup(template.getSerialNumber(), regex, groupName);

            if (!serialNumberPointName.isEmpty() && deviceMap.containsKey(serialNumberPointName.get(0))) {
                toUpdate.setSerialNumber("{" + deviceMap.get(serialNumberPointName.get(0)) + "}");
                updated = true;
            }
        }

        return updated;
    }

    /**
     * Mutates the DTO in place, clearing both V3 passwords. The V3AuthPasswordSet and
     * V3PrivacyPasswordSet flags from convertNetworkConfigToDto are kept. Null DTOs or configs are
     * skipped.
     */
    public static void hideDevicePasswords(DeviceDto deviceDto) {
        if (deviceDto != null) {
            NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
            if (networkConfigDto != null) {
                if (networkConfigDto.getSnmpConfig() != null) {
                    networkConfigDto.getSnmpConfig().setV3AuthPassword(null);
                    networkConfigDto.getSnmpConfig().setV3PrivacyPassword(null);
                }
            }
        }
    }

    /**
     * A point on a circuit is referenced as "<circuit name>/<point name>", for example
     * "Branch1/Current"; a point on the device itself is referenced by its name alone.
     */
    public String getDeviceKpiReference(PointEntity pointEntity) {
        if (pointEntity.getCollection().getCircuit() != null) {
            return pointEntity.getCollection().getCircuit().getName() + "/" + pointEntity.getName();
        } else {
            return pointEntity.getName();
        }
    }

    /**
     * Same reference format as the entity overload, so references built from DTOs and from
     * entities match.
     */
    public String getDeviceKpiReference(PointDto pointDto) {
        if (pointDto.getCircuit() != null) {
            return pointDto.getCircuit().getName() + "/" + pointDto.getName();
        } else {
            return pointDto.getName();
        }
    }


    /**
     * The stored device must be Modbus or have no network config, and the request must carry a
     * poll config action. Niagara is asked to compute poll configs for the request's collection id
     * and network config, and the result is saved on the stored device through updateDevice
     * without a job.
     */
    public void optimizePolling(String deviceId, DeviceDto deviceDto) {
        if (deviceDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }
        DeviceDto deviceToUpdate = getDevice(deviceId);
        if (deviceToUpdate == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
        }
        if (deviceToUpdate.getNetworkConfig() != null && deviceToUpdate.getNetworkConfig().getNetworkProtocol() != NetworkProtocol.MODBUS) {
            throw new InvalidParameterException(MessageKeys.COMPONENT_OPTIMIZE_ONLY_ON_MODBUS);
        }
        if (deviceDto.getNetworkConfig() == null || deviceDto.getNetworkConfig().getModbusConfig() == null || deviceDto.getNetworkConfig().getModbusConfig().getPollConfigAction() == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_OPTIMIZE_POLL_ACTION);
        }
        NiagaraComponentDto niagaraComponentDto = new NiagaraComponentDto();
        niagaraComponentDto.setId(deviceDto.getCollectionId());
        niagaraComponentDto.setNetworkConfig(deviceDto.getNetworkConfig());
        niagaraComponentDto = niagaraComponentService.optimizePolling(deviceDto.getCollectionId(), niagaraComponentDto);
        List<ModbusDevicePollConfigDto> modbusDevicePollConfigDtos = new ArrayList<>();
        // When Niagara returns no poll configs, an empty list is stored, which clears any existing
        // poll configs during entity mapping.
        if (niagaraComponentDto.getNetworkConfig() != null && niagaraComponentDto.getNetworkConfig().getModbusDevicePollConfigs() != null) {
            modbusDevicePollConfigDtos = niagaraComponentDto.getNetworkConfig().getModbusDevicePollConfigs();
        }
        if (deviceToUpdate.getNetworkConfig() != null) {
            deviceToUpdate.getNetworkConfig().setModbusDevicePollConfigs(modbusDevicePollConfigDtos);
        }
        updateDevice(deviceToUpdate, false);
    }

    /**
     * Loads the device's points through PointService and keys each id by its KPI reference;
     * duplicate references keep the later point.
     */
    private CaseInsensitiveMap<String, String> getPointReferenceToPointIdMap(DeviceDto device) {
        CaseInsensitiveMap<String, String> kpiReferenceToPointIdMap = new CaseInsensitiveMap<String, String>();

        QueryResult<PointDto> pointsByDeviceId = pointService.getPointsByDeviceId(device.getId(), null);
        for (PointDto pointDto : pointsByDeviceId.getResults()) {
            kpiReferenceToPointIdMap.put(getDeviceKpiReference(pointDto), pointDto.getId());
        }
        return kpiReferenceToPointIdMap;
    }

    /**
     * A new device gets a new collection linked back to it, and created fields are set on both.
     * KPIs are skipped by convertToExistingEntity because the new entity has no id yet.
     */
    private DeviceEntity convertToNewEntity(DeviceDto deviceDto, LocationEntity parentLocationEntity) {
        DeviceEntity deviceEntity = new DeviceEntity();
        deviceEntity.setCollection(new CollectionEntity());
        BeanMappingUtils.setDefaultCreatedFields(deviceEntity.getCollection());
        deviceEntity.getCollection().setDevice(deviceEntity);
        convertToExistingEntity(deviceDto, deviceEntity, parentLocationEntity);
        BeanMappingUtils.setDefaultCreatedFields(deviceEntity);
        return deviceEntity;
    }

    /**
     * Checks the optimistic-lock version first, then copies the DTO onto the entity. KPIs are set
     * only when the entity already has an id. SNMP passwords are overwritten only when supplied.
     * BACnet devices drop their poll frequency, retry count and timeout. The contact is always
     * replaced, so null clears it, while a null location or template keeps the stored one.
     * Defaults run last.
     */
    private void convertToExistingEntity(DeviceDto deviceDto, DeviceEntity deviceEntity, LocationEntity parentLocationEntity) {
        BeanMappingUtils.setDefaultUpdatedFields(deviceEntity);
        OptimisticLockingHelper.validateVersion(deviceDto, deviceEntity);
        deviceEntity.setName(deviceDto.getName());
        deviceEntity.setDeviceType(deviceDto.getDeviceType());
        deviceEntity.setEnabled(deviceDto.getEnabled());
        // set kpi points if the id exists
        if (deviceEntity.getId() != null) {
            collectionService.convertPointDtosToCollectionKpiEntities(deviceEntity.getCollection(), deviceDto.getKpi1(), deviceDto.getKpi2(), deviceDto.getKpi3());
        }
        NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
        if (networkConfigDto != null) {
            if (deviceEntity.getNetworkConfig() == null) {
                deviceEntity.setNetworkConfig(new NetworkConfigEntity());
            }
            NetworkConfigEntity networkConfigEntity = deviceEntity.getNetworkConfig();
            networkConfigEntity.setNetworkProtocol(networkConfigDto.getNetworkProtocol());
            networkConfigEntity.setMacAddress(networkConfigDto.getMacAddress());
            networkConfigEntity.setIpAddress(networkConfigDto.getIpAddress());
            networkConfigEntity.setSecureConnectionEnabled(networkConfigDto.isSecureConnectionEnabled());
            networkConfigEntity.setPort(networkConfigDto.getPort());
            // The alarm class is read without a null check; validateCreateUpdate guarantees one is
            // present.
            networkConfigEntity.setAlarmClass(BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, networkConfigDto.getAlarmClass().getId()));
            networkConfigEntity.setPollEnabled(networkConfigDto.getPollEnabled());
            networkConfigEntity.setPollFrequency(networkConfigDto.getPollFrequency());
            networkConfigEntity.setRetryCount(networkConfigDto.getRetryCount());
            networkConfigEntity.setResponseTimeout(networkConfigDto.getResponseTimeout());

            SnmpNetworkConfigDto snmpConfig = networkConfigDto.getSnmpConfig();
            if (NetworkProtocol.SNMP == networkConfigDto.getNetworkProtocol() && snmpConfig != null) {
                if (networkConfigEntity.getSnmpConfig() == null) {
                    networkConfigEntity.setSnmpConfig(new SnmpNetworkConfigEntity());
                }
                SnmpNetworkConfigEntity snmpConfigEntity = networkConfigEntity.getSnmpConfig();
                snmpConfigEntity.setVersion(snmpConfig.getVersion());
                snmpConfigEntity.setTransport(snmpConfig.getTransport());
                snmpConfigEntity.setPingOids(snmpConfig.getPingOids());
                snmpConfigEntity.setMibFile(snmpConfig.getMibFile());
                snmpConfigEntity.setCommunityString(snmpConfig.getCommunityString());
                snmpConfigEntity.setV3UserName(snmpConfig.getV3UserName());
                snmpConfigEntity.setV3AuthProtocol(snmpConfig.getV3AuthProtocol());
                if (snmpConfig.getV3AuthPassword() != null) {
                    // Only set password if it has a value, don't overwrite existing with null
                    snmpConfigEntity.setV3AuthPassword(snmpConfig.getV3AuthPassword());
                }
                snmpConfigEntity.setV3PrivacyProtocol(snmpConfig.getV3PrivacyProtocol());
                if (snmpConfig.getV3PrivacyPassword() != null) {
                    snmpConfigEntity.setV3PrivacyPassword(snmpConfig.getV3PrivacyPassword());
                }
                snmpConfigEntity.setTrapsEnabled(snmpConfig.getTrapsEnabled());
                snmpConfigEntity.setForcePollOnTrap(snmpConfig.getForcePollOnTrap());
                // The trap alarm class is guaranteed by validateSnmpNetworkConfig, which replaces
                // a missing one.
                snmpConfigEntity.setTrapAlarmClass(BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, snmpConfig.getTrapAlarmClass().getId()));
            }
            if (NetworkProtocol.MODBUS == networkConfigDto.getNetworkProtocol()) {
                ModbusNetworkConfigDto modbusConfig = networkConfigDto.getModbusConfig();
                if (modbusConfig != null) {
                    if (networkConfigEntity.getModbusConfig() == null) {
                        networkConfigEntity.setModbusConfig(new ModbusNetworkConfigEntity());
                    }

                    ModbusNetworkConfigEntity modbusConfigEntity = networkConfigEntity.getModbusConfig();
                    modbusConfigEntity.setDeviceAddress(modbusConfig.getDeviceAddress());
                    modbusConfigEntity.setPingAddress(modbusConfig.getPingAddress());
                    modbusConfigEntity.setPingAddressDataType(modbusConfig.getPingAddressDataType());
                    modbusConfigEntity.setPingAddressRegType(modbusConfig.getPingAddressRegType());
                    modbusConfigEntity.setFloatByteOrder(modbusConfig.getFloatByteOrder());
                    modbusConfigEntity.setLongByteOrder(modbusConfig.getLongByteOrder());
                    modbusConfigEntity.setRxProcessMode(modbusConfig.getRxProcessMode());
                }
                // Only a non-null list touches the stored poll configs; null leaves them as they
                // are.
                if (networkConfigDto.getModbusDevicePollConfigs() != null) {
                    convertDevicePollConfigsToExistingEntityList(networkConfigDto, networkConfigEntity);
                }
            }
            BacnetNetworkConfigDto bacnetConfig = networkConfigDto.getBacnetConfig();
            if (NetworkProtocol.BACNET == networkConfigDto.getNetworkProtocol() && bacnetConfig != null) {
                // These stay null because setDefaultEntityValues skips the poll frequency, retry
                // and timeout defaults for BACnet.
                networkConfigEntity.setPollFrequency(null);
                networkConfigEntity.setRetryCount(null);
                networkConfigEntity.setResponseTimeout(null);
                if (networkConfigEntity.getBacnetConfig() == null) {
                    networkConfigEntity.setBacnetConfig(new BacnetNetworkConfigEntity());
                }
                BacnetNetworkConfigEntity bacnetConfigEntity = networkConfigEntity.getBacnetConfig();
                bacnetConfigEntity.setNetworkNumber(bacnetConfig.getNetworkNumber());
                bacnetConfigEntity.setObjectId(bacnetConfig.getObjectId());
            }
        }
        // A null location keeps the entity's current location.
        if (parentLocationEntity != null) {
            deviceEntity.setLocation(parentLocationEntity);
        }
        ContactEntity contactEntity = null;
        if (deviceDto.getContact() != null) {
            contactEntity = BeanMappingUtils.getTransientEntity(ContactEntity.class, deviceDto.getContact().getId());
        }
        deviceEntity.setContact(contactEntity);
        if (deviceDto.getDeviceTemplate() != null) {
            deviceEntity.setDeviceTemplate(BeanMappingUtils.getTransientEntity(DeviceTemplateEntity.class, deviceDto.getDeviceTemplate().getId()));
        }
        deviceEntity.setDescription(deviceDto.getDescription());
        deviceEntity.setLocationDetail(deviceDto.getLocationDetail());
        deviceEntity.setModelNumber(deviceDto.getModelNumber());
        deviceEntity.setSerialNumber(deviceDto.getSerialNumber());
        // Dates are stored as epoch milliseconds from Date.getTime.
        deviceEntity.setDateOfInstallation(deviceDto.getDateOfInstallation() != null ? deviceDto.getDateOfInstallation().getTime() : null);
        deviceEntity.setDateOfManufacture(deviceDto.getDateOfManufacture() != null ? deviceDto.getDateOfManufacture().getTime() : null);
        deviceEntity.setUrl(deviceDto.getUrl());
        deviceEntity.setEnclosurePhase(deviceDto.getEnclosurePhase());
        deviceEntity.setEnclosurePositions(deviceDto.getEnclosurePositions());
        deviceEntity.setEnclosureColumns(deviceDto.getEnclosureColumns());
        deviceEntity.setEnclosureLayout(deviceDto.getEnclosureLayout());
        // Runs after every copy, so defaults fill only values that are still null.
        setDefaultEntityValues(deviceEntity);
    }

    /**
     * Indexes the stored poll configs by id, clears the list in place and rebuilds it in DTO
     * order. A blank id creates a new entity, a known id updates the stored one, and an unknown id
     * is rejected. Stored configs missing from the DTO are dropped. For example, stored {p1, p2}
     * and DTO [p2, new] give [p2 updated, new]. An empty DTO list leaves the cleared list empty.
     */
    private void convertDevicePollConfigsToExistingEntityList(NetworkConfigDto networkConfigDto, NetworkConfigEntity networkConfigEntity) {
        List<ModbusDevicePollConfigEntity> modbusDevicePollConfigEntityList = networkConfigEntity.getModbusDevicePollConfigs() != null ?
                networkConfigEntity.getModbusDevicePollConfigs() : new ArrayList<ModbusDevicePollConfigEntity>();
        Map<String, ModbusDevicePollConfigEntity> existingPollConfigEntityMap = new HashMap<>();
        modbusDevicePollConfigEntityList.forEach(modbusDevicePollConfigEntity -> existingPollConfigEntityMap.put(modbusDevicePollConfigEntity.getId(), modbusDevicePollConfigEntity));
        // Cleared only after indexing, so the stored entities are still reachable through the map.
        modbusDevicePollConfigEntityList.clear();
        if (CollectionUtils.isNotEmpty(networkConfigDto.getModbusDevicePollConfigs())) {
            // The same list instance is attached, whether it is the entity's original list or a
            // new one.
            networkConfigEntity.setModbusDevicePollConfigs(modbusDevicePollConfigEntityList);
            for (ModbusDevicePollConfigDto modbusDevicePollConfigDto : networkConfigDto.getModbusDevicePollConfigs()) {
                if (StringUtils.isNullOrBlank(modbusDevicePollConfigDto.getId())) {
                    modbusDevicePollConfigEntityList.add(convertToNewPollConfigEntity(modbusDevicePollConfigDto));
                } else {
                    if (existingPollConfigEntityMap.containsKey(modbusDevicePollConfigDto.getId())) {
                        convertToExistingPollConfigEntity(modbusDevicePollConfigDto, existingPollConfigEntityMap.get(modbusDevicePollConfigDto.getId()));
                        modbusDevicePollConfigEntityList.add(existingPollConfigEntityMap.get(modbusDevicePollConfigDto.getId()));
                    } else {
                        throw new InvalidParameterException(MessageKeys.MODBUS_POLL_CONFIG_DOES_NOT_BELONG, modbusDevicePollConfigDto.getId());
                    }
                }
            }
        }

    }

    /**
     * New poll config entities get their fields from the same copy as updates; no id is set here.
     */
    private ModbusDevicePollConfigEntity convertToNewPollConfigEntity(ModbusDevicePollConfigDto modbusDevicePollConfigDto) {
        ModbusDevicePollConfigEntity modbusDevicePollConfigEntity = new ModbusDevicePollConfigEntity();
        convertToExistingPollConfigEntity(modbusDevicePollConfigDto, modbusDevicePollConfigEntity);
        return modbusDevicePollConfigEntity;
    }

    /**
     * Copies every field of the DTO except its id, so an existing entity keeps its identity.
     */
    private void convertToExistingPollConfigEntity(ModbusDevicePollConfigDto modbusDevicePollConfigDto, ModbusDevicePollConfigEntity modbusDevicePollConfigEntity) {
        modbusDevicePollConfigEntity.setName(modbusDevicePollConfigDto.getName());
        modbusDevicePollConfigEntity.setEnabled(modbusDevicePollConfigDto.getEnabled());
        modbusDevicePollConfigEntity.setStartAddressType(modbusDevicePollConfigDto.getStartAddressType());
        modbusDevicePollConfigEntity.setStartAddressValue(modbusDevicePollConfigDto.getStartAddressValue());
        modbusDevicePollConfigEntity.setPollConfigDataType(modbusDevicePollConfigDto.getPollConfigDataType());
        modbusDevicePollConfigEntity.setConsecutivePointsToPoll(modbusDevicePollConfigDto.getConsecutivePointsToPoll());
        modbusDevicePollConfigEntity.setReadGroupSize(modbusDevicePollConfigDto.getReadGroupSize());
        modbusDevicePollConfigEntity.setReadStatusErrorCode(modbusDevicePollConfigDto.getReadStatusErrorCode());
        modbusDevicePollConfigEntity.setReadStatusErrorDescription(modbusDevicePollConfigDto.getReadStatusErrorDescription());
    }

    /**
     * Each setDefaultValue call passes the current value and a default, for enabled, poll and
     * alarm settings, then port and SNMP settings by protocol.
     */
    private void setDefaultEntityValues(DeviceEntity deviceEntity) {
        templateChangesSvc.setDefaultValue(deviceEntity::setEnabled, deviceEntity.getEnabled(), DEFAULT_DEVICE_ENABLED);
        NetworkConfigEntity networkConfigEntity = deviceEntity.getNetworkConfig();
        if (networkConfigEntity != null) {
            // Common defaults
            templateChangesSvc.setDefaultValue(networkConfigEntity::setPollEnabled, networkConfigEntity.getPollEnabled(), DEFAULT_POLL_ENABLED);
            // The default alarm class is a transient reference built from DEFAULT_ALARM_CLASS.
            templateChangesSvc.setDefaultValue(networkConfigEntity::setAlarmClass, networkConfigEntity.getAlarmClass(), BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_CLASS));
            // Defaults for non bacnet protocols
            if (networkConfigEntity.getNetworkProtocol() != NetworkProtocol.BACNET) {
                templateChangesSvc.setDefaultValue(networkConfigEntity::setPollFrequency, networkConfigEntity.getPollFrequency(), DEFAULT_POLL_FREQUENCY);
                templateChangesSvc.setDefaultValue(networkConfigEntity::setRetryCount, networkConfigEntity.getRetryCount(), DEFAULT_POLL_RETRY_COUNT);
                templateChangesSvc.setDefaultValue(networkConfigEntity::setResponseTimeout, networkConfigEntity.getResponseTimeout(), DEFAULT_RESPONSE_TIMEOUT);
            }
            // Protocol specific Defaults
            if (networkConfigEntity.getNetworkProtocol() == NetworkProtocol.SNMP) {
                templateChangesSvc.setDefaultValue(networkConfigEntity::setPort, networkConfigEntity.getPort(), DEFAULT_SNMP_PORT);
                if (networkConfigEntity.getSnmpConfig() != null) {
                    SnmpNetworkConfigEntity snmpConfigEntity = networkConfigEntity.getSnmpConfig();
                    templateChangesSvc.setDefaultValue(snmpConfigEntity::setTransport, snmpConfigEntity.getTransport(), DEFAULT_SNMP_TRANSPORT);
                    templateChangesSvc.setDefaultValue(snmpConfigEntity::setCommunityString, snmpConfigEntity.getCommunityString(), DEFAULT_SNMP_READ_COMMUNITY);
                    templateChangesSvc.setDefaultValue(snmpConfigEntity::setPingOids, snmpConfigEntity.getPingOids(), DEFAULT_PING_OIDS);
                    // The default trap alarm class is a transient reference by the id string given
                    // here.
                    templateChangesSvc.setDefaultValue(snmpConfigEntity::setTrapAlarmClass, snmpConfigEntity.getTrapAlarmClass(), BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, "Info Alarm Class"));
                }
            } else if (networkConfigEntity.getNetworkProtocol() == NetworkProtocol.MODBUS) {
                templateChangesSvc.setDefaultValue(networkConfigEntity::setPort, networkConfigEntity.getPort(), DEFAULT_MODBUS_PORT);
            }
        }
    }

    /**
     * Returns an empty list, never null, for null or empty input.
     */
    private List<DeviceDto> convertToDtoListUsingCachedValues(List<DeviceEntity> deviceEntities, boolean getMinimalData) {
        List<DeviceDto> deviceDtos = new ArrayList<>();
        if (CollectionUtils.isEmpty(deviceEntities)) {
            return deviceDtos;
        }
        for (DeviceEntity deviceEntity : deviceEntities) {
            deviceDtos.add(convertToDtoUsingCachedValues(deviceEntity, getMinimalData, null));
        }
        return deviceDtos;
    }

    public DeviceDto convertToDto(DeviceEntity deviceEntity, boolean getMinimalData) {
        return convertToDtoUsingCachedValues(deviceEntity, getMinimalData, null);
    }

    /**
     * Returns null for a null entity. Minimal conversion stops after id, name, enabled, layout,
     * collection id, status, location, path and type. Full conversion adds KPIs from the
     * collection's tagged points, circuit collection ids, contact, network config, template, the
     * stored metadata fields and their resolved display values. cachedValues is passed through to
     * every cached-value lookup.
     */
    public DeviceDto convertToDtoUsingCachedValues(DeviceEntity deviceEntity, boolean getMinimalData, CachedValuesDto cachedValues) {
        if (deviceEntity == null) {
            return null;
        }

        DeviceDto deviceDto = new DeviceDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(deviceEntity, deviceDto);
        deviceDto.setName(deviceEntity.getName());
        deviceDto.setEnabled(deviceEntity.getEnabled());
        deviceDto.setEnclosureLayout(deviceEntity.getEnclosureLayout());
        if (deviceEntity.getCollection() != null) {
            deviceDto.setCollectionId(deviceEntity.getCollection().getId());
            deviceDto.setStatus(cachedValueService.getComponentStatus(deviceEntity.getCollection().getId(), cachedValues));
        }
        deviceDto.setLocation(locationService.convertToDto(deviceEntity.getLocation(), false));
        // Path is built as location name / device name
        deviceDto.setPath(buildDevicePath(deviceEntity));
        deviceDto.setDeviceType(deviceEntity.getDeviceType());
        if (getMinimalData) {
            return deviceDto;
        }
        if (deviceEntity.getCollection() != null && CollectionUtils.isNotEmpty(deviceEntity.getCollection().getTaggedPoints())) {
            Map<String, PointDto> kpiTagPointDtoMap = collectionService.getCollectionTagPointMap(deviceEntity.getCollection(), CollectionTagType.KPI, true, cachedValues);
            deviceDto.setKpi1(kpiTagPointDtoMap.get(KpiTag.KPI1.name()));
            deviceDto.setKpi2(kpiTagPointDtoMap.get(KpiTag.KPI2.name()));
            deviceDto.setKpi3(kpiTagPointDtoMap.get(KpiTag.KPI3.name()));
        }

        if (deviceEntity.getCircuits() != null) {
            List<CircuitEntity> circuits = deviceEntity.getCircuits();
            List<String> circuitCollectionIds = new ArrayList<String>();
            for (CircuitEntity circuit : circuits) {
                circuitCollectionIds.add(circuit.getCollection().getId());
            }
            deviceDto.setCircuitCollectionIds(circuitCollectionIds);
        }
        deviceDto.setContact(contactService.convertToDto(deviceEntity.getContact()));
        // The collection is read without a null check here, so full conversion needs a collection.
        deviceDto.setNetworkConfig(convertNetworkConfigToDto(deviceEntity.getNetworkConfig(), deviceEntity.getCollection().getId(), cachedValues));
        deviceDto.setDeviceTemplate(deviceTemplateService.convertToDto(deviceEntity.getDeviceTemplate()));
        deviceDto.setDescription(deviceEntity.getDescription());
        deviceDto.setLocationDetail(deviceEntity.getLocationDetail());
        deviceDto.setModelNumber(deviceEntity.getModelNumber());
        deviceDto.setSerialNumber(deviceEntity.getSerialNumber());
        deviceDto.setDateOfInstallation(deviceEntity.getDateOfInstallation() != null ? new Date(deviceEntity.getDateOfInstallation()) : null);
        deviceDto.setDateOfManufacture(deviceEntity.getDateOfManufacture() != null ? new Date(deviceEntity.getDateOfManufacture()) : null);
        deviceDto.setUrl(deviceEntity.getUrl());
        deviceDto.setEnclosurePhase(deviceEntity.getEnclosurePhase());
        deviceDto.setEnclosurePositions(deviceEntity.getEnclosurePositions());
        deviceDto.setEnclosureColumns(deviceEntity.getEnclosureColumns());
        // Display values resolve a "{pointId}" field to that point's live value; plain text is
        // shown unchanged.
        deviceDto.setDescriptionDisplay(getMetadataValue(deviceEntity.getDescription()));
        deviceDto.setSerialNumberDisplay(getMetadataValue(deviceEntity.getSerialNumber()));
        deviceDto.setModelNumberDisplay(getMetadataValue(deviceEntity.getModelNumber()));
        return deviceDto;
    }

    /**
     * A device "PDU-1" in location "Site A" gives "Site A/PDU-1"; without a location the path is
     * just the device name.
     */
    String buildDevicePath(DeviceEntity deviceEntity) {
        StringBuilder pathBuilder = new StringBuilder();
        if (deviceEntity.getLocation() != null) {
            pathBuilder.append(deviceEntity.getLocation().getName()).append("/");
        }
        pathBuilder.append(deviceEntity.getName());
        return pathBuilder.toString();
    }

    /**
     * "{ab-12}" returns the live value of point ab-12, or "" when no value is cached. A string
     * with no match, such as "Rack 4", is returned unchanged, and null returns null.
     */
    private String getMetadataValue(String dtoValue) {
        if (dtoValue == null) {
            return null;
        }

        List<String> pointId = StringUtils.getRegexNamedGroup(dtoValue, METATDATA_POINT_ID_REGEX, METADATA_POINT_REGEX_GROUP_NAME);

        if (!pointId.isEmpty()) {
            String metadataValue = cachedValueService.getPointLiveValue(pointId.get(0));
            return metadataValue == null ? "" : metadataValue;
        } else {
            return dtoValue;
        }
    }

    /**
     * Returns null for a null entity. SNMP passwords are copied into the DTO, and each "Set" flag
     * is true only when a password is stored and its protocol is not NONE; a stored auth password
     * with protocol NONE gives false. The last successful poll comes from the cache by collection
     * id.
     */
    private NetworkConfigDto convertNetworkConfigToDto(NetworkConfigEntity networkConfigEntity, String collectionId, CachedValuesDto cachedValues) {
        if (networkConfigEntity == null) {
            return null;
        }
        NetworkConfigDto networkConfigDto = new NetworkConfigDto();
        networkConfigDto.setNetworkProtocol(networkConfigEntity.getNetworkProtocol());
        networkConfigDto.setMacAddress(networkConfigEntity.getMacAddress());
        networkConfigDto.setIpAddress(networkConfigEntity.getIpAddress());
        networkConfigDto.setPort(networkConfigEntity.getPort());
        networkConfigDto.setSecureConnectionEnabled(networkConfigEntity.isSecureConnectionEnabled());
        networkConfigDto.setPollEnabled(networkConfigEntity.getPollEnabled());
        networkConfigDto.setPollFrequency(networkConfigEntity.getPollFrequency());
        networkConfigDto.setRetryCount(networkConfigEntity.getRetryCount());
        networkConfigDto.setResponseTimeout(networkConfigEntity.getResponseTimeout());
        networkConfigDto.setLastSuccessfulPoll(cachedValueService.getLastSuccessfulPoll(collectionId, cachedValues));
        if (networkConfigEntity.getAlarmClass() != null) {
            networkConfigDto.setAlarmClass(alarmClassService.convertToDto(networkConfigEntity.getAlarmClass()));
        }
        SnmpNetworkConfigEntity snmpConfigEntity = networkConfigEntity.getSnmpConfig();
        if (NetworkProtocol.SNMP == networkConfigEntity.getNetworkProtocol() && snmpConfigEntity != null) {
            SnmpNetworkConfigDto snmpConfig = new SnmpNetworkConfigDto();
            snmpConfig.setVersion(snmpConfigEntity.getVersion());
            snmpConfig.setTransport(snmpConfigEntity.getTransport());
            snmpConfig.setPingOids(snmpConfigEntity.getPingOids());
            snmpConfig.setMibFile(snmpConfigEntity.getMibFile());
            snmpConfig.setCommunityString(snmpConfigEntity.getCommunityString());
            snmpConfig.setV3UserName(snmpConfigEntity.getV3UserName());
            snmpConfig.setV3AuthProtocol(snmpConfigEntity.getV3AuthProtocol());
            snmpConfig.setV3AuthPassword(snmpConfigEntity.getV3AuthPassword());
            // flag whether a password is set for the protocol in use
            snmpConfig.setV3AuthPasswordSet(snmpConfigEntity.getV3AuthPassword() != null && snmpConfigEntity.getV3AuthProtocol() != SnmpV3Authentication.NONE);
            snmpConfig.setV3PrivacyProtocol(snmpConfigEntity.getV3PrivacyProtocol());
            snmpConfig.setV3PrivacyPassword(snmpConfigEntity.getV3PrivacyPassword());
            snmpConfig.setV3PrivacyPasswordSet(snmpConfigEntity.getV3PrivacyPassword() != null && snmpConfigEntity.getV3PrivacyProtocol() != SnmpV3Privacy.NONE);
            snmpConfig.setTrapsEnabled(snmpConfigEntity.getTrapsEnabled());
            snmpConfig.setForcePollOnTrap(snmpConfigEntity.getForcePollOnTrap());
            snmpConfig.setTrapAlarmClass(alarmClassService.convertToDto(snmpConfigEntity.getTrapAlarmClass()));
            networkConfigDto.setSnmpConfig(snmpConfig);
        }
        if (NetworkProtocol.MODBUS == networkConfigEntity.getNetworkProtocol()) {
            ModbusNetworkConfigEntity modbusConfigEntity = networkConfigEntity.getModbusConfig();
            if (modbusConfigEntity != null) {
                ModbusNetworkConfigDto modbusConfig = new ModbusNetworkConfigDto();
                modbusConfig.setDeviceAddress(modbusConfigEntity.getDeviceAddress());
                modbusConfig.setPingAddress(modbusConfigEntity.getPingAddress());
                modbusConfig.setPingAddressDataType(modbusConfigEntity.getPingAddressDataType());
                modbusConfig.setPingAddressRegType(modbusConfigEntity.getPingAddressRegType());
                modbusConfig.setFloatByteOrder(modbusConfigEntity.getFloatByteOrder());
                modbusConfig.setLongByteOrder(modbusConfigEntity.getLongByteOrder());
                modbusConfig.setRxProcessMode(modbusConfigEntity.getRxProcessMode());
                networkConfigDto.setModbusConfig(modbusConfig);
            }
            if (networkConfigEntity.getModbusDevicePollConfigs() != null) {
                List<ModbusDevicePollConfigEntity> modbusDevicePollConfigEntities = networkConfigEntity.getModbusDevicePollConfigs();
                // A new list is built even when the stored list is empty, so the DTO distinguishes
                // an empty list from none.
                networkConfigDto.setModbusDevicePollConfigs(new ArrayList<>());
                for (ModbusDevicePollConfigEntity modbusDevicePollConfigEntity : modbusDevicePollConfigEntities) {
                    ModbusDevicePollConfigDto modbusDevicePollConfigDto = new ModbusDevicePollConfigDto();
                    modbusDevicePollConfigDto.setName(modbusDevicePollConfigEntity.getName());
                    modbusDevicePollConfigDto.setEnabled(modbusDevicePollConfigEntity.getEnabled());
                    modbusDevicePollConfigDto.setStartAddressType(modbusDevicePollConfigEntity.getStartAddressType());
                    modbusDevicePollConfigDto.setStartAddressValue(modbusDevicePollConfigEntity.getStartAddressValue());
                    modbusDevicePollConfigDto.setPollConfigDataType(modbusDevicePollConfigEntity.getPollConfigDataType());
                    modbusDevicePollConfigDto.setConsecutivePointsToPoll(modbusDevicePollConfigEntity.getConsecutivePointsToPoll());
                    modbusDevicePollConfigDto.setReadGroupSize(modbusDevicePollConfigEntity.getReadGroupSize());
                    modbusDevicePollConfigDto.setReadStatusErrorCode(modbusDevicePollConfigEntity.getReadStatusErrorCode());
                    modbusDevicePollConfigDto.setReadStatusErrorDescription(modbusDevicePollConfigEntity.getReadStatusErrorDescription());
                    networkConfigDto.getModbusDevicePollConfigs().add(modbusDevicePollConfigDto);
                }
            }

        }
        BacnetNetworkConfigEntity bacnetConfigEntity = networkConfigEntity.getBacnetConfig();
        if (NetworkProtocol.BACNET == networkConfigEntity.getNetworkProtocol() && bacnetConfigEntity != null) {
            BacnetNetworkConfigDto bacnetConfigDto = new BacnetNetworkConfigDto();
            bacnetConfigDto.setNetworkNumber(bacnetConfigEntity.getNetworkNumber());
            bacnetConfigDto.setObjectId(bacnetConfigEntity.getObjectId());
            networkConfigDto.setBacnetConfig(bacnetConfigDto);
        }

        return networkConfigDto;
    }

    /**
     * Uses unit conversion as usual.
     */
    NiagaraComponentDto convertToNiagaraComponentDtoWithoutCircuits(DeviceEntity deviceEntity) {
        return convertToNiagaraComponentDtoWithoutCircuits(deviceEntity, false);
    }

    /**
     * The builder gets the collection DTO, device name, location name and a display name of
     * "<location name> <device name>". It requires the device to have a location and a collection.
     */
    NiagaraComponentDto convertToNiagaraComponentDtoWithoutCircuits(DeviceEntity deviceEntity, boolean preventUnitConversion) {
        CollectionDto collectionDto = collectionService.convertToDto(deviceEntity.getCollection(), false, preventUnitConversion);
        NetworkConfigDto networkConfigDto = convertNetworkConfigToDto(deviceEntity.getNetworkConfig(), deviceEntity.getCollection().getId(), null);
        return new NiagaraComponentBuilder(
                collectionDto,
                deviceEntity.getName(),
                deviceEntity.getLocation().getName(),
                deviceEntity.getLocation().getName() + " " + deviceEntity.getName())
                .enabled(deviceEntity.getEnabled())
                .networkConfig(networkConfigDto)
                .deviceName(deviceEntity.getName())
                .build();
    }

    private NiagaraComponentDto convertToNiagaraComponentDtoWithCircuits(String id, EntityManager em) {
        return convertToNiagaraComponentDtoWithCircuits(id, em, false);
    }

    /**
     * Reloads the device by id, builds its component and adds one child component per circuit.
     */
    private NiagaraComponentDto convertToNiagaraComponentDtoWithCircuits(String id, EntityManager em, boolean preventUnitConversion) {
        DeviceEntity deviceEntity = hibernateDeviceDao.findById(id, em);
        NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDtoWithoutCircuits(deviceEntity, preventUnitConversion);
        if (CollectionUtils.isNotEmpty(deviceEntity.getCircuits())) {
            List<NiagaraComponentDto> childComponents = new ArrayList<>();
            for (CircuitEntity circuitEntity : deviceEntity.getCircuits()) {
                // Each circuit is pointed at this device instance before CircuitService converts
                // it.
                circuitEntity.setDevice(deviceEntity);
                NiagaraComponentDto circuitComponentDto = circuitService.convertToNiagaraComponentDto(circuitEntity);
                childComponents.add(circuitComponentDto);
            }
            niagaraComponentDto.setChildComponents(childComponents);
        }
        return niagaraComponentDto;
    }

    /**
     * Builds components without circuits for every device in the location; an empty location gives
     * an empty list.
     */
    List<NiagaraComponentDto> getNiagaraComponentDtosInLocation(String locationId, EntityManager entityManager) {
        List<NiagaraComponentDto> niagaraComponentDtos = new ArrayList<>();
        List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByLocation(locationId, entityManager);
        if (CollectionUtils.isNotEmpty(deviceEntities)) {
            deviceEntities.forEach(deviceEntity -> niagaraComponentDtos.add(convertToNiagaraComponentDtoWithoutCircuits(deviceEntity)));
        }
        return niagaraComponentDtos;
    }

    /**
     * Counted by the DAO in its own transaction.
     */
    long getEnabledNetworkedDeviceCount() {
        return HibernateTransactionManager.executeAndReturn(hibernateDeviceDao::getEnabledNetworkedDeviceCount);
    }

    /**
     * Use the kpiReferenceToIdMap for retrieving the id matching the name if no id is provided,
     * otherwise return the given point as it is
     */
    private PointDto getKpiPoint(CaseInsensitiveMap<String, String> kpiReferenceToIdMap, PointDto kpiPoint) {
        PointDto newKpiPoint = null;
        if (kpiPoint != null && (!StringUtils.isNullOrBlank(kpiPoint.getId()) || !StringUtils.isNullOrBlank(kpiPoint.getName()))) {
            // A KPI with no id is resolved by name through the reference map. For example, a name
            // of "Branch1/Power" gives a new DTO carrying only the matched id, while an unmatched
            // name logs a warning and returns null.
            if (StringUtils.isNullOrBlank(kpiPoint.getId())) {
                String pointId = kpiReferenceToIdMap.get(kpiPoint.getName());
                if (pointId != null) {
                    newKpiPoint = new PointDto();
                    newKpiPoint.setId(pointId);
                } else {
                    EvoLogger.warning("KPI point ID not found for point named: " + kpiPoint.getName());
                }
            } else {
                newKpiPoint = kpiPoint;
            }
        }
        return newKpiPoint;
    }

    public DeviceService(ContactService contactService, HibernateDeviceDao hibernateDeviceDao,
            @Lazy HibernateViewComponentDao hibernateViewComponentDao, JobBatchService jobBatchService,
            NiagaraComponentService niagaraComponentService, TemplateChangesService templateChangesSvc,
            @Lazy AlarmClassService alarmClassService, @Lazy CircuitService circuitService,
            @Lazy CollectionService collectionService, @Lazy DashboardService dashboardService,
            @Lazy DeviceCsvParser deviceCsvParser, @Lazy DeviceTemplateMappingService deviceTemplateMappingService,
            @Lazy DeviceTemplateService deviceTemplateService, @Lazy GroupService groupService,
            @Lazy LicenseService licenseService, @Lazy LocationService locationService, @Lazy PointService pointService,
            @Lazy AuditLoggerAspect auditLogger) {
        this.contactService = contactService;
        this.hibernateDeviceDao = hibernateDeviceDao;
        this.hibernateViewComponentDao = hibernateViewComponentDao;
        this.jobBatchService = jobBatchService;
        this.niagaraComponentService = niagaraComponentService;
        this.templateChangesSvc = templateChangesSvc;
        this.alarmClassService = alarmClassService;
        this.circuitService = circuitService;
        this.collectionService = collectionService;
        this.dashboardService = dashboardService;
        this.deviceCsvParser = deviceCsvParser;
        this.deviceTemplateMappingService = deviceTemplateMappingService;
        this.deviceTemplateService = deviceTemplateService;
        this.groupService = groupService;
        this.licenseService = licenseService;
        this.locationService = locationService;
        this.pointService = pointService;
        this.auditLogger = auditLogger;
    }
}
