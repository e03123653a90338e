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
   * The first status in this list with a non-zero count becomes the overall status, so ALARM
   * outranks DOWN, which outranks WARNING, and so on down to UNKNOWN.
   */
  public static final List<ComponentStatus> STATUS_PRIORITY_ORDER =
        new ArrayList<>(Arrays.asList(ComponentStatus.ALARM, ComponentStatus.DOWN,
                ComponentStatus.WARNING, ComponentStatus.INFO, ComponentStatus.MAINTENANCE, ComponentStatus.FAULT,
                ComponentStatus.NORMAL, ComponentStatus.DISABLED, ComponentStatus.UNKNOWN));

    private final ImdgService imdgService = ImdgService.getInstance();

    private static final ComponentStatusService instance = new ComponentStatusService();

    public static ComponentStatusService getInstance() {
        return instance;
    }

    private ComponentStatusService() {
    }

    /**
     * Strings that do not match a constant resolve to UNKNOWN instead of null.
     */
    public ComponentStatus lookupComponentStatus(String statusString) {
        ComponentStatus componentStatus = CommonUtils.enumLookup(statusString, ComponentStatus.class);

        return componentStatus != null ? componentStatus : ComponentStatus.UNKNOWN;
    }

    /**
     * Get the map of all point statuses from the IMDG.
     * @return the map
     */
    Map<String, PointStatusDto> getPointStatusMap() {
        // Copied into a HashMap so callers get a local snapshot rather than the distributed map.
        Map<String, PointStatusDto> results = new HashMap<>();
        Map<String, PointStatusDto> pointStatusMap = imdgService.getMap(ImdgService.DistributedMapName.POINT_STATUS);
        results.putAll(pointStatusMap);
        return results;
    }

    /**
     * Check the IMDG for a point status for the give point id.
     * @param pointId - the point id to lookup
     * @return the point status or null if none exists for the point id
     */
    PointStatusDto getPointStatus(String pointId) {
        return imdgService.getMapValue(ImdgService.DistributedMapName.POINT_STATUS, pointId);
    }

    /**
     * Cache the current status for a point in the IMDG for later retrieval.  Overwrites any existing cached value.
     * @param pointId - point id of the point status
     * @param status - current point status
     */
    public void setPointStatus(String pointId, PointStatusDto status) {
        // A null status is ignored, so an existing cached value is kept, not cleared.
        if (status != null) {
            imdgService.setMapValue(ImdgService.DistributedMapName.POINT_STATUS, pointId, status);
        }
    }

    /**
     * Get the map of all component statuses from the IMDG.
     * @return the map
     */
    public Map<String, ComponentStatusDto> getComponentStatusMap() {
        Map<String, ComponentStatusDto> results = new HashMap<>();
        // Component statuses are stored as int arrays (see serializeComponentStatusDto) and
        // decoded per entry here.
        Map<String, int[]> componentStatusMap = imdgService.getMap(ImdgService.DistributedMapName.COMPONENT_STATUS);
        componentStatusMap.forEach((componentId, value) -> {
            ComponentStatusDto dto = results.put(componentId, deserializeComponentStatusDto(value));
        });
        return results;
    }

    /**
     * Check the IMDG for a component status for the given component id.
     * @param componentId - the component id
     * @return the component status or an empty status if none exists for the component id
     */
    public ComponentStatusDto getComponentStatus(String componentId) {
        // A missing entry decodes from null into a new DTO with default values, never null.
        return deserializeComponentStatusDto(imdgService.getMapValue(ImdgService.DistributedMapName.COMPONENT_STATUS, componentId));
    }

    /**
     * Cache the current status for a component in the IMDG for later retrieval.  Overwrites any existing cached value.
     * @param componentId - component id of the component status
     * @param componentStatusDto - current component status
     */
    public void setComponentStatus(String componentId, ComponentStatusDto componentStatusDto) {
        if (componentStatusDto != null) {
            imdgService.setMapValue(ImdgService.DistributedMapName.COMPONENT_STATUS, componentId, serializeComponentStatusDto(componentStatusDto));
        }
    }

    void updateOverallStatus(ComponentStatusDto componentStatusDto) {
        // Stays UNKNOWN when every count is zero, including an empty rollup.
        ComponentStatus overallStatus = ComponentStatus.UNKNOWN;

        for (ComponentStatus componentStatus : ComponentStatusService.STATUS_PRIORITY_ORDER) {
            if (getCount(componentStatus, componentStatusDto) > 0) {
                overallStatus = componentStatus;
                break;
            }
        }

        componentStatusDto.setOverall(overallStatus);
    }

    public ComponentStatusDto getRollupStatus(List<String> componentIds) {
        return getRollupStatus(componentIds, null);
    }

    public ComponentStatusDto getRollupStatus(List<String> componentIds, CachedValuesDto cachedValues) {

        ComponentStatusDto rollupStatus = new ComponentStatusDto();

        // A null or empty id list returns a fresh DTO without setting overall.
        if (CollectionUtils.isEmpty(componentIds)) {
            return rollupStatus;
        }

        List<ComponentStatusDto> componentStatusDtos = new ArrayList<>();
        // Prefers the caller-supplied cache; ids missing from it are dropped rather than looked up
        // in the IMDG.
        if (cachedValues != null && cachedValues.getComponentStatusMap() != null) {
            componentStatusDtos = componentIds.stream()
                  .map(cId -> cachedValues.getComponentStatusMap().get(cId))
                  .filter(Objects::nonNull)
                  .collect(Collectors.toList());
        } else {
            // get the cache value for all these components from the IMDG in one call
            for (int[] cacheValue : getComponentStatusCacheValues(componentIds)) {
                componentStatusDtos.add(deserializeComponentStatusDto(cacheValue));
            }
        }

        for (ComponentStatusDto componentStatusDto : componentStatusDtos) {
            // get the total count of all status types for this component
            int statusCountsTotal = componentStatusDto.getTotalCount();

            // get the overall status of the component
            ComponentStatus overallStatus = componentStatusDto.getOverall();

            // get the component status counts for this alarm, increment by overall component status
            rollupStatus.setAlarmCount(rollupStatus.getAlarmCount() +
                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.ALARM, componentStatusDto.getAlarmCount(), statusCountsTotal));

            // get the component status counts for this warning, increment by overall component status
            rollupStatus.setWarningCount(rollupStatus.getWarningCount() +
                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.WARNING, componentStatusDto.getWarningCount(), statusCountsTotal));

            // get the component status counts for this info, increment by overall component status
            rollupStatus.setInfoCount(rollupStatus.getInfoCount() +
                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.INFO, componentStatusDto.getInfoCount(), statusCountsTotal));

            // get the component status counts for this down, increment by overall component status
            rollupStatus.setDownCount(rollupStatus.getDownCount() +
                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.DOWN, componentStatusDto.getDownCount(), statusCountsTotal));

            // get the component status counts for this fault, increment by overall component status
            rollupStatus.setFaultCount(rollupStatus.getFaultCount() +
                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.FAULT, componentStatusDto.getFaultCount(), statusCountsTotal));

            // get the component status counts for this maintenance, increment by overall component status
            rollupStatus.setMaintenanceCount(rollupStatus.getMaintenanceCount() +
                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.MAINTENANCE, componentStatusDto.getMaintenanceCount(), statusCountsTotal));

            // get the component status counts for this disabled, increment by overall component status
            rollupStatus.setDisabledCount(rollupStatus.getDisabledCount() +
                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.DISABLED, componentStatusDto.getDisabledCount(), statusCountsTotal));

            // get the component status counts for this normal, increment by overall component status
            rollupStatus.setNormalCount(rollupStatus.getNormalCount() +
                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.NORMAL, componentStatusDto.getNormalCount(), statusCountsTotal));

            // get the component status counts for this unknown, increment by overall component status
            rollupStatus.setUnknownCount(rollupStatus.getUnknownCount() +
                  getRollupStatusIncrementValue(overallStatus, ComponentStatus.UNKNOWN, componentStatusDto.getUnknownCount(), statusCountsTotal));
        }

        // update the overall status for the component provided
        updateOverallStatus(rollupStatus);

        return rollupStatus;
    }

    public ComponentStatusDto getOverallStatus(List<ComponentStatusDto> evoServersStatus) {
        ComponentStatusDto overallComponentStatus = new ComponentStatusDto();

        // Unlike getRollupStatus, this sums raw counts per bucket rather than counting components;
        // a null list throws.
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

    /**
     * Get the component status cache values from the IMDG for the componentIds provided
     *
     * @param componentIds
     * @return List<int[]> - the component status caches values
     */
    private List<int[]> getComponentStatusCacheValues(List<String> componentIds) {
        List<int[]> values = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(componentIds)) {
            // get the cache value for all these components from the IMDG in one call
            values = imdgService.getMapValues(ImdgService.DistributedMapName.COMPONENT_STATUS, componentIds);
        }

        return values;
    }

    /**
     * Based on the rollup status determine what the increment value should be.
     *
     * @param overallComponentStatus - the component status for increment
     * @param compareStatus -  the component status to compare to
     * @param statusCount - the component status count
     * @param statusCountsTotal - the total status counts for this component
     *
     * @return int - the increment value
     */
    private int getRollupStatusIncrementValue(ComponentStatus overallComponentStatus, ComponentStatus compareStatus, int statusCount, int statusCountsTotal) {

        // A component with no counts at all contributes one to the bucket of its overall status;
        // otherwise it adds one to every bucket where it has any count, so one component can be
        // counted in several buckets. Example: alarm 2, normal 5 adds 1 to alarm and 1 to normal.
        if (statusCountsTotal == 0) {
            if (overallComponentStatus.equals(compareStatus)) {
                return 1;
            }
        }

        else {
            if (statusCount > 0) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Serialize this component status into an int[] cache value.
     *
     * @param componentStatusDto - the component status to serialize
     *
     * @return int[] - the cache value
     */
    private int[] serializeComponentStatusDto(ComponentStatusDto componentStatusDto) {
        // The slot order here (overall, alarm, warning, info, fault, down, maintenance, disabled,
        // normal, unknown) must match the index checks in deserializeComponentStatusDto exactly;
        // getOverall() must be non-null or this throws.
        return new int[] {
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
     * Deserialize the cache value into a ComponentStatusDto
     *
     * @param cachedValue - the IMDG cache value
     *
     * @return ComponentStatusDto
     */
    private ComponentStatusDto deserializeComponentStatusDto(int[] cachedValue) {
        ComponentStatusDto componentStatusDto = new ComponentStatusDto();
        if (cachedValue != null) {
            // A shorter array leaves the missing counts at the DTO defaults, and slots past index
            // 9 are ignored, so arrays of other lengths still decode.
            for (int i = 0; i < cachedValue.length; i++) {
                int statusValue = cachedValue[i];
                // The ordinal in slot 0 is mapped back through values(), so reordering or
                // inserting ComponentStatus constants changes what already-cached arrays decode
                // to; an ordinal past the last constant throws ArrayIndexOutOfBoundsException.
                if (i == 0) componentStatusDto.setOverall(ComponentStatus.values()[statusValue]);
                else if (i == 1) componentStatusDto.setAlarmCount(statusValue);
                else if (i == 2) componentStatusDto.setWarningCount(statusValue);
                else if (i == 3) componentStatusDto.setInfoCount(statusValue);
                else if (i == 4) componentStatusDto.setFaultCount(statusValue);
                else if (i == 5) componentStatusDto.setDownCount(statusValue);
                else if (i == 6) componentStatusDto.setMaintenanceCount(statusValue);
                else if (i == 7) componentStatusDto.setDisabledCount(statusValue);
                else if (i == 8) componentStatusDto.setNormalCount(statusValue);
                else if (i == 9) componentStatusDto.setUnknownCount(statusValue);
            }
        }

        return componentStatusDto;
    }

}
