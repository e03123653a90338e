/*
 * Builds summary DTOs for the trend histories in the station's history database and answers get,
 * query and delete requests over them. Each public method walks the database's histories, keeps
 * only trends and converts each one with convertToDto. That method gathers the source point, the
 * device uuid, the history extension state, the capacity config, and the record count and
 * timestamps. Deletes go through a HistorySpaceConnection and refuse histories whose source point
 * is used in net consumption, unless a bulk delete is flagged as a parent delete. Bulk deletes
 * record per-item errors in a BatchResultDto instead of stopping.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.HistoryUtils;
import com.fendenex.environet.util.PointUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.control.BControlPoint;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

public class HistorySummaryService {
	
	/**
	 * Returns null when no trend history's encoded id equals categoryId; the loop stops at the
	 * first match, so at most one history is converted.
	 */
	public HistorySummaryDto getHistorySummary(String categoryId, Context context) {
		HistorySummaryDto historySummaryDto = null;
		BHistoryDatabase historyDb = HistoryUtils.getHistoryDb();
		BIHistory[] histories = historyDb.getHistories();
		for (BIHistory history : histories) {
			// Is this a trend and the history id matches the category id
			if (HistoryUtils.isTrend(history) && history.getId().encodeToString().equals(categoryId)) {
				historySummaryDto = convertToDto(history, context);
				break;
			}
		}
		return historySummaryDto;
	}

	/**
	 * Every trend is converted before the query runs, so Query.executeQuery filters the full
	 * in-memory list.
	 */
	public QueryResult<HistorySummaryDto> getHistorySummaries(Query query, Context context) {
		List<HistorySummaryDto> historySummaryDtoList = new ArrayList<>();
		BHistoryDatabase historyDb = HistoryUtils.getHistoryDb();
		BIHistory[] histories = historyDb.getHistories();
		for (BIHistory history : histories) {
			// Only Trend Categories should be included
			if (HistoryUtils.isTrend(history)) {
				HistorySummaryDto historySummaryDto = convertToDto(history, context);
				if (historySummaryDto != null) {
					historySummaryDtoList.add(historySummaryDto);
				}
			}
		}
		return Query.executeQuery(query, historySummaryDtoList);
	}
	
	public void deleteHistorySummary(String categoryId, Context context) {
		// A categoryId that is not a valid history id name is rejected before any database access.
		if (BHistoryId.isValidName(categoryId)) {
			BHistoryId historyId = BHistoryId.make(categoryId);
			
			BHistoryDatabase historyDb = HistoryUtils.getHistoryDb();
			try (HistorySpaceConnection conn = historyDb.getConnection(Context.NULL)) {
				BIHistory history = conn.getHistory(historyId);
				BControlPoint point = HistoryUtils.getHistorySourcePoint(history);
				// The net consumption check runs before deleteHistory, so a blocked history is
				// left intact; try-with-resources closes the connection as the exception
				// propagates.
				if (PointUtils.isUsedInNetConsumption(point)) {
					throw new InvalidParameterException(MessageKeys.HISTORY_CANT_DELETE);
				}
				conn.deleteHistory(historyId);
			}
			
		} else {
			throw new InvalidParameterException(MessageKeys.HISTORY_INVALID_CATEGORY_ID);
		}
	}
	
	/**
	 * When parentDelete is true the net consumption check is skipped, so every history matching
	 * the filter is deleted.
	 */
	public BatchResultDto deleteHistorySummaries(Query query, Context context, boolean parentDelete) {
		BatchResultDto result = new BatchResultDto();
		
		if (query != null && query.getFilter() != null) {
			BHistoryDatabase historyDb = HistoryUtils.getHistoryDb();
			
			List<HistorySummaryDto> historySummaryDtoList = new ArrayList<>();
			// Maps each DTO's categoryId, which is its encoded history id, back to the BHistoryId
			// so filtered DTOs can be deleted by id.
			Map<String, BHistoryId> historySummaryMap = new HashMap<>();
			BIHistory[] histories = historyDb.getHistories();
			for (BIHistory history : histories) {
				if (HistoryUtils.isTrend(history)) {
					HistorySummaryDto historySummaryDto = convertToDto(history, context);
					if (historySummaryDto != null) {
						historySummaryDtoList.add(historySummaryDto);
						historySummaryMap.put(historySummaryDto.getCategoryId(), history.getId());
					}
				}
			}
			
			// numberMatched is taken from this filtered list before any delete runs, so a failed
			// item counts as matched but not processed.
			historySummaryDtoList = query.filterList(historySummaryDtoList, QueryExtensionGroup.Group.EVO);
			
			result.setNumberMatched(historySummaryDtoList.size());
			
			// One connection serves all deletes; each item's failure is caught, logged and
			// recorded with its categoryId and history name, and the remaining items still run.
			try (HistorySpaceConnection conn = historyDb.getConnection(Context.NULL)) {
				for (HistorySummaryDto historySummaryDto : historySummaryDtoList) {
					try {
						if (!parentDelete && PointUtils.isUsedInNetConsumption(historySummaryDto.getPoint())) {
							throw new InvalidParameterException(MessageKeys.HISTORY_CANT_DELETE);
						}
						BHistoryId historyId = historySummaryMap.get(historySummaryDto.getCategoryId());
						conn.deleteHistory(historyId);
						result.increaseNumberProcessed();
					} catch (Exception e) {
						EnvironetLogging.coreError(HistorySummaryService.class, "Error deleting history summary: " + historySummaryDto.getCategoryId());
						e.printStackTrace();
						result.addErrorMessage(historySummaryDto.getCategoryId(), historySummaryDto.getHistoryName(), e.getMessage());
					}
				}
			}
			
		} else {
			throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
		}
		return result;
	}

	/**
	 * Returns null only when history is null; any field whose source is missing, such as a history
	 * with no source point, stays unset on the DTO.
	 */
	private HistorySummaryDto convertToDto(BIHistory history, Context context) {
		HistorySummaryDto historySummaryDto = null;
		if (history != null) {
			historySummaryDto = new HistorySummaryDto();
			historySummaryDto.setCategoryId(history.getId().encodeToString());
			
			historySummaryDto.setHistoryName(history.getDisplayName(context));
			
			// PointType
			PointType historyPointType = HistoryUtils.getHistoryPointType(history);
			if (historyPointType != null) {
				historySummaryDto.setPointType(historyPointType.name());
			}
			
			BControlPoint point = HistoryUtils.getHistorySourcePoint(history);
			if (point != null) {
				// Collection Id (aka Device uuid)
				BComponent device = EnvironetUtils.getDeviceForComponentManually(point);
				// The collection id is set only when the point resolves to a device that carries
				// device data.
				BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
				if (deviceData != null) {
					historySummaryDto.setCollectionId(deviceData.getUuid());
				}
				
				PointDto pointDto = PointService.convertToDto(point, context);
				historySummaryDto.setPoint(pointDto);
				
				// State
				BHistoryExt historyExt = (BHistoryExt)point.get("HistoryExt");
				if (historyExt != null) {
					historySummaryDto.setState(PointUtils.getHistoryState(historyExt));
					historySummaryDto.setFaultCause(PointUtils.getHistoryFaultCause(historyExt));
				}
			}
			
			// Capacity/MaxCurrentRecords
			BHistoryConfig config = history.getConfig();
			if (config != null) {
				historySummaryDto.setRecordCapacity(config.getCapacity().getMaxRecords());
				historySummaryDto.setUnlimitedRecordCapacity(config.getCapacity().isUnlimited());
			}
			
			// The record count and the first and last timestamps are read from the history
			// service's database through a separate connection, which is closed when the block
			// ends; each BAbsTime is turned into a java.util.Date through its millisecond value.
			BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
			try (HistorySpaceConnection conn = db.getConnection(Context.NULL)) {
				// Current Number of History Records
				historySummaryDto.setCurrentRecords(conn.getRecordCount(history));
				
				// Newest Record Time
				historySummaryDto.setNewestRecordTime(new Date(conn.getLastTimestamp(history).getMillis()));
				
				// Oldest Record Time
				historySummaryDto.setOldestRecordTime(new Date(conn.getFirstTimestamp(history).getMillis()));
				
				// Units, taken from the unit facet
				historySummaryDto.setUnits(HistoryUtils.getUnitFacetString(history));
			}
		}
		return historySummaryDto;
	}
	
}
