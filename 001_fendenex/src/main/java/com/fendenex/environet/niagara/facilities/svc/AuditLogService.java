/*
 * Reads the station's audit history into AuditLogDto objects and deletes audit records by time.
 * getAuditLogs converts each record through convertToDto, drops any whose hash-based category id
 * has already appeared or that fail the query filter, then clears the filter and hands the list to
 * Query.executeQuery. deleteAuditLogs first requires a single timestamp less-than filter, either
 * alone or as the sole entry of an AND group, so the whole log cannot be cleared in one call. It
 * then clears the matching records and reports how many disappeared.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AuditLogDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.util.HistoryUtils;
import com.tridium.history.audit.BAuditRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 *
 *   This class provides an abstracted interface to access Audit Log data from the Niagara instance.
 *
 */
public class AuditLogService
{
    public QueryResult<AuditLogDto> getAuditLogs(Query query)
    {
        // Get the list of filtered audit logs and copy it so that executing the query
        // works on a separate list.
        List<AuditLogDto> filteredAuditLogDtos = getFilteredAuditLogs(query);
        List<AuditLogDto> historyList = new ArrayList<>(filteredAuditLogDtos);

        // The list is already filtered, so we don't want to re-filter it. So remove the filter from the query.
        if (query != null)
        {
            // This changes the caller's Query object itself, so its filter is gone after this
            // method returns.
            query.setFilter(null);
        }

        return Query.executeQuery(query, historyList);
    }

    public BatchResultDto deleteAuditLogs(Query query, Context cx)
    {
        BatchResultDto result = new BatchResultDto();

        // Throws InvalidParameterException before any database connection is opened, so a rejected
        // query leaves the history untouched.
        validateDeleteQuery(query);

        BHistoryDatabase historyDb = HistoryUtils.getHistoryDb();
        BIHistory history = HistoryUtils.getAuditHistory();

        // The connection is used only to count records, and try-with-resources closes it even if
        // the clear throws.
        try (HistorySpaceConnection conn = historyDb.getConnection(Context.NULL))
        {
            if (history != null)
            {
                String historyId = history.getId().encodeToString();
                int preDeleteCount = conn.getRecordCount(history);

                try
                {
                    // Any Throwable is caught so the post-delete count still runs. A partial clear
                    // is then reported both as an error and as a count of processed records.
                    HistoryUtils.clearHistoryRecords(query, historyDb, history, cx);
                }
                catch (Throwable e)
                {
                    EnvironetLogging.coreError(this, "Error deleting audit history", e);
                    result.addErrorMessage(historyId, history.getDisplayName(cx), e.getMessage());
                }

                int postDeleteCount = conn.getRecordCount(history);

                // The processed count is the drop in record count. For example, 120 records before
                // and 95 after adds 25, whether or not an error was recorded.
                result.setNumberProcessed(result.getNumberProcessed() + (preDeleteCount - postDeleteCount));
            }
        }

        return result;
    }

    private List<AuditLogDto> getFilteredAuditLogs(Query query)
    {
        List<AuditLogDto> auditLogDtoList = new ArrayList<>();

        BIHistory history = HistoryUtils.getAuditHistory();
        if (history != null)
        {
            // A null audit history or a null cursor gives an empty list rather than an error.
            Cursor historyCursor = HistoryUtils.getCursor(history);
            if (historyCursor != null)
            {
                List<String> categoryIds = new ArrayList<>();

                while (historyCursor.next())
                {
                    Object auditRecord = historyCursor.get();

                    if (auditRecord instanceof BAuditRecord)
                    {
                        AuditLogDto auditLogDto = convertToDto((BAuditRecord)auditRecord);

                        // The duplicate check runs first, so the first record with a given
                        // category id is kept and every later one is skipped. A duplicate that
                        // fails the filter is therefore never recorded, and the list lookup is
                        // linear in the number already kept.
                        if (!categoryIds.contains(auditLogDto.getCategoryId()) &&
                            isFilterMatch(query, auditLogDto))
                        {
                            auditLogDtoList.add(auditLogDto);
                            categoryIds.add(auditLogDto.getCategoryId());
                        }
                    }
                }
            }
        }

        return auditLogDtoList;
    }

    private boolean isFilterMatch(Query query, AuditLogDto historyRecord)
    {
        boolean isFilterMatch = true;
        if (query != null)
        {
            // A null query matches every record.
            isFilterMatch = query.isFilterMatch(historyRecord);
        }
        return isFilterMatch;
    }

    private void validateDeleteQuery(Query query)
    {
        boolean isValidFilter = false;
        if (query != null && query.getFilter() != null)
        {
            Query.QueryFilter filter = query.getFilter();

            // The filter must either be a single filter or a group filter.
            if (filter instanceof Query.QueryGroupFilter)
            {
                Query.QueryGroupFilter gf = (Query.QueryGroupFilter)filter;
                // The only valid group filter is an AND
                if (gf.getJunction() == Query.QueryGroupFilter.QueryGroupJunction.AND)
                {
                    // Every entry must be a valid timestamp filter and a second one is rejected,
                    // so the group is accepted only when it holds exactly one. AND[timestamp < d]
                    // passes; AND[timestamp < d, timestamp < e] and AND[] both fail.
                    List<Query.QueryFilter> gfFilters = gf.getFilterList();
                    if (gfFilters != null && !gfFilters.isEmpty())
                    {
                        boolean foundTimestampFilter = false;
                        boolean foundInvalidFilter = false;
                        for (Query.QueryFilter gfFilter : gfFilters)
                        {
                            if (!isValidTimestampFilter(gfFilter))
                            {
                                foundInvalidFilter = true;
                                break;
                            }
                            else if (foundTimestampFilter)
                            {
                                // Found a timestamp filter when we already have a timestamp filter
                                foundInvalidFilter = true;
                                break;
                            }
                            else
                            {
                                foundTimestampFilter = true;
                            }
                        }
                        if (!foundInvalidFilter && foundTimestampFilter)
                        {
                            isValidFilter = true;
                        }
                    }
                }
            }
            else
            {
                // Check if the filter has a filter on timestamp. Audit records are not
                // allowed to be deleted all in one go, so we must have *some* filter to know
                // we are not deleting all audit records.
                if (isValidTimestampFilter(filter))
                {
                    isValidFilter = true;
                }
            }
        }

        if (!isValidFilter)
        {
            // Reached for a null query, a null filter, an OR group, or any filter that is not a
            // timestamp less-than.
            throw new InvalidParameterException(MessageKeys.QUERY_MISSING_TIMESTAMP_FILTER);
        }
    }

    private boolean isValidTimestampFilter(Query.QueryFilter filter)
    {
        boolean isValid = false;
        // The field name must equal "timestamp" exactly, and the upper bound must be a Date, so a
        // string or numeric bound is rejected.
        if (filter instanceof Query.QueryLTFilter &&
            "timestamp".equals(filter.getFieldName()))
        {
            Query.QueryLTFilter ltFilter = (Query.QueryLTFilter)filter;
            if (ltFilter.getHighValue() instanceof Date)
            {
                isValid = true;
            }
        }
        return isValid;
    }

    private AuditLogDto convertToDto(BAuditRecord auditRecord)
    {
        AuditLogDto auditLogDto = new AuditLogDto();
        auditLogDto.setTimestamp(new Date(auditRecord.getTimestamp().getMillis()));
        auditLogDto.setOperation(auditRecord.getOperation());
        auditLogDto.setTarget(auditRecord.getTarget());
        auditLogDto.setSlotName(auditRecord.getSlotName());
        auditLogDto.setOldValue(auditRecord.getOldValue());
        auditLogDto.setValue(auditRecord.getValue());
        auditLogDto.setUserName(auditRecord.getUserName());

        // The category id is set last, from the DTO's own hashCode after the other fields are
        // filled in. It is the key that getFilteredAuditLogs uses to drop repeats.
        auditLogDto.setCategoryId(String.valueOf(auditLogDto.hashCode()));

        return auditLogDto;
    }
}
