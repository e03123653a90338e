package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraLogDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AuditLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads and deletes audit and console logs through NiagaraLogDao.
 */
@Service
@RequiredArgsConstructor
public class LogService {
  private final NiagaraLogDao niagaraLogDao;

	/**
	 * Gets audit logs based on a query.
	 * @param query The query used to filter, sort, paginate, etc. this request.
	 * @return QueryResult<AuditLogDto> - A list of logs.
	 */
	public QueryResult<AuditLogDto> getAuditLogs(Query query) {

		return niagaraLogDao.getAuditLogs(query);
	}

  /**
   * Deletion requires a non-null filter; reads do not.
   */
  public BatchResultDto deleteAuditLogs(Query query) {

    // Make sure there's a meaningful filter.
    validateQuery(query);

    // Delete the logs.
    return niagaraLogDao.deleteAuditLogs(query);
  }

  public QueryResult<ConsoleLogDto> getConsoleLogs(Query query) {

    return niagaraLogDao.getConsoleLogs(query);
  }

  public BatchResultDto deleteConsoleLogs(Query query) {

    // Make sure there's a meaningful filter.
    validateQuery(query);

    // Delete the logs.
    return niagaraLogDao.deleteConsoleLogs(query);
  }

  // Make sure there's a meaningful filter. Otherwise, a caller could inadvertently delete all the logs.
  private void validateQuery(Query query) {

    // Only the presence of a filter is checked, not its content.
    if (query == null || query.getFilter() == null)
      throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
  }
}
