/*
 * Fetches alarm summaries from Niagara and fills in each summary's point in place. A point with an
 * id is replaced by the full point. A point without an id instead gets its device and location
 * from the collection named by its device's collectionId. A first pass gathers the ids, the two
 * lookups run concurrently through CompletableFuture.supplyAsync on the common pool, and a second
 * pass applies the results. If a lookup fails, the summaries are returned as they are.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.data.NiagaraAlarmSummaryDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class AlarmSummaryService {

    private final CollectionService collectionService;

    private final NiagaraAlarmSummaryDao niagaraAlarmSummaryDao;

    private final PointService pointService;

    /**
     * A null summary from Niagara is wrapped and then skipped by the expansion, so null is
     * returned.
     */
    public AlarmSummaryDto getAlarmSummary(String alarmSummaryCatId) {
        AlarmSummaryDto alarmSummaryDto = niagaraAlarmSummaryDao.getAlarmSummary(alarmSummaryCatId);
        expandAlarmSummaryWithPointInfo(Collections.singletonList(alarmSummaryDto));
        return alarmSummaryDto;
    }

    public QueryResult<AlarmSummaryDto> getAlarmSummaries(Query query) {

        final QueryResult<AlarmSummaryDto> queryResult = niagaraAlarmSummaryDao.getAlarmSummaries(query);
        expandAlarmSummaryWithPointInfo(queryResult.getResults());
        return queryResult;
    }

    /**
     * Sets are used, so a point or collection shared by several summaries is fetched only once.
     */
    private void expandAlarmSummaryWithPointInfo(List<AlarmSummaryDto> alarmSummaryDtos) {
        Set<String> pointIds = new HashSet<>();
        Set<String> collectionIds = new HashSet<>();

        if (CollectionUtils.isEmpty(alarmSummaryDtos)) { //First check if result set is empty return
            return;
        }

        // Get PointIds and collectionIds from AlarmSummaryDto's
        for (AlarmSummaryDto alarmSummaryDto : alarmSummaryDtos) {
            if (alarmSummaryDto == null || alarmSummaryDto.getPoint() == null) {  //First check if point exists in alarmSummaryDto
                continue;
            }

            String pointId = alarmSummaryDto.getPoint().getId();

            //If the pointId of AlarmSummaryDto is not null or empty, add id to query
            if (!StringUtils.isNullOrBlank(pointId)) {
                // A non-blank point id takes priority, so that summary's collection id is never
                // collected.
                pointIds.add(pointId);
            } else {
                //If device exists in point, and collectionId of device is not null or empty, add id to query
                if (alarmSummaryDto.getPoint().getDevice() != null && !StringUtils.isNullOrBlank(alarmSummaryDto.getPoint().getDevice().getCollectionId()))
                {
                    String collectionId = alarmSummaryDto.getPoint().getDevice().getCollectionId();
                    collectionIds.add(collectionId);
                }
            }

        }

        // Execute both queries concurrently, waiting for both to complete
        Future<Map<String, PointDto>> futurePointsMap = CompletableFuture.supplyAsync(() -> pointService.getPointsByIDs(pointIds));
        // Both lookups start even when their id sets are empty.
        Future<Map<String, CollectionDto>> futureCollectionsMap = CompletableFuture.supplyAsync(() -> collectionService.getCollectionsByIDs(collectionIds));

        try {
            // get blocks until each result is ready, so a failure in either lookup leaves every
            // summary unexpanded.
            Map<String, PointDto> pointDtoMap = futurePointsMap.get();
            Map<String, CollectionDto> collectionDtoMap = futureCollectionsMap.get();

            for (AlarmSummaryDto alarmSummaryDto: alarmSummaryDtos) {
                if (alarmSummaryDto == null || alarmSummaryDto.getPoint() == null) {
                    continue;
                }

                String pointId = alarmSummaryDto.getPoint().getId();

                // The point map is tried first. If the point id is not a key, the device's
                // collection id is tried next.
                if (pointDtoMap.containsKey(pointId))
                {
                    alarmSummaryDto.setPoint(pointDtoMap.get(pointId));
                }
                else if (alarmSummaryDto.getPoint().getDevice() != null && collectionDtoMap.containsKey(alarmSummaryDto.getPoint().getDevice().getCollectionId()))
                {
                    CollectionDto collectionDto = collectionDtoMap.get(alarmSummaryDto.getPoint().getDevice().getCollectionId());
                    // Only the device and location are replaced; the point's own blank id is left
                    // as it was.
                    alarmSummaryDto.getPoint().setDevice(collectionDto.getDevice());
                    alarmSummaryDto.getPoint().setLocation(collectionDto.getDevice().getLocation());
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or a lookup failure is only printed, so the caller gets the summaries
            // back without the point data.
            e.printStackTrace();
        }
    }
}
