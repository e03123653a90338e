package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.Query.QueryEQFilter;
import com.fendenex.environet.evo.query.Query.QueryFilter;
import com.fendenex.environet.evo.query.Query.QueryGroupFilter;
import com.fendenex.environet.evo.query.Query.QueryGroupFilter.QueryGroupJunction;
import com.fendenex.environet.evo.query.Query.QueryInFilter;
import com.fendenex.environet.evo.query.Query.QueryLTFilter;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.util.HistoryUtils;
import com.fendenex.environet.util.PointUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * Services for the individual trend records in the station history database, addressed by a
 * category id and a history summary category id.
 */
public class HistoryService {

	/**
	 * Returns null when no trend record matches. The query filters on both the summary id and the
	 * record id, so at most one record can match.
	 */
	public HistoryDto getHistory(String categoryId, Context context) {
		HistoryDto historyDto = null;
		Query query = getQueryForHistoryCatId(categoryId);
		List<HistoryDto> filteredHistories = getFilteredHistories(query, context);
		if (!filteredHistories.isEmpty()) {
			historyDto = filteredHistories.get(0); // can only have one match with eq filter
		}
		return historyDto;
	}

	public QueryResult<HistoryDto> getHistories(Query query, Context context) {
		// Every history is scanned, so a filter on historySummaryCategoryId is required to narrow
		// which histories get their records read. A query without one is rejected rather than
		// reading every trend.
		if (query != null && query.hasFilterForPreFiltering("historySummaryCategoryId")) {
			List<HistoryDto> filteredHistories = getFilteredHistories(query, context);
			// filtering already taken care of in getFilteredHistories
			query.setFilter(null);
			return Query.executeQuery(query, filteredHistories);
		} else {
			throw new InvalidParameterException(MessageKeys.QUERY_MISSING_HISTORY_SUMMARY_CATEGORY_ID);
		}
	}

	/**
	 * Applies the template to the one record named by categoryId and then reads it back, so the
	 * returned DTO shows the stored values.
	 */
	public HistoryDto updateHistory(HistoryDto template, String categoryId, Context context) {
		HistoryDto historyDto = null;
		Query query = getQueryForHistoryCatId(categoryId);
		BatchResultDto batchResultDto = updateHistories(query, template, context);
		if (batchResultDto.getNumberMatched() > 0) { // can only have one match with eq filter
			// The first batch error is raised as an exception. Otherwise a failed update would
			// return the record with its old values, as if it had succeeded.
			if (!batchResultDto.getErrorMessages().isEmpty()) {
				throw new RuntimeException(batchResultDto.getErrorMessages().get(0).toString());
			}
			List<HistoryDto> filteredHistories = getFilteredHistories(query, context);
			if (!filteredHistories.isEmpty()) {
				historyDto = filteredHistories.get(0);
			}
		}
		// A record that matched but cannot be read back also ends up here and is reported as not
		// found.
		if (historyDto == null) {
			// no results found
			throw new EntityNotFoundException(
					"A history record with the category id '" + categoryId + "' was not found.");
		}
		return historyDto;
	}

	/**
	 * Each matching record is counted as matched before its update is tried. When some updates
	 * fail, numberMatched can be larger than numberProcessed, and each failure adds one error
	 * entry. A null template matches and changes nothing.
	 */
	public BatchResultDto updateHistories(Query query, HistoryDto template, Context context) {
		if (query != null && query.hasFilterForPreFiltering("historySummaryCategoryId")) {
			BatchResultDto batchResultDto = new BatchResultDto();
			
			if (template != null) {
				BHistoryDatabase historyDb = HistoryUtils.getHistoryDb();
				BIHistory[] histories = historyDb.getHistories();
				if (histories != null) {

					// For each history in this system
					for (BIHistory history : histories) {
						// The encoded history id is the historySummaryCategoryId that the
						// prefilter compares against.
						String historyId = history.getId().encodeToString();

						// Is this a trend
						// Does this history match the filter on the category id of the historySummary
						boolean useBIHistory = HistoryUtils.isTrend(history) && HistoryUtils.isHistorySummaryCatIdFilterMatch(query, historyId);

						if (useBIHistory) {
							// Get a cursor
							Cursor historyCursor = HistoryUtils.getCursor(history);
							if (historyCursor != null) {
								BHistoryRecord bHistoryRecord;

								// Iterate through the cursor to each record
								while (historyCursor.next()) {
									Object historyObj = historyCursor.get();
									// Make sure it is a history record
									if (historyObj instanceof BHistoryRecord) {
										bHistoryRecord = (BHistoryRecord) historyObj;

										// Create the history object and check if the filter matches
										HistoryDto historyDtoRecord = HistoryUtils.createHistory(history, bHistoryRecord, context);
										if (query.isFilterMatch(historyDtoRecord)) {
											// Increment the number matched
											batchResultDto.setNumberMatched(batchResultDto.getNumberMatched() + 1);
											
											// Each record is updated and written back inside its
											// own try block, so one bad value does not stop the
											// rest of the batch.
											try {
												// Update the record with the values from the template
												updateHistoryRecord(bHistoryRecord, template, context);

												// write the record back to the database
												try (HistorySpaceConnection conn = historyDb.getConnection(Context.NULL)) {
													conn.update(history, bHistoryRecord);
												}
												batchResultDto.increaseNumberProcessed();
											} catch (Throwable e) {
												EnvironetLogging.coreError(this, "Error updating history: " + historyDtoRecord.getCategoryId());
												e.printStackTrace();
												batchResultDto.addErrorMessage(historyDtoRecord.getCategoryId(), historyDtoRecord.getCategoryId(), e.getMessage());
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return batchResultDto;
		} else {
			throw new InvalidParameterException(MessageKeys.QUERY_MISSING_HISTORY_SUMMARY_CATEGORY_ID);
		}
	}

	/**
	 * A generic, optionally time-based, history record delete.
	 * 
	 * @param query A filter containing history category criteria and/or
	 * time range criteria for the records to delete.
	 * 
	 * @return The batch result with the number of records deleted
	 */
	public BatchResultDto deleteHistories(Query query, Context context) {
		BatchResultDto result = new BatchResultDto();
		
		validateDeleteQuery(query);
		
		// Any valid timestamp filter has only an upper bound, so for time-based queries the number
		// of matching records cannot be counted ahead of the delete.
		boolean timeBasedQuery = HistoryUtils.isTimeBasedQuery(query);

		BHistoryDatabase historyDb = HistoryUtils.getHistoryDb();
		BIHistory[] histories = historyDb.getHistories();
		if (histories != null) {
			for (BIHistory history : histories) {
				String historyId = history.getId().encodeToString();

				// only trends can be purged here
				boolean useBIHistory = HistoryUtils.isTrend(history);
				// if there is a filter for historySummaryCategoryId, then use it
				if (query.hasFilterForPreFiltering("historySummaryCategoryId")
						&& !HistoryUtils.isHistorySummaryCatIdFilterMatch(query, historyId)) {
					useBIHistory = false;
				}
				if (useBIHistory) {
					try (HistorySpaceConnection conn = historyDb.getConnection(Context.NULL)) {
						// The records deleted are worked out as the count before minus the count
						// after the clear. A partial clear that then fails is still counted in
						// numberProcessed.
						int preDeleteCount = conn.getRecordCount(history);
						try {
							BControlPoint parentPoint = HistoryUtils.getHistorySourcePoint(history);
							// A point used in net consumption keeps its trend records. The
							// exception is caught below and recorded as a per-history error, and
							// the batch goes on with the next history.
							if (PointUtils.isUsedInNetConsumption(parentPoint)) {
								throw new InvalidParameterException(MessageKeys.HISTORY_CANT_DELETE);
							}
							HistoryUtils.clearHistoryRecords(query, historyDb, history, context);
						} catch (Throwable e) {
							EnvironetLogging.coreError(this, "Error deleting history: " + historyId, e);
							result.addErrorMessage(historyId, history.getDisplayName(context), e.getMessage());
						}
						int postDeleteCount = conn.getRecordCount(history);
						
						// Only increase the number matched for non-time-based queries.  For time-based queries,
						// the number matched will be a guess since any time-based query will have open-ended
						// times.
						if (!timeBasedQuery) {
							// For a non-time-based query, every record in the history counts as
							// matched.
							result.setNumberMatched(result.getNumberMatched() + preDeleteCount);
						}
						result.setNumberProcessed(result.getNumberProcessed() + (preDeleteCount - postDeleteCount));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * The summary id is everything before the last "-" in categoryId. For example, "a-b-7" gives
	 * "a-b". If categoryId has no "-", lastIndexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private Query getQueryForHistoryCatId(String categoryId) {
		String historySummaryCatId = categoryId.substring(0, categoryId.lastIndexOf("-"));
		QueryEQFilter historySummaryFilter = new QueryEQFilter("historySummaryCategoryId",
				historySummaryCatId);
		QueryEQFilter historyFilter = new QueryEQFilter("categoryId", categoryId);
		QueryGroupFilter groupFilter = new QueryGroupFilter(QueryGroupJunction.AND, historySummaryFilter,
				historyFilter);
		Query query = new Query();
		query.setFilter(groupFilter);
		return query;
	}

	/**
	 * Updates the specified history record with data from the template.
	 */
	private void updateHistoryRecord(BHistoryRecord historyRecord, HistoryDto template, Context context) {
		// The caller only passes records from trend histories, so this cast assumes a
		// BTrendRecord.
		BTrendRecord trendRecord = (BTrendRecord)historyRecord;
		
		// A null template value leaves the record unchanged. A record type not handled below is
		// also left unchanged, without an error.
		String updateValue = template.getValue();
		if (updateValue != null) {
			if (trendRecord instanceof BNumericTrendRecord) {
				
				try {
					Double dValue = Double.parseDouble(updateValue);
					((BNumericTrendRecord)trendRecord).setValue(dValue);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Error updating history record. Value must be a number: " + updateValue);
				}
				
			} else if (trendRecord instanceof BStringTrendRecord) {
				
				((BStringTrendRecord)trendRecord).setValue(updateValue);
				
			} else if (trendRecord instanceof BBooleanTrendRecord) {
				
				// The value is checked against true and false first, because Boolean.parseBoolean
				// would quietly turn any other text into false.
				if ("true".equalsIgnoreCase(updateValue) || "false".equalsIgnoreCase(updateValue)) {
					((BBooleanTrendRecord)trendRecord).setValue(Boolean.parseBoolean(updateValue));
				} else {
					throw new RuntimeException("Error updating history record. Value must be true or false: " + updateValue);
				}
				
			} else if (trendRecord instanceof BEnumTrendRecord) {
				
				// if there isn't a match found, then throw an error
				BEnumRange range = ((BEnumTrendRecord)trendRecord).getValue().getRange();
				BEnum updateValueEnum = null;
				String displayTags = "";
				// The values must match a display tag exactly, case included. The tags listed so
				// far are collected for the error message. Because the loop stops at the first
				// match, the list is only complete when nothing matches.
				for (int ordinal : range.getOrdinals()) {
					String displayTag = range.getDisplayTag(ordinal, context);
					if (!displayTags.isEmpty()) {
						displayTags += ", ";
					}
					displayTags += displayTag;
					if (displayTag.equals(updateValue)) {
						updateValueEnum = range.get(ordinal, true);
						break;
					}
				}
				if (updateValueEnum != null) {
					((BEnumTrendRecord)trendRecord).setValue((BDynamicEnum)updateValueEnum);
				} else {
					throw new RuntimeException("Error updating history record. Value does not match possible values (" + displayTags + "): " + updateValue);
				}
				
			}
		}
	}
	
	/**
	 * Builds a DTO for every record in every trend history that passes the summary prefilter. The
	 * cost grows with the number of records, and the full query filter is then applied to each
	 * DTO.
	 */
	private List<HistoryDto> getFilteredHistories(Query query, Context context) {
		List<HistoryDto> filteredHistoryDto = new ArrayList<>();
		BHistoryDatabase historyDb = HistoryUtils.getHistoryDb();
		BIHistory[] biHistories = historyDb.getHistories();
		if (biHistories != null) {
			for (BIHistory history : biHistories) {
				String historyId = history.getId().encodeToString();

				// Is this a trend
				// Does this history match the filter on the category id of the historySummary
				boolean useBIHistory = HistoryUtils.isTrend(history) && HistoryUtils.isHistorySummaryCatIdFilterMatch(query, historyId);

				if (useBIHistory) {
					// Get a cursor
					Cursor historyCursor = HistoryUtils.getCursor(history);
					if (historyCursor != null) {
						BHistoryRecord bHistoryRecord;

						// Iterate through the cursor to each record
						while (historyCursor.next()) {
							Object historyObj = historyCursor.get();
							// Make sure it is a history record
							if (historyObj instanceof BHistoryRecord) {
								bHistoryRecord = (BHistoryRecord) historyObj;

								// Create the history object and check if the filter matches
								HistoryDto historyDtoRecord = HistoryUtils.createHistory(history, bHistoryRecord, context);
								if (query.isFilterMatch(historyDtoRecord)) {
									filteredHistoryDto.add(historyDtoRecord);
								}
							}
						}
					}
				}
			}
		}
		return filteredHistoryDto;
	}
	
	/**
	 * Makes sure that a proper filter will be provided.  Valid filters:
	 * 
	 * <ul>
	 * <li> single historySummaryCategoryId filter
	 * <li> single timestamp filter
	 * <li> AND group with at most one of each of the above
	 * </ul>
	 * 
	 * Other filters are not supported and this method will throw
	 * an exception if one is detected.
	 */
	private void validateDeleteQuery(Query query) {
		// Accepted filter shapes: an In filter on historySummaryCategoryId, an LT filter on
		// timestamp, or an AND group holding at most one of each and nothing else. Null filters
		// and empty groups are rejected.
		boolean isValidFilter = false;
		if (query != null && query.getFilter() != null) {
			QueryFilter filter = query.getFilter();
			
			// If we have a group filter
			if (filter instanceof QueryGroupFilter) {
				QueryGroupFilter gf = (QueryGroupFilter)filter;
				
				// and it is an AND filter
				if (gf.getJunction() == QueryGroupFilter.QueryGroupJunction.AND) {

					List<QueryFilter> gfFilters = gf.getFilterList();
					if (gfFilters != null && !gfFilters.isEmpty()) {
						boolean foundHistorySummaryCategoryIdFilter = false;
						boolean foundTimestampFilter = false;
						boolean foundInvalidFilter = false;
	
						// Make sure there is only one valid history summary category id filter
						// and/or timestamp filter.  Any others will result in an invalid filter.
						for (QueryFilter gfFilter : gfFilters) {
							if (isValidHistorySummaryCategoryIdFilter(gfFilter)) {
								if (!foundHistorySummaryCategoryIdFilter) {
									foundHistorySummaryCategoryIdFilter = true;
								} else {
									foundInvalidFilter = true;
									break;
								}
							} else if (isValidTimestampFilter(gfFilter)) {
								if (!foundTimestampFilter) {
									foundTimestampFilter = true;
								} else {
									foundInvalidFilter = true;
									break;
								}
							} else {
								foundInvalidFilter = true;
								break;
							}
						}
						
						// Make sure either of the valid filters were found, but not any invalid ones
						if (!foundInvalidFilter && (foundHistorySummaryCategoryIdFilter || foundTimestampFilter)) {
							isValidFilter = true;
						}
					}
				}
			} else {
				// Make sure there is a valid filter
				if (isValidHistorySummaryCategoryIdFilter(filter)) {
					isValidFilter = true;
				} else if (isValidTimestampFilter(filter)) {
					isValidFilter = true;
				}
			}
		}
		
		if (!isValidFilter) {
			throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FILTERS);
		}
	}
	
	/**
	 * Determines if the filter is a valid history summary category filter.
	 * 
	 * Valid filters:
	 * QueryInFilter, 
	 * 		historySummaryCategoryId field, 
	 * 		list must exist and be made up of Strings
	 */
	private boolean isValidHistorySummaryCategoryIdFilter(QueryFilter filter) {
		boolean isValid = false;
		// Only an In filter is accepted, even when it has a single id. An Equals filter on this
		// field is rejected.
		if (filter instanceof QueryInFilter) {
			if ("historySummaryCategoryId".equals(filter.getFieldName())) {
				QueryInFilter qifFilter = (QueryInFilter)filter;
				List<?> values = qifFilter.getList();
				if (values != null && !values.isEmpty()) {
					boolean foundInvalid = false;
					for (Object value : values) {
						if (!(value instanceof String)) {
							foundInvalid = true;
							break;
						}
					}
					if (!foundInvalid) {
						isValid = true;
					}
				}
			}
		}
		return isValid;
	}
	
	/**
	 * Determines if the filter is a valid timestamp filter.
	 * 
	 * Valid filters:
	 * QueryLTFilter, 
	 * 		timestamp field, 
	 * 		high value must exist and be a Date
	 */
	private boolean isValidTimestampFilter(QueryFilter filter) {
		boolean isValid = false;
		if (filter instanceof QueryLTFilter) {
			if ("timestamp".equals(filter.getFieldName())) {
				QueryLTFilter ltFilter = (QueryLTFilter)filter;
				// Only a Date upper bound is accepted, so a time delete always removes records
				// older than a cut-off and never a bounded window.
				if (ltFilter.getHighValue() instanceof Date) {
					isValid = true;
				}
			}
		}
		return isValid;
	}
	
}
