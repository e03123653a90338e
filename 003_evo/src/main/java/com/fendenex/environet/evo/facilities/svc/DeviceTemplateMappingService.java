/*
 * Applies a device's template to the device inside the caller's transaction, and turns a device
 * back into template form. applyTemplate loads the template as a DTO and edits the device's
 * collection as a DTO. It flips the enabled flag of existing points by the OID map and appends the
 * missing template points. It may replace the KPI tags, then writes the DTO back into the entity.
 * After that it adds the missing circuits through addTemplateCircuits and flushes. exportTemplate
 * goes the other way and strips every instance field from the device, its points and circuits.
 * copyForDevice is the point copy that both directions and addTemplateCircuits share.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.templates.svc.DeviceTemplateService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Maps between devices and device templates: applies a device's template to the device (its
 * points, KPI tags and circuits), and exports a device in template form.
 */
@Service
public class DeviceTemplateMappingService {

    private final DeviceTemplateService deviceTemplateService;
    private final CollectionService collectionService;
    private final CircuitService circuitService;
    private final DeviceService deviceService;
    private final DashboardService dashboardService;

    /**
     * Each dependency is injected as a Spring lazy-resolution proxy, so the real bean is looked up
     * only when a method is first called on it, not when this service is built.
     */
    public DeviceTemplateMappingService(@Lazy DeviceTemplateService deviceTemplateService, @Lazy CollectionService collectionService,
                                        @Lazy CircuitService circuitService, @Lazy DeviceService deviceService,
                                        @Lazy DashboardService dashboardService) {
        this.deviceTemplateService = deviceTemplateService;
        this.collectionService = collectionService;
        this.circuitService = circuitService;
        this.deviceService = deviceService;
        this.dashboardService = dashboardService;
    }

    /**
     * Adds the template's points and circuits that the device does not have yet (matched by
     * name), and its KPI tags when the device has none. With an OID map (the OIDs the live device
     * answered), SNMP points whose OID the device did not answer are disabled and the others
     * enabled, existing points included. Runs in the caller's transaction.
     */
    public BatchResultDto applyTemplate(DeviceEntity deviceEntity, Map<String, String> oidMap, EntityManager em) {
        if (deviceEntity.getDeviceTemplate() == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NOT_ASSOCIATED, deviceEntity.getName());
        }
        String templateId = deviceEntity.getDeviceTemplate().getId();
        // The template is read through the caller's EntityManager, and a null result means the
        // associated id names no template.
        DeviceDto template = deviceTemplateService.getDeviceDtoFromTemplateInTransaction(templateId, em);
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ID_NOT_FOUND, templateId);
        }
        BatchResultDto batchResultDto = new BatchResultDto();
        // One device is always matched; numberProcessed is set only at the end, after the points,
        // tags and circuits are written and flushed.
        batchResultDto.setNumberMatched(1);

        CollectionEntity collectionEntity = deviceEntity.getCollection();
        // The collection is changed as a DTO, and none of the changes reach the entity until
        // convertToExistingEntity runs further down.
        CollectionDto collectionDto = collectionService.convertToDto(collectionEntity, true);
        // A null point list is replaced so that the name set and the appends below can use it.
        if (collectionDto.getOutputPoints() == null) {
            collectionDto.setOutputPoints(new ArrayList<>());
        }
        // The set starts with the device's point names, and template points are checked with
        // add(), which returns false for a name already present. So a template point is skipped if
        // it matches an existing point or an earlier template point of the same name.
        Set<String> existingNames = new HashSet<>();
        collectionDto.getOutputPoints().forEach(p -> existingNames.add(p.getName()));

        int added = 0;
        int enabled = 0;
        int disabled = 0;
        // Only existing points whose support differs from their current flag are changed and
        // counted. For example, an enabled point whose OID is absent from the map becomes disabled
        // and adds 1 to disabled. A point with a null flag and an answered OID becomes enabled and
        // adds 1 to enabled. Non-SNMP points give null and are left alone.
        if (oidMap != null) {
            for (PointDto existing : collectionDto.getOutputPoints()) {
                Boolean supported = isSupported(existing, oidMap);
                if (supported != null && !supported.equals(existing.getEnabled())) {
                    existing.setEnabled(supported);
                    if (supported) {
                        enabled++;
                    } else {
                        disabled++;
                    }
                }
            }
        }
        if (template.getCollection() != null && template.getCollection().getOutputPoints() != null) {
            for (PointDto templatePoint : template.getCollection().getOutputPoints()) {
                if (templatePoint.getName() == null || !existingNames.add(templatePoint.getName())) {
                    continue;
                }
                PointDto newPoint = copyForDevice(templatePoint);
                // For a new point, only an unanswered OID changes anything: it is disabled and
                // counted. An answered OID keeps the template's flag and is not counted in
                // enabled, and without an OID map the flag is never touched.
                Boolean supported = isSupported(newPoint, oidMap);
                if (supported != null && !supported) {
                    newPoint.setEnabled(false);
                    disabled++;
                }
                collectionDto.getOutputPoints().add(newPoint);
                added++;
            }
        }

        // KPI tags are replaced only for a collection without an id or one that has no KPI tag
        // points yet, so KPIs already chosen on the device are kept. Template KPIs that are null
        // or have blank names add no tag. If none of the three qualify, the KPI tags are replaced
        // with an empty list.
        if (collectionEntity.getId() == null || collectionService.getCollectionTagPointEntityMap(collectionEntity, CollectionTagType.KPI).isEmpty()) {
            List<CollectionDto.CollectionTagDto> kpiTags = new ArrayList<>();
            addKpiTag(kpiTags, template.getKpi1(), KpiTag.KPI1);
            addKpiTag(kpiTags, template.getKpi2(), KpiTag.KPI2);
            addKpiTag(kpiTags, template.getKpi3(), KpiTag.KPI3);
            collectionService.replaceCollectionTagsByType(collectionDto, CollectionTagType.KPI, kpiTags);
        }
        collectionService.convertToExistingEntity(collectionDto, collectionEntity);

        // The flush sends the point, tag and circuit changes to the database before the result is
        // built, so a database error surfaces here as an exception instead of a result.
        int circuitsAdded = addTemplateCircuits(deviceEntity, template.getCircuits(), em);
        em.flush();

        String deviceId = deviceEntity.getId();
        // Each message is the localized label followed by a count. The disabled count covers both
        // existing and newly added points, and the enabled and disabled lines appear only when an
        // OID map was given.
        batchResultDto.addInfoMessage(deviceId, deviceEntity.getName(), LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_POINTS_ADDED) + " " + added);
        if (oidMap != null) {
            batchResultDto.addInfoMessage(deviceId, deviceEntity.getName(), LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_POINTS_ENABLED) + " " + enabled);
            batchResultDto.addInfoMessage(deviceId, deviceEntity.getName(), LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_POINTS_DISABLED) + " " + disabled);
        }
        batchResultDto.addInfoMessage(deviceId, deviceEntity.getName(), LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_CIRCUITS_ADDED) + " " + circuitsAdded);
        batchResultDto.setNumberProcessed(1);
        return batchResultDto;
    }

    /**
     * The device in template form: no ids, addresses or site, its points and circuits (with their
     * readings) without ids, KPIs by point name, and the given dashboard without its instance
     * fields. Returns null for a null device.
     */
    public DeviceDto exportTemplate(DeviceEntity deviceEntity, DashboardDto dashboardDto) {
        if (deviceEntity == null) {
            return null;
        }
        DeviceDto deviceDto = deviceService.convertToDto(deviceEntity, false);
        // Identity, version, links, path, status, location, contact and template link are cleared,
        // so the DTO carries nothing that names the source device.
        deviceDto.setId(null);
        deviceDto.setVersion(0);
        deviceDto.setLinks(null);
        deviceDto.setCollectionId(null);
        deviceDto.setCircuitCollectionIds(null);
        deviceDto.setStatus(null);
        deviceDto.setPath(null);
        deviceDto.setLocation(null);
        deviceDto.setContact(null);
        deviceDto.setDeviceTemplate(null);
        // KPIs keep only the point name, which is all that addKpiTag uses when a template is
        // applied.
        deviceDto.setKpi1(nameOnly(deviceDto.getKpi1()));
        deviceDto.setKpi2(nameOnly(deviceDto.getKpi2()));
        deviceDto.setKpi3(nameOnly(deviceDto.getKpi3()));

        // The network settings stay, but their id, both addresses and the last poll time are
        // cleared.
        NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
        if (networkConfigDto != null) {
            networkConfigDto.setId(null);
            networkConfigDto.setIpAddress(null);
            networkConfigDto.setMacAddress(null);
            networkConfigDto.setLastSuccessfulPoll(null);
        }
        DeviceService.hideDevicePasswords(deviceDto);

        // The template collection gets only the device's output points, each stripped by
        // copyForDevice; input points are not carried over.
        CollectionDto collectionDto = new CollectionDto();
        List<PointDto> points = new ArrayList<>();
        CollectionDto deviceCollection = collectionService.convertToDto(deviceEntity.getCollection(), false);
        if (deviceCollection.getOutputPoints() != null) {
            deviceCollection.getOutputPoints().forEach(p -> points.add(copyForDevice(p)));
        }
        collectionDto.setOutputPoints(points);
        deviceDto.setCollection(collectionDto);

        if (deviceEntity.getCircuits() != null && !deviceEntity.getCircuits().isEmpty()) {
            List<CircuitDto> circuits = new ArrayList<>();
            // Each circuit is rebuilt with only name, phase, type, input flag and position.
            // CircuitPointMapper then gives per-ElectricalProperty getters on the source and a
            // setter on the target, and every non-null reading is copied into the new circuit
            // without its device ties.
            for (CircuitEntity circuitEntity : deviceEntity.getCircuits()) {
                CircuitDto circuitDto = circuitService.convertToDtoUsingCachedValues(circuitEntity, false, null);
                CircuitDto templateCircuit = new CircuitDto();
                templateCircuit.setName(circuitDto.getName());
                templateCircuit.setPhase(circuitDto.getPhase());
                templateCircuit.setCircuitType(circuitDto.getCircuitType());
                templateCircuit.setIsInput(circuitDto.getIsInput());
                templateCircuit.setPosition(circuitDto.getPosition());
                CircuitPointMapper source = new CircuitPointMapper(circuitDto);
                CircuitPointMapper target = new CircuitPointMapper(templateCircuit);
                for (Map.Entry<ElectricalProperty, CircuitPointMapper.MapGetter> getter : source.getGetters().entrySet()) {
                    if (getter.getValue().get() != null) {
                        target.set(getter.getKey(), copyForDevice(getter.getValue().get()));
                    }
                }
                circuits.add(templateCircuit);
            }
            deviceDto.setCircuits(circuits);
        }

        // The caller's dashboard DTO is passed to removeInstanceFields before being attached, and
        // a null dashboard is attached as null.
        if (dashboardDto != null) {
            dashboardService.removeInstanceFields(dashboardDto);
        }
        deviceDto.setDashboard(dashboardDto);
        return deviceDto;
    }

    /**
     * Circuits of the template that the device has no circuit of the same name for; their
     * readings become new points.
     */
    private int addTemplateCircuits(DeviceEntity deviceEntity, List<CircuitDto> templateCircuits, EntityManager em) {
        // Returns how many circuits were created, which is 0 when the template has none.
        if (templateCircuits == null || templateCircuits.isEmpty()) {
            return 0;
        }
        // A null circuit list is replaced so the new circuits can be appended to it.
        if (deviceEntity.getCircuits() == null) {
            deviceEntity.setCircuits(new ArrayList<>());
        }
        // Circuits are matched by name as points are: a template circuit named like an existing
        // circuit, or like an earlier template circuit, is skipped, and so is one with a null
        // name.
        Set<String> circuitNames = new HashSet<>();
        deviceEntity.getCircuits().forEach(c -> circuitNames.add(c.getName()));
        int added = 0;
        for (CircuitDto templateCircuit : templateCircuits) {
            if (templateCircuit.getName() == null || !circuitNames.add(templateCircuit.getName())) {
                continue;
            }
            CircuitEntity circuitEntity = new CircuitEntity();
            BeanMappingUtils.setDefaultCreatedFields(circuitEntity);
            circuitEntity.setName(templateCircuit.getName());
            circuitEntity.setPhase(templateCircuit.getPhase());
            circuitEntity.setCircuitType(templateCircuit.getCircuitType());
            // A null input flag becomes false and a null position becomes 0.
            circuitEntity.setInput(Boolean.TRUE.equals(templateCircuit.getIsInput()));
            circuitEntity.setPosition(templateCircuit.getPosition() != null ? templateCircuit.getPosition() : 0);
            circuitEntity.setDevice(deviceEntity);

            // Each new circuit gets its own new collection, and the link is set on both sides
            // before the circuit is persisted.
            CollectionEntity collectionEntity = new CollectionEntity();
            BeanMappingUtils.setDefaultCreatedFields(collectionEntity);
            collectionEntity.setCircuit(circuitEntity);
            circuitEntity.setCollection(collectionEntity);
            CollectionDto collectionDto = new CollectionDto();
            List<PointDto> readings = new ArrayList<>();
            // Each reading becomes a point carrying its electrical property. A reading with a
            // blank name takes the localized name of that property, as produced by
            // LocaleService.formatEnum for its key.
            for (Map.Entry<ElectricalProperty, CircuitPointMapper.MapGetter> getter : new CircuitPointMapper(templateCircuit).getGetters().entrySet()) {
                PointDto pointDto = getter.getValue().get();
                if (pointDto != null) {
                    PointDto reading = copyForDevice(pointDto);
                    reading.setElectricalProperty(getter.getKey());
                    if (StringUtils.isNullOrBlank(reading.getName())) {
                        reading.setName(LocaleService.formatEnum(getter.getKey()));
                    }
                    readings.add(reading);
                }
            }
            collectionDto.setOutputPoints(readings);
            collectionService.convertToExistingEntity(collectionDto, collectionEntity);
            // The new circuit is also added to the device's list, so later code in the same
            // transaction sees it.
            em.persist(circuitEntity);
            deviceEntity.getCircuits().add(circuitEntity);
            added++;
        }
        return added;
    }

    /**
     * True when the device answered the point's OID, false when it did not, null when there is
     * no OID map or the point is no SNMP point.
     */
    private Boolean isSupported(PointDto pointDto, Map<String, String> oidMap) {
        // A blank OID counts as non-SNMP. Only the map's keys are checked, after the OID is
        // normalized by CommonUtils.normalizeOid, so the keys must be in that normalized form.
        if (oidMap == null || pointDto.getSnmpConfig() == null || StringUtils.isNullOrBlank(pointDto.getSnmpConfig().getOid())) {
            return null;
        }
        return oidMap.containsKey(CommonUtils.normalizeOid(pointDto.getSnmpConfig().getOid()));
    }

    /**
     * The tag value is the constant's name, for example "KPI2", and the tagged point carries only
     * its name.
     */
    private void addKpiTag(List<CollectionDto.CollectionTagDto> kpiTags, PointDto kpiPoint, KpiTag kpiTag) {
        if (kpiPoint != null && !StringUtils.isNullOrBlank(kpiPoint.getName())) {
            kpiTags.add(collectionService.createCollectionTagDto(CollectionTagType.KPI, nameOnly(kpiPoint), kpiTag.name()));
        }
    }

    /**
     * Returns a new DTO holding just the name, or null for null.
     */
    private PointDto nameOnly(PointDto pointDto) {
        if (pointDto == null) {
            return null;
        }
        PointDto named = new PointDto();
        named.setName(pointDto.getName());
        return named;
    }

    /**
     * A copy of a point's settings without the fields that tie it to one device.
     */
    private PointDto copyForDevice(PointDto pointDto) {
        // The fields are merged into a fresh copy by reflection, and an IllegalAccessException
        // from that is rethrown unchecked.
        PointDto copy = new PointDto();
        try {
            CommonUtils.mergeObjects(pointDto, copy);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Settings such as the SNMP config and the enabled flag come through. Ids, links, paths,
        // live value, status and every owner reference are cleared, so the copy can join another
        // collection.
        copy.setId(null);
        copy.setVersion(0);
        copy.setLinks(null);
        copy.setCollectionId(null);
        copy.setPointPath(null);
        copy.setLiveValue(null);
        copy.setStatus(null);
        copy.setDevice(null);
        copy.setCircuit(null);
        copy.setRack(null);
        copy.setTenant(null);
        copy.setGroup(null);
        copy.setLocation(null);
        return copy;
    }
}
