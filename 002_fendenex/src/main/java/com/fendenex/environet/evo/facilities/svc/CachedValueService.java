/*
 * Gathers status, live-value and last-poll data into one CachedValuesDto snapshot, and answers
 * single lookups either from such a snapshot or straight from the distributed grid. A caller can
 * fetch a snapshot once with getCachedValues and pass it to the overloads that take a
 * CachedValuesDto, so repeated lookups read that snapshot instead of the grid. Passing null, or a
 * snapshot whose needed map was not requested, falls back to a live read. One shared instance is
 * built when the class loads.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.imdg.ImdgService;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CachedValueService {

    private final ComponentStatusService componentStatusService = ComponentStatusService.getInstance();
    private final ImdgService imdgService = ImdgService.getInstance();

    public static CachedValueService getInstance() {
        return instance;
    }

    public enum CacheType {
        COMPONENT_STATUS,
        POINT_STATUS,
        POINT_VALUE,
        LAST_POLL;
    }

    public CachedValuesDto getCachedValues(CacheType... cacheTypes) {

        CachedValuesDto cachedValues = new CachedValuesDto();
        // The set drops repeated types, so each map is fetched once. Set order is unspecified, but
        // each case fills a different field, so order has no effect. Types not passed leave their
        // map null in the DTO.
        Set<CacheType> cacheTypeSet = new HashSet<>(Arrays.asList(cacheTypes));

        for (CacheType cacheType : cacheTypeSet) {
            switch (cacheType) {
                case COMPONENT_STATUS:
                    // Component status goes through ComponentStatusService, which decodes the
                    // packed int arrays into DTOs. Point values and last polls are taken from the
                    // grid maps as returned.
                    cachedValues.setComponentStatusMap(componentStatusService.getComponentStatusMap());
                    break;
                case POINT_STATUS:
                    cachedValues.setPointStatusMap(componentStatusService.getPointStatusMap());
                    break;
                case POINT_VALUE:
                    cachedValues.setPointLiveValueMap(imdgService.getMap(ImdgService.DistributedMapName.POINT_VALUE));
                    break;
                case LAST_POLL:
                    cachedValues.setLastSuccessfulPollMap(imdgService.getMap(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL));
                    break;
            }
        }
        return cachedValues;
    }

    public ComponentStatusDto getComponentStatus(String collectionId, CachedValuesDto cachedValues) {

        if (cachedValues != null && cachedValues.getComponentStatusMap() != null) {
            // An id missing from the snapshot yields a new empty DTO rather than null.
            return cachedValues.getComponentStatusMap().getOrDefault(collectionId, new ComponentStatusDto());
        } else {
            return getComponentStatus(collectionId);
        }
    }


    
    /**
     * Always reads the grid. A missing entry decodes to an empty DTO there.
     */
    public ComponentStatusDto getComponentStatus(String collectionId) {
        return componentStatusService.getComponentStatus(collectionId);
    }

    public PointStatusDto getPointStatus(String pointId) {
    	// No snapshot overload exists, so every call reads the grid.
    	return (PointStatusDto) imdgService.getMapValue(ImdgService.DistributedMapName.POINT_STATUS, pointId);
    }
    
    public String getPointLiveValue(String pointId) {
        return (String) imdgService.getMapValue(ImdgService.DistributedMapName.POINT_VALUE, pointId);
    }

    public Date getLastSuccessfulPoll(String collectionId, CachedValuesDto cachedValues) {

        if (cachedValues != null && cachedValues.getLastSuccessfulPollMap() != null) {
            // An id missing from the snapshot returns null.
            return cachedValues.getLastSuccessfulPollMap().get(collectionId);
        } else {
            return (Date) imdgService.getMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, collectionId);
        }

    }

    /**
     * The private constructor keeps getInstance as the only way in.
     */
    private CachedValueService() {
    }

    private static final CachedValueService instance = new CachedValueService();
}
