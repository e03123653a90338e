/*
 * Builds the metadata the client uses to fill its choices. Most lists come straight from enum
 * constants, turned into display/value pairs: the display text comes from LocaleService and the
 * value is the constant's name. Feature checks through SystemFeatureService filter the data set
 * categories and their entries. Other parts read live data: report and reportlet group names
 * inside a Hibernate transaction, and devices, points, tenants, racks, groups and circuits through
 * their services. Each method builds a fresh DTO per call and keeps no state between calls.
 */
package com.fendenex.environet.evo.metadata.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.DeviceType;
import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.analytics.data.HibernateReportletDao;
import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.analytics.svc.FileType;
import com.fendenex.environet.evo.analytics.svc.FontColor;
import com.fendenex.environet.evo.analytics.svc.FontFamily;
import com.fendenex.environet.evo.analytics.svc.FontStyle;
import com.fendenex.environet.evo.analytics.svc.FontWeight;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletSortMethod;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DevicesMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DisplayValueMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.PointsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportletsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemUnitsDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.TenantsMetadataDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.scheduling.svc.ScheduleType;
import com.fendenex.environet.evo.svc.SystemFeature;
import com.fendenex.environet.evo.svc.SystemFeatureService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The metadata the client builds its choices from: system-wide lists, units, data set time frames
 * and roll-ups, the entries of a data set category, and summaries of points, devices, reports,
 * reportlets and tenants.
 */
@Service
public class MetadataService {

    private final SystemFeatureService systemFeatureService;
    private final ConfigurationService configurationService;
    private final HibernateReportDao hibernateReportDao;
    private final HibernateReportletDao hibernateReportletDao;
    private final PointMetadataService pointMetadataService;
    private final DeviceService deviceService;
    private final PointService pointService;
    private final TenantService tenantService;
    private final RackService rackService;
    private final CircuitService circuitService;
    private final GroupService groupService;

    public MetadataService(SystemFeatureService systemFeatureService, ConfigurationService configurationService,
            HibernateReportDao hibernateReportDao, HibernateReportletDao hibernateReportletDao,
            @Lazy PointMetadataService pointMetadataService, @Lazy DeviceService deviceService,
            @Lazy PointService pointService, @Lazy TenantService tenantService, @Lazy RackService rackService,
            @Lazy CircuitService circuitService, @Lazy GroupService groupService) {
        this.systemFeatureService = systemFeatureService;
        this.configurationService = configurationService;
        this.hibernateReportDao = hibernateReportDao;
        this.hibernateReportletDao = hibernateReportletDao;
        this.pointMetadataService = pointMetadataService;
        this.deviceService = deviceService;
        this.pointService = pointService;
        this.tenantService = tenantService;
        this.rackService = rackService;
        this.circuitService = circuitService;
        this.groupService = groupService;
    }

    public SystemMetadataDto getSystemMetadata() {
        SystemMetadataDto systemMetadataDto = new SystemMetadataDto();
        List<String> features = new ArrayList<>();
        // Features are sent by constant name, in the order the feature service returns them.
        for (SystemFeature feature : systemFeatureService.getEnabledFeatures()) {
            features.add(feature.name());
        }
        systemMetadataDto.setEnabledFeatures(features);

        List<DisplayValueMetadataDto> categories = new ArrayList<>();
        for (DataSetQuery.Category category : DataSetQuery.Category.values()) {
            // A category is offered only when its feature is on. A category left out here is also
            // the one that getDataSetCategoryMetadata rejects as invalid.
            if (systemFeatureService.isFeatureEnabled(category.getFeature())) {
                categories.add(toDisplayValue(category));
            }
        }
        systemMetadataDto.setDataSetCategories(categories);
        systemMetadataDto.setDeviceTypes(toDisplayValues(DeviceType.values()));
        systemMetadataDto.setNetworkProtocols(toDisplayValues(NetworkProtocol.values()));
        return systemMetadataDto;
    }

    public SystemUnitsDto getSystemUnits() {
        SystemUnitsDto systemUnitsDto = new SystemUnitsDto();
        // The unit conversion is sent as its toString text, or null when the configuration has
        // none set.
        Object unitConversion = configurationService.getConfiguration().getUnitConversion();
        systemUnitsDto.setUnitConversion(unitConversion != null ? unitConversion.toString() : null);
        List<SystemUnitsDto.Unit> units = new ArrayList<>();
        for (SystemUnits unit : SystemUnits.values()) {
            // Each unit gives its constant name, symbol and group name; a unit without a group
            // sends null for the group instead of failing.
            units.add(new SystemUnitsDto.Unit(unit.name(), unit.getSymbol(),
                    unit.getGroup() != null ? unit.getGroup().name() : null));
        }
        systemUnitsDto.setUnits(units);
        return systemUnitsDto;
    }

    /**
     * Time frames, roll-ups and roll-up functions take each constant's own display name rather
     * than LocaleService's text, unlike the other lists here. The value is still the constant
     * name.
     */
    public DataSetMetadataDto getDataSetMetadata() {
        DataSetMetadataDto dataSetMetadataDto = new DataSetMetadataDto();
        List<DisplayValueMetadataDto> timeFrames = new ArrayList<>();
        for (DataSetQuery.TimeFrame timeFrame : DataSetQuery.TimeFrame.values()) {
            timeFrames.add(new DisplayValueMetadataDto(timeFrame.getDisplayName(), timeFrame.name()));
        }
        List<DisplayValueMetadataDto> rollUps = new ArrayList<>();
        for (DataSetQuery.RollUp rollUp : DataSetQuery.RollUp.values()) {
            rollUps.add(new DisplayValueMetadataDto(rollUp.getDisplayName(), rollUp.name()));
        }
        List<DisplayValueMetadataDto> rollUpFunctions = new ArrayList<>();
        for (DataSetQuery.RollUpFunction rollUpFunction : DataSetQuery.RollUpFunction.values()) {
            rollUpFunctions.add(new DisplayValueMetadataDto(rollUpFunction.getDisplayName(), rollUpFunction.name()));
        }
        dataSetMetadataDto.setTimeFrames(timeFrames);
        dataSetMetadataDto.setRollUps(rollUps);
        dataSetMetadataDto.setRollUpFunctions(rollUpFunctions);
        return dataSetMetadataDto;
    }

    /**
     * The category's own entries whose feature is enabled, followed by the point entries of the
     * data sets named by the query's category ids (for the categories whose data sets hold
     * points). An entry name is listed once.
     */
    public DataSetCategoryMetadataDto getDataSetCategoryMetadata(DataSetQuery dataSetQuery) {
        // A null query or a null category throws InvalidParameterException with the
        // missing-category key. A category whose feature is disabled throws it with the
        // invalid-category key, before anything is read.
        if (dataSetQuery == null || dataSetQuery.getCategory() == null) {
            throw new InvalidParameterException(MessageKeys.ANALYTICS_MISSING_CATEGORY);
        }
        DataSetQuery.Category category = dataSetQuery.getCategory();
        if (!systemFeatureService.isFeatureEnabled(category.getFeature())) {
            throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY);
        }

        DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
        metadataDto.setCategory(category.name());
        // The insertion-ordered set tracks names already listed, so the category's own entries
        // come first and a point entry whose name clashes with one is dropped. For example, if the
        // category lists Temperature and a device also yields a point entry named Temperature,
        // only the category's entry is kept.
        Set<String> names = new LinkedHashSet<>();
        for (CategoryEntry.Entry entry : CategoryEntry.getCategoryEntries(category)) {
            // add runs only after the feature check passes, so a disabled entry does not reserve
            // its name, and a later point entry with that name can still be listed.
            if (systemFeatureService.isFeatureEnabled(entry.getFeature()) && names.add(entry.name())) {
                metadataDto.getEntries().add(new DataSetCategoryMetadataDto.Entry(entry));
            }
        }

        // Each categoryId prefilter value the query gives is looked up as an id of the category's
        // own kind. An id that resolves to nothing adds no entries.
        for (String categoryId : dataSetQuery.getAllowedPrefilterValues("categoryId", String.class)) {
            for (DataSetCategoryMetadataDto.Entry entry : getPointEntries(category, categoryId)) {
                if (names.add(entry.getName())) {
                    metadataDto.getEntries().add(entry);
                }
            }
        }
        return metadataDto;
    }

    public PointsMetadataDto getPointsMetadata(Query query) {
        PointsMetadataDto pointsMetadataDto = new PointsMetadataDto();
        // Each point in the query's results is folded into the DTO by feedMetadataFromPoint, so
        // what gets gathered is decided there.
        for (PointDto pointDto : pointService.getPoints(query).getResults()) {
            pointsMetadataDto.feedMetadataFromPoint(pointDto);
        }
        return pointsMetadataDto;
    }

    /**
     * The makes and models of the devices the query selects, the device types, and the key point
     * references all of those devices share.
     */
    public DevicesMetadataDto getDevicesMetadata(Query query) {
        // The device query runs once, and its results feed both the make/model lists and the
        // common key point references.
        List<DeviceDto> devices = deviceService.getDevices(query).getResults();
        DevicesMetadataDto devicesMetadataDto = new DevicesMetadataDto();
        // TreeSets drop duplicates and sort, so makes and models come out once each in natural
        // string order. Null makes and models are skipped, since a naturally ordered TreeSet
        // cannot hold null.
        Set<String> manufacturers = new TreeSet<>();
        Set<String> models = new TreeSet<>();
        for (DeviceDto deviceDto : devices) {
            if (deviceDto.getMake() != null) {
                manufacturers.add(deviceDto.getMake());
            }
            if (deviceDto.getModelNumber() != null) {
                models.add(deviceDto.getModelNumber());
            }
        }
        devicesMetadataDto.setManufacturers(new ArrayList<>(manufacturers));
        devicesMetadataDto.setModels(new ArrayList<>(models));
        devicesMetadataDto.setDeviceTypes(toDisplayValues(DeviceType.values()));
        // A device's three key points are compared by the reference deviceService builds for each.
        // For example, devices whose references are {A, B} and {B, C} give [B].
        devicesMetadataDto.setCommonKpiReferences(commonReferences(devices,
                d -> Arrays.asList(d.getKpi1(), d.getKpi2(), d.getKpi3()), deviceService::getDeviceKpiReference));
        // Common metadata references are always sent as an empty list.
        devicesMetadataDto.setCommonMetadataReferences(new ArrayList<>());
        return devicesMetadataDto;
    }

    public ReportsMetadataDto getReportsMetadata() {
        ReportsMetadataDto reportsMetadataDto = new ReportsMetadataDto();
        // The report group names are read inside a transaction opened by
        // HibernateTransactionManager, which hands the DAO its EntityManager.
        reportsMetadataDto.setUserGroupings(HibernateTransactionManager.executeAndReturn(hibernateReportDao::getGroupNames));
        reportsMetadataDto.setPaperSizes(toDisplayValues(ReportEntity.PaperSize.values()));
        reportsMetadataDto.setScheduleTypes(toDisplayValues(ScheduleType.values()));
        reportsMetadataDto.setFileTypes(toDisplayValues(FileType.values()));
        return reportsMetadataDto;
    }

    public ReportletsMetadataDto getReportletsMetadata() {
        ReportletsMetadataDto reportletsMetadataDto = new ReportletsMetadataDto();
        reportletsMetadataDto.setUserGroupings(HibernateTransactionManager.executeAndReturn(hibernateReportletDao::getGroupNames));
        List<DisplayValueMetadataDto> chartTypes = new ArrayList<>();
        for (ReportletChartType chartType : ReportletChartType.values()) {
            // QUICK_LABEL is left out of the reportlet chart choices; every other chart type is
            // offered, in declaration order.
            if (chartType != ReportletChartType.QUICK_LABEL) {
                chartTypes.add(toDisplayValue(chartType));
            }
        }
        reportletsMetadataDto.setChartTypes(chartTypes);
        reportletsMetadataDto.setSortMethods(toDisplayValues(ReportletSortMethod.values()));
        reportletsMetadataDto.setFontFamilies(toDisplayValues(FontFamily.values()));
        reportletsMetadataDto.setFontColors(toDisplayValues(FontColor.values()));
        reportletsMetadataDto.setFontStyles(toDisplayValues(FontStyle.values()));
        reportletsMetadataDto.setFontWeights(toDisplayValues(FontWeight.values()));
        return reportletsMetadataDto;
    }

    /**
     * The custom field names any of the selected tenants has, and the key point names all of them
     * share.
     */
    public TenantsMetadataDto getTenantsMetadata(Query query) {
        List<TenantDto> tenants = tenantService.getTenants(query).getResults();
        TenantsMetadataDto tenantsMetadataDto = new TenantsMetadataDto();
        Set<String> customFields = new TreeSet<>();
        for (TenantDto tenantDto : tenants) {
            // Custom field names are the union over all tenants, sorted and listed once each. A
            // tenant whose custom field map is null adds nothing.
            if (tenantDto.getCustomFields() != null) {
                customFields.addAll(tenantDto.getCustomFields().keySet());
            }
        }
        tenantsMetadataDto.setCustomFields(new ArrayList<>(customFields));
        // Tenants compare their key points by point name itself, while devices use the reference
        // the device service builds.
        tenantsMetadataDto.setCommonKpiReferences(commonReferences(tenants,
                t -> Arrays.asList(t.getKpi1(), t.getKpi2(), t.getKpi3()), PointDto::getName));
        return tenantsMetadataDto;
    }

    // Private Methods ========================================================

    private List<DataSetCategoryMetadataDto.Entry> getPointEntries(DataSetQuery.Category category, String categoryId) {
        List<DataSetCategoryMetadataDto.Entry> entries = new ArrayList<>();
        // Each kind of category is looked up with its own service and built by the matching
        // PointMetadataService method. Any other category, or an id whose lookup returns null,
        // leaves the list empty.
        switch (category) {
            case DEVICE:
                DeviceDto deviceDto = deviceService.getDevice(categoryId);
                if (deviceDto != null) {
                    entries = pointMetadataService.buildDevicePointEntryMetadata(deviceDto);
                }
                break;
            case RACK:
                RackDto rackDto = rackService.getRackById(categoryId);
                if (rackDto != null) {
                    entries = pointMetadataService.buildRackPointEntryMetadata(rackDto);
                }
                break;
            case GROUP:
                GroupDto groupDto = groupService.getGroup(categoryId);
                if (groupDto != null) {
                    entries = pointMetadataService.buildGroupPointEntryMetadata(groupDto);
                }
                break;
            case TENANT:
                TenantDto tenantDto = tenantService.getTenantById(categoryId);
                if (tenantDto != null) {
                    entries = pointMetadataService.buildTenantPointEntryMetadata(tenantDto);
                }
                break;
            case CIRCUIT:
                CircuitDto circuitDto = circuitService.getCircuit(categoryId);
                if (circuitDto != null) {
                    entries = pointMetadataService.buildCircuitPointEntryMetadata(circuitDto);
                }
                break;
            default:
                break;
        }
        return entries;
    }

    /**
     * The references found on every one of the items (in the order of the first item); none when
     * there are no items.
     */
    private <T> List<String> commonReferences(List<T> items, Function<T, Collection<PointDto>> points,
            Function<PointDto, String> reference) {
        // common stays null until the first item is seen. The first item's references therefore
        // set the order, and later items can only remove from it through retainAll.
        Set<String> common = null;
        for (T item : items) {
            Set<String> itemReferences = new LinkedHashSet<>();
            for (PointDto pointDto : points.apply(item)) {
                // Points that are null or have no name are skipped before their reference is
                // built. An item with no named key points therefore empties the common set.
                if (pointDto != null && pointDto.getName() != null) {
                    itemReferences.add(reference.apply(pointDto));
                }
            }
            if (common == null) {
                common = itemReferences;
            } else {
                common.retainAll(itemReferences);
            }
        }
        // No items gives an empty list rather than null; the copy keeps the first item's order.
        return common == null ? new ArrayList<>() : new ArrayList<>(common);
    }

    /**
     * The display text comes from LocaleService.formatEnum, and the value is the constant's name,
     * which is what the client sends back.
     */
    private static DisplayValueMetadataDto toDisplayValue(Enum<?> value) {
        return new DisplayValueMetadataDto(LocaleService.formatEnum(value), value.name());
    }

    /**
     * Keeps the order of the array passed in, which for values() is declaration order.
     */
    private static List<DisplayValueMetadataDto> toDisplayValues(Enum<?>[] values) {
        List<DisplayValueMetadataDto> displayValues = new ArrayList<>();
        for (Enum<?> value : values) {
            displayValues.add(toDisplayValue(value));
        }
        return displayValues;
    }
}
