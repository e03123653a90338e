/*
 * Fetches and deletes history summaries through NiagaraHistorySummaryDao. On reads, it swaps each
 * summary's point for the full PointDto returned by PointService. Single and paged reads go
 * through the same expansion step, which edits the DTOs in place, so the objects the DAO returns
 * are the ones the caller receives. Deletes only check their inputs and delegate.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.data.NiagaraHistorySummaryDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Service class that provides history summary related business services.
 */
@AllArgsConstructor
@Service
public class HistorySummaryService {
    private final NiagaraHistorySummaryDao niagaraHistorySummaryDao;
    private final PointService pointService;

    public HistorySummaryDto getHistorySummary(String historySummaryCatId) {
        // Delegate to dao
        HistorySummaryDto historySummaryDto = niagaraHistorySummaryDao.getHistorySummary(historySummaryCatId);

        // Expand HistorySummaryDto with PointDto
        expandHistorySummaryWithPointInfo(Collections.singletonList(historySummaryDto));

        // Return the decorated historySummaryDto
        return historySummaryDto;
    }

    public QueryResult<HistorySummaryDto> getHistorySummaries(Query query) {
        // Delegate to query dao
        QueryResult<HistorySummaryDto> queryResult = niagaraHistorySummaryDao.getHistorySummaries(query);

        // Expand HistorySummaryDto with PointDto
        expandHistorySummaryWithPointInfo(queryResult.getResults());

        // Return the decorated queryResult
        return queryResult;
    }

    public void deleteHistorySummary(String historySummaryCatId) {
        // Only null is rejected here; an empty or blank id is passed on to the DAO.
        if (historySummaryCatId == null) {
            throw new InvalidParameterException(MessageKeys.HISTORY_MISSING_SUMMARY_CATEGORY_ID);
        }
        // Delegate to the dao
        niagaraHistorySummaryDao.deleteHistorySummary(historySummaryCatId);
    }

    public BatchResultDto deleteHistorySummaries(Query query) {
        // This is the same guard as HistoryService.validateQuery, so a bulk delete needs a filter.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        // Delegate to the dao
        return niagaraHistorySummaryDao.deleteHistorySummaries(query);
    }

    /**
     * Replaces the point of each provided history summary with the corresponding full PointDto (if it can be
     * matched).
     * @param historySummaryDtos History summary DTOs to populate
     */
    private void expandHistorySummaryWithPointInfo(List<HistorySummaryDto> historySummaryDtos) {
        // A set keeps point ids distinct, so summaries that share a point produce one lookup
        // entry. Summaries with a null point or a blank id add nothing to the set.
        Set<String> pointIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(historySummaryDtos)) {
            for (HistorySummaryDto historySummaryDto : historySummaryDtos) {
                if (historySummaryDto != null && historySummaryDto.getPoint() != null &&
                        !StringUtils.isNullOrBlank(historySummaryDto.getPoint().getId())) {
                    pointIds.add(historySummaryDto.getPoint().getId());
                }
            }
        }

        // Get the point DTOs
        if (CollectionUtils.isNotEmpty(historySummaryDtos)) {
            // Query
            Map<String, PointDto> pointDtoMap = pointService.getPointsByIDs(pointIds);
            // Set Point Dto
            for (HistorySummaryDto historySummaryDto : historySummaryDtos) {
                // Only points whose id is a key in the lookup map are replaced; the others keep
                // their original point. Example: ids "a", "a" and null give the set {a}. If the
                // map has "a", the first two summaries get that PointDto and the third stays as it
                // was.
                if (historySummaryDto != null && historySummaryDto.getPoint() != null
                        && pointDtoMap.containsKey(historySummaryDto.getPoint().getId())) {
                    historySummaryDto.setPoint(pointDtoMap.get(historySummaryDto.getPoint().getId()));
                }
            }
        }
    }
}
