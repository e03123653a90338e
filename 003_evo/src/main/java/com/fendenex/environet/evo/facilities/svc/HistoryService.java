/*
 * Checks inputs for history operations and then hands them to NiagaraHistoryDao. Reading or
 * updating a single history needs a non-empty category id. Every query-based read, bulk update or
 * bulk delete needs a query that carries a filter. Each DAO return value passes straight back to
 * the caller unchanged.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraHistoryDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Service class that provides history related business services.
 */
@AllArgsConstructor
@Service
public class HistoryService {

    private final NiagaraHistoryDao niagaraHistoryDao;

    public HistoryDto getHistory(String catId) {
        // Validation runs before the DAO call, so a null or empty catId throws
        // InvalidParameterException and the DAO is never reached.
        validateCatId(catId);
        return niagaraHistoryDao.getHistory(catId);
    }

    public QueryResult<HistoryDto> getHistories(Query query) {
        validateQuery(query);
        return niagaraHistoryDao.getHistories(query);
    }

    public HistoryDto updateHistory(String catId, HistoryDto historyDto) {
        validateCatId(catId);
        return niagaraHistoryDao.updateHistory(catId, historyDto);
    }

    public BatchResultDto updateHistories(HistoryDto historyDto, Query query) {
        // This is the same filter check as getHistories, so the bulk update and the bulk delete
        // below also refuse a query that has no filter.
        validateQuery(query);
        return niagaraHistoryDao.updateHistories(historyDto, query);
    }

    public BatchResultDto deleteHistories(Query query) {
        validateQuery(query);
        return niagaraHistoryDao.deleteHistories(query);
    }

    private void validateCatId(String catId) {
        if (catId == null || catId.isEmpty()) {
            throw new InvalidParameterException(MessageKeys.HISTORY_MISSING_CATEGORY_ID);
        }
    }

    /**
     * A history query requires a filter
     * @param query input query
     */
    private void validateQuery(Query query) {
        // A null query and a query whose filter is null both raise the same message key.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
    }
}
