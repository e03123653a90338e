/*
 * Answers point data queries for control points, and sums month-to-date net consumption over a
 * list of points. getPointData matches each query to a control point by point id. For the NOW
 * timeframe it reads the point's live value; otherwise it calls getHistoricalValues. That method
 * finds the history through the point's "HistoryExt" slot and reads the window's records with
 * getHistoricalRecords. It then formats each record, or passes the records to
 * HistoryValueCalculator for a roll-up. For net consumption, the records just before and after the
 * window are added around the window's records. Every history read opens its own connection and
 * filters records through isValidRecord.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultListDto;
import com.fendenex.environet.ext.BNumericIntervalCovHistoryExt;
import com.fendenex.environet.util.HistoryUtils;
import com.fendenex.environet.util.PointUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.collection.BITable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;

import org.apache.commons.collections.CollectionUtils;

/**
 * The class holds no fields, so each call depends only on its arguments and the station services
 * it looks up.
 */
public class PointDataService {

    /**
     * Get all the point data for the given pointDataQueryDtoList and context
     * @param pointDataQueryDtoList - Point ids and other query parameters
     * @param context - Context used to read live values
     * @return PointDataQueryResultListDto
     */
    public PointDataQueryResultListDto getPointData(List<PointDataQueryDto> pointDataQueryDtoList, Context context) {

        PointDataQueryResultListDto queryResultListDto = new PointDataQueryResultListDto();

        // A set collapses duplicate ids, so a point named by several queries is fetched only once.
        Set<String> pointIds = new HashSet<>();
        for(PointDataQueryDto pointDataQueryDto: pointDataQueryDtoList) {
            pointIds.add(pointDataQueryDto.getPointId());
        }

        // Ids with no matching point are simply absent from the returned list. A query for such an
        // id gets no result object at all, because of the check below.
        List<BControlPoint> controlPoints = PointUtils.getPoints(new ArrayList<>(pointIds));
        Map<String, BControlPoint> controlPointMap = new HashMap<>();
        for(BControlPoint controlPoint: controlPoints) {
            String pointUuid = PointUtils.getPointId(controlPoint);
            controlPointMap.put(pointUuid, controlPoint);
        }

        // Results come out in this map's iteration order, which need not match the input list.
        // Callers tell results apart by the query id set on each one.
        Map<PointDataQueryDto, BControlPoint> pointDataQueryControlPointMap = new HashMap<>();
        for(PointDataQueryDto pointDataQueryDto: pointDataQueryDtoList) {
            if(controlPointMap.containsKey(pointDataQueryDto.getPointId())) {
                pointDataQueryControlPointMap.put(pointDataQueryDto, controlPointMap.get(pointDataQueryDto.getPointId()));
            }
        }

        for(Map.Entry<PointDataQueryDto, BControlPoint> entry: pointDataQueryControlPointMap.entrySet()) {

            PointDataQueryResultDto queryResultDto = new PointDataQueryResultDto();
            queryResultDto.setQueryId(entry.getKey().getQueryId());

            // The NOW timeframe gives at most one value, with no timestamp. If the live value is
            // null, the result is still added, with an empty value list.
            if (DataSetQuery.TimeFrame.NOW.equals(entry.getKey().getTimeframe()) ) {
                String liveValue = PointUtils.getLiveValue(entry.getValue(), null, context);

                if(liveValue != null) {
                    queryResultDto.getValues().add(new DataSetDto.Entry.Value(liveValue));
                }
            }
            else {
                // Now get the historical value
                queryResultDto.getValues().addAll(getHistoricalValues(entry.getValue(), entry.getKey()));
            }

            queryResultListDto.getResults().add(queryResultDto);
        }

        return queryResultListDto;
    }

    /**
     * Get all the historical value for a given point and controlPointQuery
     * @param point - We are obtaining the values that belongs to
     * @param pointDataQueryDto - Contains various parameters on how the data will collected and daily, monthly aggregation and other
     */
    private List<DataSetDto.Entry.Value> getHistoricalValues(BControlPoint point, PointDataQueryDto pointDataQueryDto) {
        // Returns an empty list when the point has no history extension or its history cannot be
        // opened; both cases only log a warning. The window's records are either formatted one by
        // one (no roll-up) or aggregated by HistoryValueCalculator.
        List<DataSetDto.Entry.Value>  historyValues = new ArrayList<>();

        if (point == null) {
            throw new RuntimeException("Point cannot be null");
        }
        if (pointDataQueryDto == null) {
            throw new RuntimeException("Query cannot be null");
        }

        // A missing roll-up or roll-up function falls back to NONE, which means one output value
        // per valid record.
        DataSetQuery.RollUp rollup = pointDataQueryDto.getRollUp() != null ? pointDataQueryDto.getRollUp() : DataSetQuery.RollUp.NONE;
        DataSetQuery.RollUpFunction ruFunction = pointDataQueryDto.getRollUpFunction() != null ? pointDataQueryDto.getRollUpFunction() : DataSetQuery.RollUpFunction.NONE;
        BIHistory history = null;
        BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
        BHistoryDatabase database = historyService.getDatabase();

        // The extension is found by the slot name "HistoryExt". If the point has no such slot,
        // history stays null and only the warnings below are logged.
        BHistoryExt historyExt = (BHistoryExt)point.get("HistoryExt");
        if (historyExt == null) {
            String name = point.getSlotPathOrd() == null ? point.getDisplayName(null) : point.getSlotPathOrd().toString();
            EnvironetLogging.coreWarning(PointDataService.class,
                    String.format("No %s extension to report on in point: %s", "HistoryExt", name));
        }
        else {
            // If specified roll up requires a numeric history extension, make sure that the point's extension is a numeric extension.
            if (rollup != DataSetQuery.RollUp.NONE && !(historyExt instanceof BNumericIntervalCovHistoryExt)) {
                throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_INVALID_ROLLUP_NON_NUMERIC);
            }

            BHistoryConfig historyConfig = historyExt.getHistoryConfig();
            // The connection is closed as soon as the history is looked up. The later reads each
            // open a fresh connection for this history object.
            try (HistorySpaceConnection conn = database.getConnection(Context.NULL)) {
                // TODO: Don't query for the BIHistory every time.  Instead, query once for all Records.
                history = conn.getHistory(historyConfig.getId());
            }
        }

        if (history == null) {
            String name = point.getSlotPathOrd() == null ? point.getDisplayName(null) : point.getSlotPathOrd().toString();
            EnvironetLogging.coreWarning(PointDataService.class,
                    "Could not obtain history for point: " + name +
                            ". Verify that history is enabled.");
        }
        else {
            // The begin time comes from the current time, the timeframe and the user start. The
            // end time is derived from that begin time, using a second call to now().
            ZonedDateTime selectorBeginTime = DateTimeUtils.getBeginTime(ZonedDateTime.now(), pointDataQueryDto.getTimeframe(), pointDataQueryDto.getUserTimeFrameStart());
            ZonedDateTime selectorEndTime = DateTimeUtils.getEndTime(selectorBeginTime, ZonedDateTime.now(), pointDataQueryDto.getTimeframe(), pointDataQueryDto.getUserTimeFrameEnd());

            List<HistoryValueCalculator.Record> trendRecords = getHistoricalRecords(history, selectorBeginTime, selectorEndTime);

            // If the window has no valid records, the result is empty, even for roll-ups, and no
            // previous or next boundary records are fetched.
            if(trendRecords.size() > 0) {
                int precision = HistoryUtils.getHistoryValuePrecision(history);

                if (rollup == DataSetQuery.RollUp.NONE) {
                    BUnit pointUnits = PointUtils.getUnits(point);

                    for(HistoryValueCalculator.Record currentRecord: trendRecords) {
                        String formattedValue;

                        // A record's value is taken as numeric, then boolean, then string, in that
                        // order. Numeric values are converted to the point's display units and
                        // formatted to the history's precision. A record with none of the three is
                        // dropped by the null check below.
                        if (currentRecord.getNumericValue() != null) {
                            formattedValue = PointUtils.formatContinuousValue(
                                    PointUtils.convertValueToDisplayUnits(pointUnits, currentRecord.getNumericValue()), precision);
                        } else if (currentRecord.getBooleanValue() != null) {
                            formattedValue = currentRecord.getBooleanValue().toString();
                        } else {
                            formattedValue = currentRecord.getStringValue();
                        }

                        if (formattedValue != null) {
                            DataSetDto.Entry.Value historyValue =  new DataSetDto.Entry.Value(formattedValue, DateTimeUtils.getIso8601TimeStamp(currentRecord.getTimestamp()));
                            historyValues.add(historyValue);
                        }
                    }
                }
                else {
                    // Net consumption needs readings beyond both edges of the window. The earlier
                    // record goes to index 0 and the later ones go to the end, which keeps the
                    // list in time order: one record before begin, the window's records, then the
                    // records after end.
                    if(ruFunction == DataSetQuery.RollUpFunction.NET_CONSUMPTION) {
                        HistoryValueCalculator.Record previousRecord = getNetConsumptionPreviousRecord(history, selectorBeginTime);
                        List<HistoryValueCalculator.Record> nextRecords = getNetConsumptionNextRecords(history, selectorEndTime);

                        if(previousRecord != null) {
                            trendRecords.add(0, previousRecord);
                        }

                        trendRecords.addAll(nextRecords);
                    }

                    HistoryValueCalculator calculator = new HistoryValueCalculator(trendRecords, ruFunction, precision);
                    // The calculator's output replaces the list built so far. It receives the same
                    // begin and end times that were used to select the records.
                    historyValues = calculator.calculateHistoryValues(selectorBeginTime, selectorEndTime, rollup);
                }
            }
        }
        return historyValues;
    }

    /**
     * Store the history records between the selectorBeginTime and selectorEndTime from history object
     * @param history - Target history
     * @param selectorBeginTime - The beginning time of the requested history
     * @param selectorEndTime - The end time of the requested time stamp
     * @return the valid records in the time range
     */
    private List<HistoryValueCalculator.Record> getHistoricalRecords(BIHistory history, ZonedDateTime selectorBeginTime, ZonedDateTime selectorEndTime) {
        // Both times are converted through epoch milliseconds, so the BAbsTime values mark the
        // same instants whatever zone the ZonedDateTime carries.
        BAbsTime historyQueryBeginTime = BAbsTime.make(selectorBeginTime.toInstant().toEpochMilli());
        BAbsTime historyQueryEndTime = BAbsTime.make(selectorEndTime.toInstant().toEpochMilli());

        BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
        List<HistoryValueCalculator.Record> records = new ArrayList<>();

        try (HistorySpaceConnection conn = db.getConnection(Context.NULL)) {
            // A null table yields an empty list. Records are added in cursor order, and each one
            // that fails isValidRecord is skipped.
            BITable<BHistoryRecord> histories = conn.timeQuery(history, historyQueryBeginTime, historyQueryEndTime);
            if (histories != null) {
                Cursor historiesCursor = histories.cursor();
                while (historiesCursor.next()) {
                    Object histObj = historiesCursor.get();
                    if(!isValidRecord(histObj)){
                        continue;
                    }

                    // isValidRecord has already confirmed that the object is a BTrendRecord.
                    HistoryValueCalculator.Record record = new HistoryValueCalculator.Record((BTrendRecord)histObj);
                    records.add(record);
                }
            }
        }

        return records;
    }

    /**
     * Store the previous history record since the selectorBeginTime from history object
     * @param history - Target history
     * @param selectorBeginTime - The beginning time of the requested history
     * @return the last valid record before the begin time, or null
     */
    private HistoryValueCalculator.Record getNetConsumptionPreviousRecord(BIHistory history, ZonedDateTime selectorBeginTime) {
        // Queries from the start of the history (null lower bound) up to the begin time. It
        // returns the first valid record the cursor yields that is strictly before begin, so a
        // record stamped exactly at begin is never taken. If there is none, it returns null.
        HistoryValueCalculator.Record previousRecord = null;

        BAbsTime historyQueryBeginTime = BAbsTime.make(selectorBeginTime.toInstant().toEpochMilli());

        BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
        try (HistorySpaceConnection conn = db.getConnection(Context.NULL)) {
            BITable<BHistoryRecord> previousHistories = conn.timeQuery(history, null, historyQueryBeginTime, true);
            if (previousHistories != null) {
                Cursor historiesCursor = previousHistories.cursor();
                while (historiesCursor.next()) {
                    Object histObj = historiesCursor.get();
                    if(!isValidRecord(histObj)){
                        continue;
                    }

                    // Expects numeric trend records, since net consumption works on numeric
                    // readings.
                    BNumericTrendRecord numericTrendRecord = (BNumericTrendRecord)histObj;
                    if (numericTrendRecord.getTimestamp().isBefore(historyQueryBeginTime)) {
                        previousRecord = new HistoryValueCalculator.Record((BTrendRecord) histObj);

                        return previousRecord;
                    }
                }
            }
        }

        return previousRecord;
    }

    /**
     * Store the valid history records following the selectorEndTime, stopping once more than ten were collected
     * @param history - Target history
     * @param selectorEndTime - The end time of the requested time stamp
     * @return the valid records after the end time
     */
    private List<HistoryValueCalculator.Record> getNetConsumptionNextRecords(BIHistory history, ZonedDateTime selectorEndTime) {
        // Queries from the end time with no upper bound (BAbsTime.NULL), keeping only valid
        // records strictly after end. The counter is checked after it is incremented and compared
        // with 10, so up to eleven records are kept: the eleventh makes added 11 and the loop
        // stops.
        List<HistoryValueCalculator.Record> nextRecords = new ArrayList<>();

        BAbsTime historyQueryEndTime = BAbsTime.make(selectorEndTime.toInstant().toEpochMilli());

        BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
        try (HistorySpaceConnection conn = db.getConnection(Context.NULL)) {
            BITable<BHistoryRecord> nextHistories = conn.timeQuery(history, historyQueryEndTime, BAbsTime.NULL);

            if (nextHistories != null) {
                Cursor historiesCursor = nextHistories.cursor();
                int added = 0;

                while (historiesCursor.next()) {
                    Object histObj = historiesCursor.get();
                    if(!isValidRecord(histObj)){
                        continue;
                    }

                    BNumericTrendRecord numericTrendRecord = (BNumericTrendRecord)histObj;
                    if (numericTrendRecord.getTimestamp().isAfter(historyQueryEndTime)) {
                        HistoryValueCalculator.Record record = new HistoryValueCalculator.Record((BTrendRecord) histObj);
                        nextRecords.add(record);
                        added++;

                        if (added > 10) {
                            break;
                        }
                    }
                }
            }
        }

        return nextRecords;
    }

    /**
     * Rejects non-trend objects, null records, records whose trend flag bit 4 (read as hidden) is
     * set, and records with fault, stale, down, null or disabled status. Numeric records are also
     * rejected for NaN or infinite values. Non-numeric records skip the value check.
     */
    private boolean isValidRecord(Object histObj) {
        if(!(histObj instanceof BTrendRecord)){
            return false;
        }

        BTrendRecord currentRecord = (BTrendRecord)histObj;

        if (currentRecord.isNull()){
            return false;
        }

        boolean isHidden =  currentRecord.getTrendFlags().getBit(4);
        BStatus status = currentRecord.getStatus();
        boolean isValidValue = true;

        if(currentRecord instanceof BNumericTrendRecord) {
            double value = ((BNumericTrendRecord)currentRecord).getValue();
            if(Double.isNaN(value) || value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY) {
                isValidValue = false;
            }
        }

        if (isHidden || status.isFault() || status.isStale() || status.isDown() || status.isNull() || status.isDisabled() || !isValidValue){
            return false;
        }

        return true;
    }

    /**
     * Return the double of todate net consumption. I.e, sum of past day consumption plus current live value
     *
     * @param points
     * @return the month to date net consumption of all points
     */
    public double getNetMonthToDateSum(List<BControlPoint> points) {
        // Adds up, over all points, the month-to-date net consumption from history plus any rise
        // from the last history record to the live value. Points without a history extension or
        // history are skipped without a warning.
        double value = 0.0;

        BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
        BHistoryDatabase database = historyService.getDatabase();
        // The window is computed once, so all points share the same month-to-date begin and end
        // times. A user start and end of 0L are passed for this fixed timeframe.
        ZonedDateTime selectorBeginTime = DateTimeUtils.getBeginTime(ZonedDateTime.now(), DataSetQuery.TimeFrame.MONTH_TO_DATE, 0L);
        ZonedDateTime selectorEndTime = DateTimeUtils.getEndTime(selectorBeginTime, ZonedDateTime.now(), DataSetQuery.TimeFrame.MONTH_TO_DATE, 0L);

        for(BControlPoint point: points) {
            BHistoryExt historyExt = (BHistoryExt) point.get("HistoryExt");

            if (historyExt == null) {
                continue;
            }
            BHistoryConfig historyConfig = historyExt.getHistoryConfig();

            BIHistory history;
            try (HistorySpaceConnection conn = database.getConnection(Context.NULL)) {
                // TODO: Don't query for the BIHistory every time.  Instead, query once for all Records.
                history = conn.getHistory(historyConfig.getId());
            }

            if (history != null) {
                List<HistoryValueCalculator.Record> trendRecords = getHistoricalRecords(history, selectorBeginTime, selectorEndTime);

                HistoryValueCalculator.Record previousRecord = getNetConsumptionPreviousRecord(history, selectorBeginTime);
                List<HistoryValueCalculator.Record> nextRecords = getNetConsumptionNextRecords(history, selectorEndTime);

                if (previousRecord != null) {
                    trendRecords.add(0, previousRecord);
                }

                trendRecords.addAll(nextRecords);

                // Uses the same previous/next boundary handling as getHistoricalValues. The ALL
                // roll-up is expected to give a single total, and the first value is read below.
                HistoryValueCalculator calculator = new HistoryValueCalculator(trendRecords, DataSetQuery.RollUpFunction.NET_CONSUMPTION, HistoryUtils.getHistoryValuePrecision(history));
                List<DataSetDto.Entry.Value> historyValues = calculator.calculateHistoryValues(selectorBeginTime, selectorEndTime, DataSetQuery.RollUp.ALL);

                if(CollectionUtils.isNotEmpty(historyValues)) {
                    // The calculator returns formatted strings, so the total is parsed back into a
                    // double before it is added.
                    value += Double.parseDouble(historyValues.get(0).getValue());
                }

                if (trendRecords.size() > 0) {
                    // After the next records are appended, the last record may lie after the
                    // window end rather than inside it.
                    HistoryValueCalculator.Record lastRecord = trendRecords.get(trendRecords.size() - 1);
                    double liveValue = ((BNumericPoint)point).getNumeric();
                    // Only an increase is added. For example, a last record of 1200 and a live
                    // value of 1250 adds 50, while a live value of 1190 adds nothing.
                    if(liveValue > lastRecord.getNumericValue()) {
                        value += (liveValue - lastRecord.getNumericValue());
                    }
                }
            }
        }

        return value;
    }
}
