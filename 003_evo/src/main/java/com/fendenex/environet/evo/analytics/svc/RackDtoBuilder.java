/*
 * Converts a RackDto into the analytics DataSetDto through the DtoBuilder overrides. createDataSet
 * fills the header fields: name, site, path, status and tenants. buildEntry resolves one named
 * entry at a time, either into a literal value list or into a live value read from a point.
 * getAllInstances fetches the racks to convert, narrowed to the allowed categoryId prefilter
 * values when there are any. Tenants are not read from the rack itself: they are gathered from the
 * rack's circuits, and only while the TENANTS system feature is enabled.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto.Entry.Value;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQuery.Category;
import com.fendenex.environet.evo.query.DataSetQuery.EntrySelector;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.Query.QueryInFilter;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.SystemFeature;
import com.fendenex.environet.evo.svc.SystemFeatureService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Utility class to convert rack entities to an equivalent DataSetDto. Optionally carries out data queries through a
 * {@link RackService} in order to populate some fields.
 */
@Service
@RequiredArgsConstructor
public class RackDtoBuilder extends DtoBuilder<RackDto> {

	private final CustomFieldDomainService customFieldDomainService;

	private final SystemFeatureService systemFeatureService;

	@Lazy
	private final CircuitService circuitService;

	@Lazy
	private final CollectionService collectionService;

	@Lazy
	private final DeviceService deviceService;

	@Lazy
	private final RackService rackService;

	@Override
	protected DataSetDto createDataSet(RackDto rack) {
		DataSetDto dataSetDto = new DataSetDto();

		String rackName = getDisplayName(rack);
		// Assumes the rack has a location; a rack with a null location throws here.
		String siteName = rack.getLocation().getName();

		dataSetDto.setRackName(rackName);
		dataSetDto.setSiteName(siteName);
		dataSetDto.setPath(rack.getPath());
		dataSetDto.setStatus(rack.getStatus());

		// The tenants come from a circuit query made on each call, and the list is empty when the
		// TENANTS feature is off.
		List<TenantDto> tenants = getRackTenants(rack);

		for (TenantDto tenant : tenants) {
			dataSetDto.addTenantName(tenant.getName());
			// Names are added for every tenant but IDs only for non-blank ones, so the two lists
			// can differ in length: tenants A (id "t1") and B (no id) give names [A, B] and ids
			// [t1].
			if (!StringUtils.isNullOrBlank(tenant.getTenantId())) {
				dataSetDto.addTenantId(tenant.getTenantId());
			}
		}

		return dataSetDto;
	}

	protected Category getCategory() {
		return DataSetQuery.Category.RACK;
	}

	@Override
	public String getCategoryId(RackDto rack) {
		return rack.getId();
	}

	@Override
	public String getDisplayName(RackDto rack) {
		return rack.getName();
	}

	/**
	 * With no usable prefilter the rack query has no filter and returns every rack; with
	 * categoryId values ["r1","r2"] it becomes an IN filter on "id" for those two racks.
	 */
	public List<RackDto> getAllInstances(Query query) {
		Query rackQuery = new Query();

		if (query != null) {
			List<String> ids = query.getAllowedPrefilterValues("categoryId", String.class);

			if (CollectionUtils.isNotEmpty(ids)) {
				QueryInFilter filter = new QueryInFilter("id", ids);
				rackQuery.setFilter(filter);
			}
		}
		QueryResult<RackDto> results = rackService.getRacks(rackQuery);

		// A null service result becomes an empty list, so callers can always iterate.
		return results != null ? results.getResults() : new ArrayList<>();
	}

	/**
	 * Built-in rack entries are checked first, and custom fields and collection points are only
	 * consulted when none of them matches, so a custom field named like a built-in entry is never
	 * reached. Point-backed branches only pick the PointDto; its live value is filled in at the
	 * end.
	 */
	@Override
	protected void buildEntry (DataSetDto.Entry entry, RackDto rack, EntrySelector entrySelector) {
		List<Value> values = null;
		String units = null;

		String entryName = entrySelector.getEntryName();
		PointDto pointDto = null;

		// Handle the static valued entries:
		if (CategoryEntry.RACK.NAME.equalsName(entryName)) {
			values = createSingleValueList(rack.getName());

		} else if (CategoryEntry.RACK.STATUS.equalsName(entryName)) {
			// Requires a non-null status, whose overall value is rendered through LocaleService.
			values = createSingleValueList(LocaleService.formatEnum(rack.getStatus().getOverall()));

		} else if (CategoryEntry.RACK.LOCATION.equalsName(entryName)) {
			values = createSingleValueList(rack.getLocation().getName());
		}
		// Handle the entries backed directly by a single PointDto
		else if (CategoryEntry.RACK.RACK_U_FRONT.equalsName(entryName)) {
			pointDto = rack.getRackUnitsFront();

		} else if (CategoryEntry.RACK.RACK_U_REAR.equalsName(entryName)) {
			pointDto = rack.getRackUnitsRear();

		} else if (CategoryEntry.RACK.RU_FREE_FRONT.equalsName(entryName)) {
			pointDto = rack.getRackUnitsFreeFront();

		} else if (CategoryEntry.RACK.RU_FREE_REAR.equalsName(entryName)) {
			pointDto = rack.getRackUnitsFreeRear();

		}  else if (CategoryEntry.RACK.MAX_CONT_FREE_RU_FRONT.equalsName(entryName)) {
			pointDto = rack.getMaxContiguousFreeRUFront();

		} else if (CategoryEntry.RACK.MAX_CONT_FREE_RU_REAR.equalsName(entryName)) {
			pointDto = rack.getMaxContiguousFreeRURear();

		} else if (CategoryEntry.RACK.ASSET_COUNT.equalsName(entryName)) {
			// Reports the number of assets as text, so three assets give "3".
			values = createSingleValueList(Integer.toString(rack.getAssets().size()));

		} else if (CategoryEntry.RACK.TOTAL_KW.equalsName(entryName)) {
			pointDto = rack.getTotalKw();

		} else if (CategoryEntry.RACK.TOTAL_KW_CAPACITY.equalsName(entryName)) {
			// Build the capacity directly from the accessor:
			double totalKwCapacity = rack.getTotalKwCapacity();
			// "#.#" keeps at most one decimal and drops a trailing zero, so 7.36 becomes "7.4" and
			// 12.0 becomes "12".
			values = createSingleValueList(new DecimalFormat("#.#").format(totalKwCapacity));
			// This is the only branch that sets units; every other literal entry leaves units
			// null.
			units = "kW";

		} else if (CategoryEntry.RACK.KW_CAPACITY_PERCENT.equalsName(entryName)) {
			pointDto = rack.getKwCapacityPercent();

		} else if (CategoryEntry.RACK.TOTAL_FACEPLATE_POWER.equalsName(entryName)) {
			pointDto = rack.getTotalFaceplatePower();

		} else if (CategoryEntry.RACK.DEVICES.equalsName(entryName)) {
			values = getRackDevices(rack);
		}
		else if (CategoryEntry.RACK.CIRCUITS.equalsName(entryName)) {
			values = getRackCircuits(rack);
		}
		else if (CategoryEntry.RACK.TENANT_ID.equalsName(entryName)) {
			values = getRackTenantIds(rack);
		}
		else if (CategoryEntry.RACK.TENANT_NAME.equalsName(entryName)) {
			values = getRackTenantNames(rack);
		}else if (CategoryEntry.RACK.ASSETS.equalsName(entryName)) {
			// Asset names are copied in list order, and an asset without a name contributes a null
			// element.
			List<AssetDto> assetDtoList = rack.getAssets();
			List<String> assetNames = new ArrayList<>();

			for(AssetDto assetDto: assetDtoList) {
				String assetName = assetDto.getName();
				assetNames.add(assetName);
			}
				values = createCollectionValueList(assetNames);
		}
		else if (CategoryEntry.RACK.TEMPERATURE_TOP.equalsName(entryName)) {
			pointDto = rack.getTempTop();

		} else if (CategoryEntry.RACK.TEMPERATURE_MIDDLE.equalsName(entryName)) {
			pointDto = rack.getTempMiddle();

		} else if (CategoryEntry.RACK.TEMPERATURE_BOTTOM.equalsName(entryName)) {
			pointDto = rack.getTempBottom();

		} else if (CategoryEntry.RACK.TEMPERATURE_AVG.equalsName(entryName)) {
			pointDto = rack.getTempAvg();

		} else if (CategoryEntry.RACK.TEMPERATURE_MAX.equalsName(entryName)) {
			pointDto = rack.getTempMax();

		} else if (KpiTag.KPI1.name().equalsIgnoreCase(entryName.trim())) {
			pointDto = rack.getKpi1();

		} else if (KpiTag.KPI2.name().equalsIgnoreCase(entryName.trim())) {
			pointDto = rack.getKpi2();

		} else if (KpiTag.KPI3.name().equalsIgnoreCase(entryName.trim())) {
			pointDto = rack.getKpi3();

		} else {
			// Handle custom fields first, then entries backed by point data:
			boolean isCustomField = false;
			// Custom fields are only checked when the rack carries some. The domain name is
			// compared ignoring case but is then used, in its own spelling, as the map key, and a
			// missing key gives "".
			if(rack.getCustomFields() != null && !rack.getCustomFields().isEmpty()) {
				List<String> customFields = customFieldDomainService.getDomainNames(CustomFieldDomainType.RACK);
				for(String name: customFields) {
					if(name.equalsIgnoreCase(entryName)) {
						values = createSingleValueList(rack.getCustomFields().getOrDefault(name, ""));
						isCustomField = true;
						break;
					}
				}
			}
			// Unknown entry name, after checking rack and custom field name
			if (!isCustomField && isValidPointEntry(entrySelector)) {
				pointDto = collectionService.findPointInCollection(rack.getCollectionId(), entrySelector.getEntryName());
			}

		}

		// A resolved point takes precedence; otherwise the literal values and units are stored,
		// both null for an unrecognised entry name.
		if (pointDto != null) {
			buildLiveValueEntryFromPointDto(entry, pointDto, entrySelector);
		} else {
			entry.setValues(values);
			entry.setUnits(units);
		}
	}

	private List<Value> getRackDevices(RackDto rack) {
		List<String> devicePaths = new ArrayList<>();
		// Runs a device query for this rack on every call and collects each device's path.
		QueryResult<DeviceDto> queryResult = deviceService.getDevicesByRackId(rack.getId(), null);
		for (DeviceDto deviceDto : queryResult.getResults()) {
			devicePaths.add(deviceDto.getPath());
		}
		return createCollectionValueList(devicePaths);
	}

	private List<Value> getRackCircuits(RackDto rack) {
		List<String> circuitPaths = new ArrayList<>();
		// Runs a circuit query for this rack on every call and collects each circuit's path.
		QueryResult<CircuitDto> queryResult = circuitService.getCircuitsByRackId(rack.getId(),null);
		for (CircuitDto circuitDto : queryResult.getResults()) {
			circuitPaths.add(circuitDto.getPath());
		}
		return createCollectionValueList(circuitPaths);
	}

	private List<Value> getRackTenantIds(RackDto rack) {
		// Passes the enum name back in so that getRackTenantEntry can choose which tenant field to
		// read.
		return getRackTenantEntry(rack, CategoryEntry.RACK.TENANT_ID.name());
	}

	private List<Value> getRackTenantNames(RackDto rack) {
		return getRackTenantEntry(rack, CategoryEntry.RACK.TENANT_NAME.name());
	}

	private List<Value> getRackTenantEntry(RackDto rack, String entryName) {
		List<TenantDto> associatedTenants = getRackTenants(rack);

		List<String> entryValues = new ArrayList<>();

		for (TenantDto tenant : associatedTenants) {
			//Logic for getting tenant name and id;
			String value = null;

			// Unlike createDataSet, a tenant with a blank ID still adds a null slot here, so the
			// list holds one element per tenant.
			if (CategoryEntry.RACK.TENANT_ID.equalsName(entryName) && !StringUtils.isNullOrBlank(tenant.getTenantId())) {
				value = tenant.getTenantId();
			} else if (CategoryEntry.RACK.TENANT_NAME.equalsName(entryName)) {
				value = tenant.getName();
			}
			entryValues.add(value);
		}
		return createCollectionValueList(entryValues);
	}

	private List<TenantDto> getRackTenants(RackDto rack) {
		// The set merges a tenant that is shared by several circuits, relying on TenantDto
		// equality, so the order of the returned list is not defined.
		Set<TenantDto> tenants = new HashSet<>();
		if (systemFeatureService.isFeatureEnabled(SystemFeature.TENANTS)) {
			QueryResult<CircuitDto> queryResult = circuitService.getCircuitsByRackId(rack.getId(), null);

			for (CircuitDto circuitDto : queryResult.getResults()) {
				if (circuitDto.getTenant() != null) {
					tenants.add(circuitDto.getTenant());
				}
			}
		}
		return new ArrayList<>(tenants);
	}
}
