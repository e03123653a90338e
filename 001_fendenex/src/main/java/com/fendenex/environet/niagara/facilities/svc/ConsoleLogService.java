package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.util.HistoryUtils;
import com.tridium.history.log.BLogRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public class ConsoleLogService {

    /**
     * Constructs a ConsoleLogService instance.
     */
    public ConsoleLogService() {

    }

    /**
     * Returns a page of console log entries for a query.
     *
     * @param query The query and paging information to select the log entries.
     * @return The query and paging information and list of log entries to return.
     */
    public QueryResult<ConsoleLogDto> getConsoleLogs(Query query) {
        // Create a list based on the current data.
        List<ConsoleLogDto> filteredConsoleLogDtos = getFilteredConsoleLogs(query);
        // A mutable copy is made for the query to page over.
        List<ConsoleLogDto> consoleLogDtoList = new ArrayList<>(filteredConsoleLogDtos);

        // Since we already filtered the data to the match, let's not re-run the filter.
        if (query != null) {
            // The filter is cleared on the caller's query object, so that query no longer carries
            // its filter after this call. Only paging and sorting remain for executeQuery.
            query.setFilter(null);
        }
        return Query.executeQuery(query, consoleLogDtoList);
    }

    /**
     * Deletes matching console log entries for a query.
     *
     * @param query The query and paging information to select the console log entries. The query must include
     * a non-null value for one timestamp less-than (lt) filter.
     * @param context An optional security context associated with the user request.
     * @return A result object with the result information about all the console logs that were processed.
     */
    public BatchResultDto deleteConsoleLogs(Query query, Context context) {
        // The processed count comes from the record count before and after the clear, not from the
        // clear call itself. Records added or removed concurrently in between would skew it.
        BatchResultDto result = new BatchResultDto();

        // Make sure that the query has the required parameters for a batch delete.
        validateDeleteQuery(query);

        BHistoryDatabase historyDb = HistoryUtils.getHistoryDb();
        BIHistory history = HistoryUtils.getLogHistory();
        // With no log history the result is empty and nothing is deleted. Validation still runs
        // first, so a bad query throws either way.
        if (history != null) {
            String historyId = history.getId().encodeToString();
            try (HistorySpaceConnection conn = historyDb.getConnection(Context.NULL)) {
                int preDeleteCount = conn.getRecordCount(history);
                try {
                    HistoryUtils.clearHistoryRecords(query, historyDb, history, context);
                }//end try
                catch (Throwable e) {
                    EnvironetLogging.coreError(this, "Error deleting log history", e);
                    result.addErrorMessage(historyId, history.getDisplayName(context), e.getMessage());
                }//end catch
                int postDeleteCount = conn.getRecordCount(history);
                result.setNumberProcessed(result.getNumberProcessed() + (preDeleteCount - postDeleteCount));

            }//end try
        }//end if

        return result;
    }

    /**
     * Convert Niagara Log records to DTOs and returns a list of filtered DTOs. Only DTOs that match the query filter
     * are returned.
     *
     * @param query The query and paging information to select the log entries.
     * @return the filtered list of {@link com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto} objects.
     */
    private List<ConsoleLogDto> getFilteredConsoleLogs(Query query) {
        // Records are deduplicated by category id, and the first occurrence in cursor order wins.
        // A record filtered out does not block a later one with the same id.
        List<ConsoleLogDto> filteredConsoleLogDtos = new ArrayList<>();

        BIHistory history = HistoryUtils.getLogHistory();
        if (history != null) {
            Cursor historyCursor = HistoryUtils.getCursor(history);
            if (historyCursor != null) {
                List<String> categoryIds = new ArrayList<>();
                // contains on a list makes this scan quadratic in the number of distinct entries.
                while (historyCursor.next()) {
                    Object logRecord = historyCursor.get();
                    if (logRecord instanceof BLogRecord) {
                        ConsoleLogDto consoleLogDto = convertToDto((BLogRecord)logRecord);

                        // Only keep entries with a category Id not seen before
                        if (!categoryIds.contains(consoleLogDto.getCategoryId()) &&
                                isFilterMatch(query, consoleLogDto)) {
                            filteredConsoleLogDtos.add(consoleLogDto);
                            categoryIds.add(consoleLogDto.getCategoryId());
                        }
                    }
                }
            }
        }

        return filteredConsoleLogDtos;
    }

    /**
     * Checks if the filter contains the current history record.
     *
     * @param query The query to check.
     * @param historyRecord The current history record.
     * @return True if the history record matches the query filter, false otherwise.
     */
    private boolean isFilterMatch(Query query, ConsoleLogDto historyRecord) {
        // A null query matches every record.
        boolean isFilterMatch = true;

        if (query != null) {
            isFilterMatch = query.isFilterMatch(historyRecord);
        }
        return isFilterMatch;
    }

    /**
     * Validates a console log query to be used in the a console log batch delete request.
     * The filter must have a non-null value for one timestamp less-than (lt) filter.
     *
     * @param query The query to validate.
     */
    private void validateDeleteQuery(Query query) {
        // Accepted shapes are a single timestamp lt filter, or an AND group holding exactly one
        // such filter and nothing else. An OR group, an empty group, a null filter or extra
        // conditions all throw. This keeps a delete from ever being unbounded.
        boolean isValidFilter = false;

        if (query != null && query.getFilter() != null) {
            Query.QueryFilter filter = query.getFilter();
            if (filter instanceof Query.QueryGroupFilter) {
                Query.QueryGroupFilter gf = (Query.QueryGroupFilter)filter;
                if (gf.getJunction() == Query.QueryGroupFilter.QueryGroupJunction.AND) {
                    List<Query.QueryFilter> gfFilters = gf.getFilterList();
                    if (gfFilters != null && !gfFilters.isEmpty()) {
                        boolean foundTimestampFilter = false;
                        boolean foundInvalidFilter = false;
                        for (Query.QueryFilter gfFilter : gfFilters) {
                            if (!isValidTimestampFilter(gfFilter)) {
                                // Not a supported filter.
                                foundInvalidFilter = true;
                                break;
                            }//end if
                            else if (foundTimestampFilter) {
                                // Multiple timestamp filters, which we don't support.
                                foundInvalidFilter = true;
                                break;
                            }//end else if
                            else {
                                foundTimestampFilter = true;
                            }//end else
                        }//end for

                        // We have a supported filter if we found no invalid filters and one timestamp filter.
                        isValidFilter = !foundInvalidFilter && foundTimestampFilter;
                    }//end if
                }//end if
            }//end if
            else if (isValidTimestampFilter(filter)) {
                // For a simple filter, it must be the supported timestamp filter type.
                isValidFilter = true;
            }//end else if
        }//end if

        if (!isValidFilter) {
            throw new InvalidParameterException(MessageKeys.QUERY_MISSING_TIMESTAMP_FILTER);
        }//end if
    }//end validateDeleteQuery()

    /**
     * Returns true if the passed filter is supported timestamp filter type. The
     * filter must be a {@link com.fendenex.environet.evo.query.Query.QueryLTFilter QueryLTFilter} object
     * whose field name is the "timestamp" field and whose high value is a {@link Date Date} object.
     *
     * @param filter The filter to check.
     * @return True if this is a supported timestamp filter, false otherwise.
     */
    private boolean isValidTimestampFilter(Query.QueryFilter filter) {
        // The high value must already be a Date. A timestamp given as a string or number is
        // rejected.
        boolean isValid = false;
        if (filter instanceof Query.QueryLTFilter && "timestamp".equals(filter.getFieldName())) {
            Query.QueryLTFilter ltFilter = (Query.QueryLTFilter)filter;
            if (ltFilter.getHighValue() instanceof Date) {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Converts a BLogRecord to a DTO.
     *
     * @param logRecord The log record to convert.
     * @return The console log DTO.
     */
    private ConsoleLogDto convertToDto(BLogRecord logRecord) {
        ConsoleLogDto consoleLogDto = new ConsoleLogDto();
        // The Niagara absolute time is converted to java.util.Date through its epoch milliseconds.
        consoleLogDto.setTimestamp(new Date(logRecord.getTimestamp().getMillis()));
        consoleLogDto.setLogName(logRecord.getLogName());
        consoleLogDto.setSeverity(logRecord.getSeverity());
        consoleLogDto.setMessage(logRecord.getMessage());
        consoleLogDto.setException(logRecord.getException());

        // Category ID derived from the DTO's hash code
        consoleLogDto.setCategoryId(String.valueOf(consoleLogDto.hashCode()));

        return consoleLogDto;
    }
}
