/*
 * Stores per-component and per-point status in the distributed grid and rolls component statuses
 * up into summary DTOs. Component status is packed into a ten-int array on write and unpacked on
 * read, so the two converters must keep the same index layout. The ComponentStatus constant order
 * must also stay fixed while arrays are cached, because index 0 holds an ordinal. Roll-ups count
 * how many components show each status. The overall status is then the first status in
 * STATUS_PRIORITY_ORDER with a nonzero count.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.imdg.ImdgService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ComponentStatusService {
	/**
	 * Earlier entries win when picking an overall status. For example, counts of alarm 0, down 0,
	 * warning 2 and normal 5 give WARNING, because WARNING comes before NORMAL.
	 */
	public static final List<ComponentStatus> STATUS_PRIORITY_ORDER = new ArrayList<>(Arrays.asList(
			ComponentStatus.ALARM,
			ComponentStatus.DOWN,
			ComponentStatus.WARNING,
			ComponentStatus.INFO,
			ComponentStatus.MAINTENANCE,
			ComponentStatus.FAULT,
			ComponentStatus.NORMAL,
			ComponentStatus.DISABLED,
			ComponentStatus.UNKNOWN));

	private final ImdgService imdgService = ImdgService.getInstance();

	public static ComponentStatusService getInstance() {
		return instance;
	}

	public ComponentStatus lookupComponentStatus(String statusString) {
		ComponentStatus componentStatus = CommonUtils.enumLookup(statusString, ComponentStatus.class);
		// A null result from enumLookup becomes UNKNOWN, so callers never receive null.
		return componentStatus != null ? componentStatus : ComponentStatus.UNKNOWN;
	}

	Map<String,PointStatusDto> getPointStatusMap() {
		Map<String,PointStatusDto> results = new HashMap<>();
		Map<String, PointStatusDto> pointStatusMap = imdgService.getMap(ImdgService.DistributedMapName.POINT_STATUS);
		// Callers get a new HashMap, so adding or removing entries in it leaves the grid's map
		// untouched. The DTO values themselves are shared.
		results.putAll(pointStatusMap);
		return results;
	}

	PointStatusDto getPointStatus(String pointId) {
		return (PointStatusDto) imdgService.getMapValue(ImdgService.DistributedMapName.POINT_STATUS, pointId);
	}

	public void setPointStatus(String pointId, PointStatusDto status) {

		// A null status is ignored, so this method can never clear an entry.
		if (status != null) {
			imdgService.setMapValue(ImdgService.DistributedMapName.POINT_STATUS, pointId, status);
		}
	}
	
	public Map<String, ComponentStatusDto> getComponentStatusMap() {
		Map<String, ComponentStatusDto> results = new HashMap<>();
		Map<String,int[]> componentStatusMap = imdgService.getMap(ImdgService.DistributedMapName.COMPONENT_STATUS);
		// Each packed array is decoded into a fresh DTO under the same component id.
		componentStatusMap.forEach((componentId, value) -> {
			results.put(componentId, deserializeComponentStatusDto(value));
		});
		return results;
	}

	public ComponentStatusDto getComponentStatus(String componentId) {
		// If the grid yields null, the decoder returns an empty DTO, not null.
		return deserializeComponentStatusDto(
				(int[]) imdgService.getMapValue(ImdgService.DistributedMapName.COMPONENT_STATUS, componentId)
		);
	}

	public void setComponentStatus(String componentId, ComponentStatusDto componentStatusDto) {

		// A null DTO is ignored. Otherwise the DTO's overall status must be set, since serializing
		// reads its ordinal.
		if (componentStatusDto != null) {
			imdgService.setMapValue(ImdgService.DistributedMapName.COMPONENT_STATUS, componentId, serializeComponentStatusDto(componentStatusDto));
		}
	}

	// Given the counts within the dto, determine the overall status and set it in the dto
	void updateOverallStatus(ComponentStatusDto componentStatusDto) {
		// UNKNOWN stays the result only when every listed count is zero.
		ComponentStatus overallStatus = ComponentStatus.UNKNOWN;
		for (ComponentStatus componentStatus : STATUS_PRIORITY_ORDER) {
			if (getCount(componentStatus, componentStatusDto) > 0) {
				overallStatus = componentStatus;
				break;
			}
		}
		componentStatusDto.setOverall(overallStatus);
	}

	/**
	 * Roll up each component status across the list provided.
	 *
	 * @param componentIds String list of component IDs to be used in roll-up
	 * @return ComponentStatusDto of roll-up status
	 */
	public ComponentStatusDto getRollupStatus(List<String> componentIds) {
		return getRollupStatus(componentIds, null);
	}

	public ComponentStatusDto getRollupStatus(List<String> componentIds, CachedValuesDto cachedValues) {
		ComponentStatusDto rollupStatus = new ComponentStatusDto();

		// A null or empty list returns a new DTO without reading the grid and without computing an
		// overall status.
		if (CollectionUtils.isEmpty(componentIds)) {
			return rollupStatus;
		}

		List<ComponentStatusDto> componentStatusDtos = new ArrayList<>();

		// On the snapshot path, ids absent from the snapshot are dropped. On the live path, any
		// null array decodes to an empty DTO.
		if (cachedValues != null && cachedValues.getComponentStatusMap() != null) {
			componentStatusDtos = componentIds.stream()
					.map(cId -> cachedValues.getComponentStatusMap().get(cId))
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
		} else {
			for (int[] cacheValue : getComponentStatusCacheValues(componentIds)) {
				componentStatusDtos.add(deserializeComponentStatusDto(cacheValue));
			}
		}

		for (ComponentStatusDto componentStatusDto : componentStatusDtos) {
			// Each component adds at most 1 to each status, so roll-up counts are numbers of
			// components, not summed counts. For example, a component with alarm 3 and normal 10
			// adds 1 to alarm and 1 to normal. A component with all counts zero and overall DOWN
			// adds 1 to down only.
			int statusCountsTotal = componentStatusDto.getTotalCount();
			ComponentStatus overallStatus = componentStatusDto.getOverall();

			rollupStatus.setAlarmCount(rollupStatus.getAlarmCount() + getRollupStatusIncrementValue(overallStatus, ComponentStatus.ALARM, componentStatusDto.getAlarmCount(), statusCountsTotal));
			rollupStatus.setWarningCount(rollupStatus.getWarningCount() + getRollupStatusIncrementValue(overallStatus, ComponentStatus.WARNING, componentStatusDto.getWarningCount(), statusCountsTotal));
			rollupStatus.setInfoCount(rollupStatus.getInfoCount() + getRollupStatusIncrementValue(overallStatus, ComponentStatus.INFO, componentStatusDto.getInfoCount(), statusCountsTotal));
			rollupStatus.setDownCount(rollupStatus.getDownCount() + getRollupStatusIncrementValue(overallStatus, ComponentStatus.DOWN, componentStatusDto.getDownCount(), statusCountsTotal));
			rollupStatus.setFaultCount(rollupStatus.getFaultCount() + getRollupStatusIncrementValue(overallStatus, ComponentStatus.FAULT, componentStatusDto.getFaultCount(), statusCountsTotal));
			rollupStatus.setMaintenanceCount(rollupStatus.getMaintenanceCount() + getRollupStatusIncrementValue(overallStatus, ComponentStatus.MAINTENANCE, componentStatusDto.getMaintenanceCount(), statusCountsTotal));
			rollupStatus.setDisabledCount(rollupStatus.getDisabledCount() + getRollupStatusIncrementValue(overallStatus, ComponentStatus.DISABLED, componentStatusDto.getDisabledCount(), statusCountsTotal));
			rollupStatus.setNormalCount(rollupStatus.getNormalCount() + getRollupStatusIncrementValue(overallStatus, ComponentStatus.NORMAL, componentStatusDto.getNormalCount(), statusCountsTotal));
			rollupStatus.setUnknownCount(rollupStatus.getUnknownCount() + getRollupStatusIncrementValue(overallStatus, ComponentStatus.UNKNOWN, componentStatusDto.getUnknownCount(), statusCountsTotal));
		}

		// Done after all increments, so priority is applied to the final totals.
		updateOverallStatus(rollupStatus);

		return rollupStatus;
	}

	/**
	 * Unlike getRollupStatus, this adds the raw counts of each DTO. An empty list gives all zeros
	 * and an overall of UNKNOWN.
	 */
	public ComponentStatusDto getOverallStatus(List<ComponentStatusDto> evoServersStatus) {
		ComponentStatusDto overallComponentStatus = new ComponentStatusDto();

		for (ComponentStatusDto status : evoServersStatus) {
			overallComponentStatus.setAlarmCount(overallComponentStatus.getAlarmCount() + status.getAlarmCount());
			overallComponentStatus.setWarningCount(overallComponentStatus.getWarningCount() + status.getWarningCount());
			overallComponentStatus.setInfoCount(overallComponentStatus.getInfoCount() + status.getInfoCount());
			overallComponentStatus.setDownCount(overallComponentStatus.getDownCount() + status.getDownCount());
			overallComponentStatus.setFaultCount(overallComponentStatus.getFaultCount() + status.getFaultCount());
			overallComponentStatus.setMaintenanceCount(overallComponentStatus.getMaintenanceCount() + status.getMaintenanceCount());
			overallComponentStatus.setDisabledCount(overallComponentStatus.getDisabledCount() + status.getDisabledCount());
			overallComponentStatus.setNormalCount(overallComponentStatus.getNormalCount() + status.getNormalCount());
			overallComponentStatus.setUnknownCount(overallComponentStatus.getUnknownCount() + status.getUnknownCount());
		}
		updateOverallStatus(overallComponentStatus);
		return overallComponentStatus;
	}

	private int getCount(ComponentStatus componentStatus, ComponentStatusDto componentStatusDto) {
		// Any status without a case here counts as zero and can never become the overall status.
		switch (componentStatus) {
			case NORMAL:
				return componentStatusDto.getNormalCount();
			case UNKNOWN:
				return componentStatusDto.getUnknownCount();
			case DISABLED:
				return componentStatusDto.getDisabledCount();
			case MAINTENANCE:
				return componentStatusDto.getMaintenanceCount();
			case DOWN:
				return componentStatusDto.getDownCount();
			case FAULT:
				return componentStatusDto.getFaultCount();
			case INFO:
				return componentStatusDto.getInfoCount();
			case WARNING:
				return componentStatusDto.getWarningCount();
			case ALARM:
				return componentStatusDto.getAlarmCount();
			default:
				return 0;
		}
	}


	private List<int[]> getComponentStatusCacheValues(List<String> componentIds){
		List<int[]> values = new ArrayList<>();
		// An empty or null list returns an empty list without calling the grid.
		if(CollectionUtils.isNotEmpty(componentIds)) {
			values = imdgService.getMapValues(ImdgService.DistributedMapName.COMPONENT_STATUS, componentIds);
		}
		return values;
	}

	private int getRollupStatusIncrementValue(ComponentStatus overallComponentStatus,
			ComponentStatus compareStatus,
			int statusCount,
			int statusCountsTotal) {
		// When a component has no counts at all, only its overall status is credited. Otherwise
		// every status with a positive count is credited once, whatever the overall status says.
		if (statusCountsTotal == 0) {
			if (overallComponentStatus.equals(compareStatus)) {
				return 1;
			}
		}
		else if (statusCount > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Convert ComponentStatusDto to int array so that it can be cached in IMDG
	 * @param componentStatusDto ComponentStatusDto
	 * @return int[]
	 */
	private int[] serializeComponentStatusDto(ComponentStatusDto componentStatusDto)
	{
		// Index layout is 0 overall ordinal, 1 alarm, 2 warning, 3 info, 4 fault, 5 down, 6
		// maintenance, 7 disabled, 8 normal, 9 unknown. Fault precedes down here, and
		// deserializeComponentStatusDto must match this order.
		return new int[]{
				componentStatusDto.getOverall().ordinal(),
				componentStatusDto.getAlarmCount(),
				componentStatusDto.getWarningCount(),
				componentStatusDto.getInfoCount(),
				componentStatusDto.getFaultCount(),
				componentStatusDto.getDownCount(),
				componentStatusDto.getMaintenanceCount(),
				componentStatusDto.getDisabledCount(),
				componentStatusDto.getNormalCount(),
				componentStatusDto.getUnknownCount()
		};
	}

	/**
	 * Convert the cached value (int array) of a ComponentStatusDto to ComponentStatusDto
	 * @param cachedValue int array of ComponentStatusDto values
	 * @return ComponentStatusDto object
	 */
	private ComponentStatusDto deserializeComponentStatusDto(int[] cachedValue)
	{
		ComponentStatusDto componentStatusDto = new ComponentStatusDto();
		// A shorter array leaves the later fields at DTO defaults, and entries past index 9 are
		// ignored. Index 0 must be a valid ordinal, or values() indexing throws
		// ArrayIndexOutOfBoundsException.
		if (cachedValue != null) {
			for (int i = 0; i < cachedValue.length; i++) {
				int statusValue = cachedValue[i];

				if (i == 0) {
					componentStatusDto.setOverall(ComponentStatus.values()[statusValue]);
				}
				else if (i == 1) {
					componentStatusDto.setAlarmCount(statusValue);
				}
				else if (i == 2) {
					componentStatusDto.setWarningCount(statusValue);
				}
				else if (i == 3) {
					componentStatusDto.setInfoCount(statusValue);
				}
				else if (i == 4) {
					componentStatusDto.setFaultCount(statusValue);
				}
				else if (i == 5) {
					componentStatusDto.setDownCount(statusValue);
				}
				else if (i == 6) {
					componentStatusDto.setMaintenanceCount(statusValue);
				}
				else if (i == 7) {
					componentStatusDto.setDisabledCount(statusValue);
				}
				else if (i == 8) {
					componentStatusDto.setNormalCount(statusValue);
				}
				else if (i == 9) {
					componentStatusDto.setUnknownCount(statusValue);
				}
			}
		}

		return componentStatusDto;
	}

	private ComponentStatusService() {
	}

	/**
	 * Built eagerly when the class loads, and shared by CachedValueService through getInstance.
	 */
	private static final ComponentStatusService instance = new ComponentStatusService();

}
